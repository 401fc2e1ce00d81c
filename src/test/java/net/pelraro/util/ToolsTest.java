/*
 * Checks two utilities. GUID values differ between instances, and the GUID main program, run in
 * its own JVM through MainRunner, prints 32 uppercase hex digits. Tools round-trips text through
 * stringEncode and stringDecode, and reads MIME base64 back to bytes from a string, from a stream,
 * and through doDecode into an output stream.
 */
package net.pelraro.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import net.sylaria.MainRunner;

import org.junit.Test;

public class ToolsTest {
	@Test
	public void ids() throws Exception {
		// Two net.sylaria.util.GUID values made one right after the other must still print
		// differently.
		assertNotEquals(new net.sylaria.util.GUID().toString(), new net.sylaria.util.GUID().toString());
		String out = MainRunner.run(new java.io.File("."), "net.pelraro.util.GUID");
		assertTrue(out, out.matches("[0-9A-F]{32}"));
		GUID id = new GUID();
		assertEquals(id.toString(), id.toString());
		assertNotEquals(id.toString(), new GUID().toString());
	}

	@Test
	public void encodings() throws Exception {
		Tools tools = new Tools();
		// The text mixes non-ASCII characters with enough length that the encoded form crosses a
		// base64 line break, so decoding must cope with wrapped lines.
		String text = "邮件 text, long enough to wrap the base64 lines of the encoder at seventy-six";
		String enc = tools.stringEncode(text);
		assertNotEquals(text, enc);
		assertEquals(text, tools.stringDecode(enc));
		// A fresh Tools instance decodes the same string, so the result does not depend on the
		// instance that encoded it.
		assertEquals(text, new Tools().stringDecode(enc));
		assertEquals("", tools.stringDecode(""));

		byte[] data = new byte[300];
		// Casting i to byte runs through every byte value and wraps past 255, so negative bytes
		// are covered too.
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		// The MIME encoder breaks lines every 76 characters with CRLF, and the extra trailing CRLF
		// gives the decoders a final line ending they must skip.
		String mime = Base64.getMimeEncoder().encodeToString(data) + "\r\n";
		assertArrayEquals(data, Tools.getBytes(mime));
		assertArrayEquals(data, Tools.getBytes(new ByteArrayInputStream(mime.getBytes("ASCII"))));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Tools.doDecode(new ByteArrayInputStream(mime.getBytes("ASCII")), out);
		assertArrayEquals(data, out.toByteArray());
	}
}
