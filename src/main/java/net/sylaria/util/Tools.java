/*
 * Helpers for files and large objects. Text files are read and written in the configured save
 * encoding, so reading back a written file gives the same text. The file streams are closed in
 * finally blocks. The Clob and Blob writers overwrite the named column of the result set's current
 * row.
 */
package net.sylaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;

/**
 * 文件和大字段的常用处理
 */
public class Tools {

	public static String readTextFile(String fileName) throws Exception {
		FileInputStream in = new FileInputStream(fileName);
		try {
			return new String(readAll(in), Configuration.getInstance().getSaveEncoding());
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(java.io.InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Copies in 8 KB chunks until read reports the end of the stream.
		byte[] buf = new byte[8192];
		int len;
		while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
		return out.toByteArray();
	}

	public static void createFolder(String path) {
		File folder = new File(path);
		// Missing parent folders are created as well; an existing folder is left as it is.
		if (!folder.exists()) folder.mkdirs();
	}

	public static void writerTextFile(String fileName, String content) throws Exception {
		writerBinaryFile(fileName, content.getBytes(Configuration.getInstance().getSaveEncoding()));
	}

	public static void writerBinaryFile(String fileName, byte[] content) throws Exception {
		FileOutputStream out = new FileOutputStream(fileName);
		try {
			// A null content leaves an empty file, because opening the stream has already created
			// or truncated it.
			if (content != null) out.write(content);
		} finally {
			out.close();
		}
	}

	public static String readFromClob(Clob clob) throws Exception {
		if (clob == null) return null;
		Reader reader = clob.getCharacterStream();
		StringBuffer buf = new StringBuffer();
		char[] chars = new char[4096];
		int len;
		while ((len = reader.read(chars)) > 0) buf.append(chars, 0, len);
		reader.close();
		return buf.toString();
	}

	/**
	 * 写入以for update选出的当前行的Clob字段;connState为Configuration.getDataBaseConnType()
	 */
	public static void saveOracleClob(ResultSet rs, String column, String value, int connState) throws Exception {
		Clob clob = rs.getClob(column);
		// Truncating first removes old content that a shorter new value would otherwise leave at
		// the end; a null value leaves the column empty.
		clob.truncate(0);
		if (value != null) clob.setString(1, value);
	}

	/**
	 * 写入以for update选出的当前行的Blob字段;connState为Configuration.getDataBaseConnType()
	 */
	public static void saveOracleBlob(ResultSet rs, String column, byte[] value, int connState) throws Exception {
		Blob blob = rs.getBlob(column);
		// Uses the same truncate-then-write order as the Clob writer, with the bytes starting at
		// position 1.
		blob.truncate(0);
		if (value != null) blob.setBytes(1, value);
	}
}
