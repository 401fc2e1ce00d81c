/*
 * Plain data holder for one attachment row, with a getter and setter per column.
 */
package net.gartania.engine.eo;

/**
 * 记录的附件(Attachment_User的一行)。上传的文件先以"smartcms_"加文件名保存在文件目录中
 */
public class Attachment {
	private int id;
	private int tableId;
	/**
	 * Order number within its record; the MySQL insert computes it as the record's current maximum
	 * plus one.
	 */
	private int seqId;
	private String fileName;
	/** 文件的地址,最后一个"/"后为文件名 */
	private String url;
	private String contentType;
	private int size;
	private String redact;
	private String submitTime;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getTableId() { return tableId; }
	public void setTableId(int tableId) { this.tableId = tableId; }
	public int getSeqId() { return seqId; }
	public void setSeqId(int seqId) { this.seqId = seqId; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public String getContentType() { return contentType; }
	public void setContentType(String contentType) { this.contentType = contentType; }
	public int getSize() { return size; }
	public void setSize(int size) { this.size = size; }
	public String getRedact() { return redact; }
	public void setRedact(String redact) { this.redact = redact; }
	public String getSubmitTime() { return submitTime; }
	public void setSubmitTime(String submitTime) { this.submitTime = submitTime; }
}
