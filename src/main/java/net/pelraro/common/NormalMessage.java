/*
 * Serializable plain record of one mail: identifiers, sender, send time, subject, content with its
 * type, comma-joined recipient and Cc lists, and MailAttachment objects. Attachment presence is a
 * flag set by addAttachment or setHaveAttachment, and getHTMLAddressList lays a comma list out in
 * rows for HTML.
 */
package net.pelraro.common;

import java.io.Serializable;
import java.util.ArrayList;

import net.sylaria.util.StringTools;

public class NormalMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String guid;
	
	private String senderId;
	private String messageId;
	
	private String senderName,senderAddress;
	private String sendTime;
	private String subject;
	private String content;
	private String recieveAddress = null;
	private int    contentType = 1;
	private StringBuffer reciepents = new StringBuffer();
	private StringBuffer ccs = new StringBuffer();
	
	private ArrayList attachments = new ArrayList();
	private int       type = 4;//文件夹类型
	private boolean isHaveAttachment = false;
	
	public void setGuid(String guid)
	{
		this.guid = guid;
	}
	
	public String getGuid()
	{
		return guid;
	}
	
	/**
	 * Only a status of 1 sets the flag; any other value leaves it as it is, and nothing here
	 * clears it.
	 */
	public void setHaveAttachment(int status)
	{
		if(status==1)
		{
			isHaveAttachment=true;
		}
	}
	
	public boolean isHaveAttachment()
	{
		return isHaveAttachment;
	}
	
	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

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

	public String getSenderName()
	{
		return StringTools.ifNull(senderName);
	}
	///////////////////////////////////////////////////
	public boolean isEmptySenderName()
	{
		// After trimming, a null, blank or literal "&nbsp;" sender name all count as empty.
		if(senderName!=null && !senderName.trim().equals("") && !senderName.trim().equals("&nbsp;"))
		{
			return false;
		}
		
		return true;
	}

	public void setSenderName(String senderName) 
	{
		this.senderName = senderName;
	}

	public String getSenderAddress()
	{
		return StringTools.ifNull(senderAddress);
	}

	public void setSenderAddress(String senderAddress) 
	{
		this.senderAddress = senderAddress;
	}

	public String getSendTime()
	{
		return StringTools.ifNull(sendTime);
	}
	
	public void setSendTime(String sendTime) 
	{
		this.sendTime=sendTime;
	}

	public String   getSubject() 
	{
		return StringTools.ifNull(subject);
	}


	public void setSubject(String subject) 
	{
		this.subject=subject;
	}
	

	public String getContent()
	{
		return StringTools.ifNull(content);
	}
	

	public void setContent(String content,int contentType)
	{
		this.content = content;
		this.contentType=contentType;
	}
	

	public int getContentType()
	{
		return contentType;
	}
	

	public String getReciepents()
	{
		return reciepents.toString();
	}
		

	/**
	 * Each call appends one entry, with a comma before it once the list is non-empty; duplicates
	 * and blanks are kept, so adding a and then b yields "a,b".
	 */
	public void setReciepent(String reciepent)
	{
		if(reciepents.length()>0)
		{
			reciepents.append(",");
		}
		
		reciepents.append(reciepent);
	}
	

	public String getCcs()
	{
		return ccs.toString();
	}
	
	public static String getHTMLAddressList(String _format,int cols)
	{
		StringBuffer sb=new StringBuffer();
		
		int pos0=0;
		int pos1=0;
		int x=1;
		
		// Each search starts at pos1+1, so every comma is found once and a comma at index 0 is
		// skipped; after every cols-th comma the text so far ends with <br>. With cols 2,
		// "a,b,c,d,e" gives "a,b<br>c,d<br>e", and a cols of 0 or less never equals x, leaving the
		// list unbroken.
		while((pos1=_format.indexOf(",",pos1+1))!=-1)
		{
			if(x==cols)
			{
				sb.append(_format.substring(pos0,pos1)).append("<br>");
				pos0=pos1+1;
				x=0;
			}
			
			x++;
		}
		
		sb.append(_format.substring(pos0));
		
		return sb.toString();
	}

	public void setCc(String cc)
	{
		if(ccs.length()>0)
		{
			ccs.append(",");
		}
		
		ccs.append(cc);
	}
	
	public void addAttachment(MailAttachment atta)
	{
		attachments.add(atta);
		
		// Adding any attachment marks the message as having attachments, without a call to
		// setHaveAttachment.
		if(!isHaveAttachment)
		{
			isHaveAttachment=true;
		}
	}
	
	public int  getAttachmentCount()
	{
		return attachments.size();
	}
	
	public MailAttachment getAttachment(int index)
	{
		// An index outside 0 to getAttachmentCount()-1 throws IndexOutOfBoundsException from the
		// list.
		return (MailAttachment)attachments.get(index);
	}

	public void setRecieveAddress(String recieveAddress) 
	{
		this.recieveAddress = recieveAddress;
	}

	public String getRecieveAddress() 
	{
		return recieveAddress;
	}
}
