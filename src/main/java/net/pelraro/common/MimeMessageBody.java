/*
 * Writes the body of a multipart/mixed mail: one base64 text part, then one base64 part per
 * attachment, each opened by the shared boundary, with a closing boundary line at the end.
 * Attachments are held in an inner record as either a byte array or an InputStream, and are
 * written in the order they were added. Text and file names are encoded as gb2312.
 */
package net.pelraro.common;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import java.util.Base64;

public class MimeMessageBody implements MessageBody
{
	private String   glBoundary=null;
	private String   content = null;
	private ArrayList files=null;
	/**
	 * The MIME encoder breaks base64 output into lines of at most 76 characters, so long parts
	 * stay within mail line limits.
	 */
	private Base64.Encoder be=Base64.getMimeEncoder();
	private int c_type=1;
	///////////////////////////////////////////////////////
	MimeMessageBody(String glBoundary) throws Exception
	{
		// A null boundary, or one shorter than 10 characters after trimming, is rejected, so a bad
		// separator fails here rather than in the written mail.
		if(glBoundary==null || glBoundary.trim().length()<10)
		{
			throw new Exception("非法的邮件边界符");
		}
		
		this.glBoundary=glBoundary.trim();
	}
	///////////////////////////////////////////////////////
	public String getMessage()
	{
		return null;
	}
	///////////////////////////////////////////////////////
	public void writeMessageBody(OutputStream stream) throws Exception
	{
		stream.write(new StringBuilder("--").append(glBoundary).toString().getBytes("gb2312"));
		stream.write(MailConstant.CRLF);
		// The part header already ends in a line break, so the CRLF after it leaves the blank line
		// between header and content; null or empty text writes no content lines.
		stream.write(getContentHead().getBytes("gb2312"));
		stream.write(MailConstant.CRLF);
		
		if(content!=null && !content.equals(""))
		{
			stream.write(be.encode(content.getBytes("gb2312")));
		}
		
		stream.write(MailConstant.CRLF);
		
		if(files!=null)
		{
			for(int i=0;i<files.size();i++)
			{
				Attachment atta =(Attachment)files.get(i);
				stream.write(MailConstant.CRLF);
				stream.write(new StringBuilder("--").append(glBoundary).toString().getBytes("gb2312"));
				stream.write(MailConstant.CRLF);
				stream.write(getFileHead(atta).getBytes("gb2312"));
				
				Object o=atta.content;
				
				stream.write(MailConstant.CRLF);
				
				if(o instanceof InputStream)
				{
					// A stream is read to its end and closed here, so a body holding stream
					// attachments can be written only once.
					stream.write(be.encode(((InputStream)atta.content).readAllBytes()));
					((InputStream)atta.content).close();
				}
				else
				{
					stream.write(be.encode((byte[])atta.content));
				}
				
				stream.write(MailConstant.CRLF);
			}
		}
		
		// The closing delimiter is the boundary with two trailing hyphens, which ends the
		// multipart content.
		stream.write(MailConstant.CRLF);
		stream.write(new StringBuilder("--").append(glBoundary).append("--").toString().getBytes("gb2312"));	
	}
	///////////////////////////////////////////////////////
	private String base64Encode(String value,String env) throws Exception
	{
		return new StringBuilder("=?").append(env).append("?B?").append(Base64.getEncoder().encodeToString(value.getBytes(env))).append("?=").toString();
	}
	///////////////////////////////////////////////////////
	private String getFileHead(Attachment atta) throws Exception
	{
		StringBuffer bufHead=new StringBuffer();
		
		bufHead.append(new StringBuilder("Content-Type: ").append(atta.contentType).append(";").append("\r\n").toString());
		// The file name appears twice, as the Content-Type name and as the Content-Disposition
		// filename, both as gb2312 encoded words.
		bufHead.append(new StringBuilder("\tname=\"").append(base64Encode(atta.fileName, "gb2312")).append("\"").append("\r\n").toString());
		bufHead.append("Content-Transfer-Encoding: base64").append("\r\n");
		bufHead.append("Content-Disposition: attachment;").append("\r\n");
		bufHead.append(new StringBuilder("\tfilename=\"").append(base64Encode(atta.fileName, "gb2312")).append("\"").append("\r\n").toString());
		
		return bufHead.toString();
	}
	///////////////////////////////////////////////////////
	private String getContentHead()
	{
		StringBuffer bufHead=new StringBuffer();
		
		// Type 2 selects text/html; every other value, including the default 1, gives text/plain.
		if(c_type==2)
		{
			bufHead.append("Content-Type: text/html;").append("\r\n");
		}
		else
		{
			bufHead.append("Content-Type: text/plain;").append("\r\n");
		}
		
		bufHead.append("\tcharset=\"gb2312\"").append("\r\n");
		bufHead.append("Content-Transfer-Encoding: base64").append("\r\n");
		
		return bufHead.toString();
	}
	///////////////////////////////////////////////////////
	class Attachment
	{
		private String contentType="application/octet-stream";
		private String fileName="";
		/**
		 * Holds either a byte array or an InputStream, and writeMessageBody tells them apart with
		 * instanceof.
		 */
		private Object content;
	}
	///////////////////////////////////////////////////////
	public void setContent(String content,int type)
	{
		// Null content stores an empty string and keeps the previous type, so the text part is
		// written with no content lines.
		if(content==null)
		{
			this.content="";
			return;
		}
		
		this.content=content;
		this.c_type=type;
	}
	///////////////////////////////////////////////////////
	public void addAttachment(byte[] attaContent,String fileName,String content_Type)
	{
		if(attaContent!=null)
		{
			if(files==null)
			{
				files=new ArrayList();
			}
		
			Attachment atta=new Attachment();
			
			// Null content adds no record; a null type keeps the application/octet-stream default.
			if(content_Type!=null)
			{
				atta.contentType=content_Type;
			}
			
			atta.fileName=fileName;
			atta.content=attaContent;
		
			files.add(atta);
		}
	}
	///////////////////////////////////////////////////////
	public void addAttachment(InputStream file,String fileName,String content_Type)
	{
		if(file!=null)
		{
			if(files==null)
			{
				files=new ArrayList();
			}
		
			Attachment atta=new Attachment();
			
			if(content_Type!=null)
			{
				atta.contentType=content_Type;
			}
			
			atta.fileName=fileName;
			atta.content=file;
		
			files.add(atta);
		}
	}
	///////////////////////////////////////////////////////
}
