/*
 * Provides MIME Base64 decoding through static helpers and, per instance, string encryption.
 * stringEncode turns a string into UTF-8 bytes, encrypts them with a DES key derived from strkey
 * and Base64-encodes the result; stringDecode reverses those steps. Both call init lazily, which
 * builds the key, the two ciphers and the codecs once and reuses them for later calls on the same
 * instance.
 */
package net.pelraro.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import java.util.Base64;

public class Tools {
	 /**
	  * The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
	  * wrapped input decodes as one value.
	  */
	 private static Base64.Decoder  decoder = Base64.getMimeDecoder();
	 public static byte[] getBytes(String value) throws Exception {
		   return decoder.decode(value);  
	 } 

	 public static byte[] getBytes(InputStream inputStream) throws Exception {
		   // Reads the stream to its end before decoding, so the whole input is held in memory.
		   return decoder.decode(inputStream.readAllBytes());  
	 } 

	 public static void doDecode(InputStream inputStream,OutputStream outputStream) throws Exception {
		   outputStream.write(decoder.decode(inputStream.readAllBytes()));
	 } 
	 
	 
	private String algorithm = "DES";
	private KeyGenerator keygen = null;
	private SecretKey deskey = null;
	private Cipher encryptCipher = null;
	private Cipher decryptCipher = null;
	private String strkey= "CHANGE_ME" ;
	private Base64.Encoder base64en = null;
	private Base64.Decoder base64de = null;
	private boolean inited=false;
	
	private void init(){
		if(inited) return ;
		try {
		if(keygen==null)
		{
			keygen = KeyGenerator.getInstance(algorithm);
			// SHA1PRNG seeded before use gives the same key for the same strkey on every platform
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.setSeed(strkey.getBytes());
			keygen.init(random);
		}
		
		if(deskey == null) deskey = keygen.generateKey();
		
		if(encryptCipher==null)
		{
			encryptCipher = Cipher.getInstance(algorithm);
			encryptCipher.init(Cipher.ENCRYPT_MODE, deskey);
		}
		if(decryptCipher==null)
		{
			decryptCipher = Cipher.getInstance(algorithm);
			decryptCipher.init(Cipher.DECRYPT_MODE, deskey);
		}	
		// Encoded output is wrapped into lines of 76 characters separated by a single newline,
		// which the MIME decoder ignores on the way back.
		if(base64en==null) base64en = Base64.getMimeEncoder(76, new byte[]{'\n'});
		if(base64de==null) base64de = Base64.getMimeDecoder();
		}catch(NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}catch(NoSuchPaddingException e2) {
			e2.printStackTrace();
		}catch(Exception e3){
			e3.printStackTrace();
		}
		// Set even after an exception was caught above, so init never retries; a cipher left null
		// then makes later encode and decode calls fail inside their own try and return an empty
		// string.
		inited = true;
	}

public String stringEncode(String exc)
{
	// Null or empty input returns an empty string without touching the ciphers; any failure below
	// also leaves out empty.
	if(exc==null || exc.length()<=0) return "";
	init();
	byte[] in = null;
	String out = "";
	try {
		in = exc.getBytes("UTF8");
		in = encrypt(in);
		out = base64en.encodeToString(in);
		in = null;
	} catch(Exception e) {
		e.printStackTrace();
		in = null;
	}finally{
		in = null;
	}
	return out;
}

public String stringDecode(String exc)
{
	if(exc==null || exc.length()<=0) return "";
	init();
	byte[] in = null;
	String out = "";
	try {
		in = base64de.decode(exc);
		in = decrypt(in);
		out = new String(in,"UTF8");
		in = null;
	} catch(Exception e) {
		e.printStackTrace();
		in = null;
	}finally{
		in = null;
	}
	return out;
}
	private byte[] encrypt(byte[] byteS){
		byte[] byteDst = null;
		try {
			byteDst = encryptCipher.doFinal(byteS);
		}
		catch(IllegalBlockSizeException e1){
			e1.printStackTrace();
		}
		catch(BadPaddingException e2){
			e2.printStackTrace();
		}
		return byteDst;
	}
	
	private byte[] decrypt(byte[] byteD){
		byte[] byteDst = null;
		try {
			byteDst = decryptCipher.doFinal(byteD);
		}
		catch(IllegalBlockSizeException e1){
			e1.printStackTrace();
		}
		catch(BadPaddingException e2){
			e2.printStackTrace();
		}
		return byteDst;
	}

}
