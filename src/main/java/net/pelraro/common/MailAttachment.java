/*
 * Serializable holder for one mail attachment's identifiers, name, type, bytes and size, where
 * getFormatSize turns the stored size into readable text with thousands separators.
 */
package net.pelraro.common;

import java.io.Serializable;

public class MailAttachment implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String guid;
	
	private String senderId;
	private String messageId;
	private int     seqId;
	private String fileName;
	private String contentType;
	
	private byte[]  content;
	/**
	 * Changes only through setSize; it is not derived from content.
	 */
	private int     fileSize;

	private int saveType = 0;
	
	public String getSenderId()
	{
		return senderId;
	}
	
	public void setSenderId(String senderId)
	{
		this.senderId = senderId;
	}
	
	public String getMessageId()
	{
		return messageId;
	}
	
	public void setMessageId(String messageId)
	{
		this.messageId = messageId;
	}
	
	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getContentType() 
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public byte[] getContent()
	{
		return content;
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	
	public void setSize(int fileSize)
	{
		this.fileSize = fileSize;
	}
	
	public int getSize()
	{
		return fileSize;
	}
	
	/**
	 * Below 1024 the plain byte count is shown; below 1 MiB it is whole kilobytes, so 2048 gives
	 * "2K"; from 100 MiB it is whole megabytes, and in between two decimals.
	 */
	public String getFormatSize()
	{
		if(fileSize<1024)
		{
			return new StringBuilder(formatNumber(fileSize)).append("Bytes").toString();
		}
		else if(fileSize<Math.pow(2,20))//K
		{
			return new StringBuilder(formatNumber(fileSize/1024)).append("K").toString();
		}
		else//M
		{
			double newSize=(fileSize/Math.pow(2,20));
			
			if(newSize>=100)
			{
				return new StringBuilder(formatNumber((long)newSize)).append("M").toString();
			}
			
			// Adding 0.005 and then cutting after two decimals rounds to hundredths: 1536000 bytes
			// is 1.46484375 MiB, which becomes "1.46984375" and then "1.46M".
			String value=new StringBuilder(String.valueOf(newSize+0.005)).toString();
			int pos=value.lastIndexOf(".");
			
			if(pos!=-1)
			{
				if((pos+2)<value.length())
				{
					value=value.substring(0,pos+3);
				}
			}
			
			return new StringBuilder(value).append("M").toString();
		}
	}
	
	/**
	 * Digits are copied from the right with a comma before every third one, then the buffer is
	 * reversed, so 1234567 becomes "1,234,567"; three or fewer digits come back unchanged.
	 */
	private String formatNumber(long value)
	{	
		StringBuffer bufValue=new StringBuffer();
		String strValue=new StringBuilder(String.valueOf(value)).toString();
		int m=strValue.length();
		
		if(strValue.length()>3)
		{
			int i=m;
			int n=0;
			
			for(;i>0;)
			{
				if(n>0 && n%3==0)
				{
					bufValue.append(",");
				}
				bufValue.append(strValue.substring(i-1,i));
				i--;
				n++;
			}
			return bufValue.reverse().toString();
		}
		return strValue;
	}

	public void setSaveType(int saveType)
	{
		this.saveType = saveType;
	}

	public int getSaveType()
	{
		return saveType;
	}

	public void setGuid(String guid)
	{
		this.guid = guid;
	}

	public String getGuid()
	{
		return guid;
	}

}
