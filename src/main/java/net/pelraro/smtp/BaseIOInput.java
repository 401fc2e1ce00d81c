/*
 * Reads a byte stream as lines or as chunks ending at a delimiter. Every consumed byte passes
 * through read(), which also appends it to all, so readFromStartByDelimiter can return everything
 * since the start. eof() looks ahead one byte into peeked without recording it; the next read()
 * hands that byte out and records it then. IOExceptions while reading are treated as end of
 * stream.
 */
package net.pelraro.smtp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 按分隔符读取的输入流。读到的分隔符被消耗,不包含在返回的数据中;读到流的结尾仍未遇到分隔符时返回已读的全部数据
 */
public class BaseIOInput {
	private InputStream in;
	/** 从流的开始已读的全部字节 */
	private ByteArrayOutputStream all = new ByteArrayOutputStream();
	/**
	 * -2 means no byte is held; -1 means eof() saw the end of the stream.
	 */
	private int peeked = -2;

	public BaseIOInput(InputStream input) {
		in = new BufferedInputStream(input);
	}

	private int read() {
		int b;
		if (peeked != -2) {
			b = peeked;
			peeked = -2;
		} else {
			try {
				b = in.read();
			} catch (IOException ex) {
				b = -1;
			}
		}
		if (b != -1) all.write(b);
		return b;
	}

	public boolean eof() {
		if (peeked == -2) {
			try {
				peeked = in.read();
			} catch (IOException ex) {
				peeked = -1;
			}
		}
		return peeked == -1;
	}

	/**
	 * @return 下一个字节,流结束时为-1
	 */
	public byte readByte() {
		return (byte) read();
	}

	/**
	 * @return 一行(不含行尾的CRLF或LF)
	 */
	public byte[] readLine() {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = read()) != -1 && b != '\n') line.write(b);
		byte[] data = line.toByteArray();
		// Only one trailing CR is removed, so both CRLF and bare LF line endings give the bare
		// line.
		if (data.length > 0 && data[data.length - 1] == '\r') {
			byte[] cut = new byte[data.length - 1];
			System.arraycopy(data, 0, cut, 0, cut.length);
			return cut;
		}
		return data;
	}

	private byte[] read(byte[] delimiter, int offset, int len, OutputStream out) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// window holds the last len bytes read; once it is full, each new byte shifts it left by
		// one.
		byte[] window = new byte[Math.max(len, 1)];
		int filled = 0;
		int b;
		while ((b = read()) != -1) {
			buf.write(b);
			if (filled < window.length) {
				window[filled++] = (byte) b;
			} else {
				System.arraycopy(window, 1, window, 0, window.length - 1);
				window[window.length - 1] = (byte) b;
			}
			// With delimiter "\r\n.\r\n" and input "ab\r\n.\r\ncd", the match comes after 7 bytes:
			// "ab" is returned and "cd" stays unread. A len of 0 never matches, so the rest of the
			// stream is read.
			if (filled == len && endsWith(window, delimiter, offset, len)) {
				byte[] data = buf.toByteArray();
				byte[] result = new byte[data.length - len];
				System.arraycopy(data, 0, result, 0, result.length);
				if (out != null) out.write(result);
				return result;
			}
		}
		// If the stream ends without a match, all bytes read by this call are returned and written
		// to out.
		byte[] data = buf.toByteArray();
		if (out != null) out.write(data);
		return data;
	}

	private static boolean endsWith(byte[] window, byte[] delimiter, int offset, int len) {
		for (int i = 0; i < len; i++) {
			if (window[i] != delimiter[offset + i]) return false;
		}
		return true;
	}

	public byte[] readByDelimiter(byte[] delimiter) {
		try {
			return read(delimiter, 0, delimiter.length, null);
		} catch (IOException ex) {
			return new byte[0];
		}
	}

	/**
	 * @return 从流的开始(包括已读的部分)到分隔符的全部数据
	 */
	public byte[] readFromStartByDelimiter(byte[] delimiter) {
		// start is taken before reading, so copying all up to start gives the history before this
		// call. The delimiter, which is also recorded in all, is left out.
		int start = all.size();
		byte[] rest = readByDelimiter(delimiter);
		byte[] before = all.toByteArray();
		byte[] result = new byte[start + rest.length];
		System.arraycopy(before, 0, result, 0, start);
		System.arraycopy(rest, 0, result, start, rest.length);
		return result;
	}

	public void discardToDelimiter(byte[] delimiter) {
		readByDelimiter(delimiter);
	}

	/**
	 * 以delimiter中从offset开始的len个字节为分隔符
	 */
	public void discardToDelimiter(byte[] delimiter, int offset, int len) {
		try {
			read(delimiter, offset, len, null);
		} catch (IOException ex) {
		}
	}

	/**
	 * 将分隔符之前的数据写到out
	 * @return 写出的字节数
	 */
	public int outPutByDelimiter(byte[] delimiter, OutputStream out) throws IOException {
		return read(delimiter, 0, delimiter.length, out).length;
	}
}
