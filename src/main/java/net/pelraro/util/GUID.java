/*
 * Builds 16-byte identifiers from the first four bytes of the local host address, the current time
 * in milliseconds and a shared call counter, and prints them as 32 uppercase hex digits. The
 * static helpers convert between numbers and big-endian byte runs.
 */
package net.pelraro.util;

import java.net.InetAddress;

/**
 * 生成一个16bytes的GUID.*
 */
public class GUID {
	private static int counter=0 ;
	private byte[] guts = nextGUID();
	/**
	 * Synchronized so that each counter increment and its copy into bytes 12-15 happen together
	 * per thread; any exception, such as an unresolvable host, makes it return null.
	 */
	public static synchronized byte[] nextGUID(){
	     try{
		counter++;
		InetAddress id = InetAddress.getLocalHost();
		byte[] ip = id.getAddress();
		long time = System.currentTimeMillis();
		byte[] guid = new byte[16];
		for(int i=0;i<=3;i++)
			guid[i] = ip[i];
		// Bytes 4-11 hold the time most significant byte first; bytes 12-15 hold the counter the
		// same way.
		longToBytes(time,guid,4);
		intToBytes(counter,guid,12);
		return guid;
	     }
	     catch(Exception e){ return null;}
	}

        public boolean equals(Object o){ return true;}

        public int hashCode(){ return 0;}

	public String toString(){
		StringBuilder hex = new StringBuilder();
		for(int i=0;i<guts.length;i++)
			hex.append(String.format("%02X", guts[i]));
		return hex.toString();
	}
	
	private static byte []shiftab = {0,8,16,24,32,40,48,56};

	public static long bytesToLong(byte[] ba, int offset) throws IllegalArgumentException {
	    if (ba == null) throw new IllegalArgumentException();
	    long i = 0;
	    for (int j = 0; j < 8; ++j) {
	    	// Reads eight bytes from offset, most significant first; the mask drops each byte's
	    	// sign extension, e.g. 0xFF at offset+7 adds 255, not -1.
	    	i |=  (((long)ba[offset + (7 - j)]) << shiftab[j]) & (((long)0xFF) << shiftab[j]);
	    }
	    return i; 
	}

	public static void longToBytes(long l, byte[] ba, int offset) throws IllegalArgumentException {
	    if (ba == null) throw new IllegalArgumentException();
	    for (int j = 0; j < 8; ++j) {
            ba[offset + j] = (byte)((l >>> shiftab[7 - j]) & 0xFF);
		}
	}
	
	public static void intToBytes(int i, byte[] ba, int offset) throws IllegalArgumentException {
	    if (ba == null) throw new IllegalArgumentException();
	    for (int j = 0; j < 4; ++j) {
            ba[offset + j] = (byte)((i >>> shiftab[3 - j]) & 0xFF);
	    }
	}	
	
	public static void main(String[] args) {		
		  System.out.print( new GUID().toString() );
	}
}
