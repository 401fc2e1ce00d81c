/*
 * MySQL forms of attachment storage: an insert that numbers the attachment, and a loop that writes
 * file contents to the Content column.
 */
package net.gartania.engine.manager.mysql;

import java.io.InputStream;
import java.sql.PreparedStatement;

import net.gartania.engine.eo.Attachment;
import net.sylaria.common.ConnectionManager;

public class AppDataManager extends net.gartania.engine.manager.AppDataManager {

	/**
	 * 附件的序号为该记录已有的最大序号加一
	 */
	@Override
	protected String getAddAttachmentSql() {
		// The select over existing rows with the same Id and TableId computes SeqId in the same
		// statement; when there are none, max is NULL and SeqId is 1.
		return "insert into " + storageTable
				+ " (Id,TableId,SeqId,FileName,Url,ContentType,FSize,Redact,SubmitTime)"
				+ " select ?,?,IFNULL(max(SeqId),0)+1,?,?,?,?,?,now() from " + storageTable + " where Id=? and TableId=?";
	}

	@Override
	protected void addFileContentToBlob(Attachment[] atta, String fileDir) throws Exception {
		// One statement is reused for all attachments. Those without content are skipped, and each
		// stream is closed after its update, even on failure.
		PreparedStatement ps = conn.prepareStatement("update " + storageTable
				+ " set Content=? where Id=? and TableId=? and Url=?");
		try {
			for (int i = 0; i < atta.length; i++) {
				InputStream in = getContent(atta[i], fileDir);
				if (in == null) continue;
				try {
					ps.setBinaryStream(1, in);
					ps.setInt(2, atta[i].getId());
					ps.setInt(3, atta[i].getTableId());
					ps.setString(4, atta[i].getUrl());
					ps.executeUpdate();
				} finally {
					in.close();
				}
			}
		} finally {
			ConnectionManager.close(ps);
		}
	}
}
