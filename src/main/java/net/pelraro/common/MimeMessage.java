/*
 * Facade that passes each call both to a MIME head and body pair, which writes the mail, and to a
 * NormalMessage copy of the same data. The constructor creates the head first because the body
 * needs the head's boundary. The two sides filter differently: the head drops badly formed
 * addresses, while the NormalMessage records every address as given.
 */
package net.pelraro.common;

import java.io.InputStream;

public class MimeMessage implements Message, MailConstant
{
	private MessageHead head=null;
	private MessageBody body=null;
	/**
	 * Plain record that mirrors the subject, addresses, content and byte attachments, and is
	 * returned by getNormalMessage.
	 */
	private NormalMessage nMsg=new NormalMessage();
	///////////////////////////////////////////////////////////////
	public MimeMessage() throws Exception
	{
		 this.head=new MessageHead();
		 this.body=new MimeMessageBody(head.getBoundary());
	}
	
	public NormalMessage getNormalMessage()
	{
		return nMsg;
	}
	///////////////////////////////////////////////////////////////
	public MessageHead getMessageHead()
	{
		return head;
	}
	///////////////////////////////////////////////////////////////
	public MessageBody getMessageBody()
	{
		return body;
	}
	///////////////////////////////////////////////////////////////
	public void addRecipient(String recipient)
	{
		head.addRecipient(recipient);
		nMsg.setReciepent(recipient);
	}
	///////////////////////////////////////////////////////////////
	public void addCc(String cc)
	{
		head.addCc(cc);
		nMsg.setCc(cc);
	}
	///////////////////////////////////////////////////////////////
	public void setHeader(String name,String value)
	{
		head.setHeader(name,value);
	}
	///////////////////////////////////////////////////////////////
	public void setSubject(String subject)
	{
		head.setSubject(subject);
		nMsg.setSubject(subject);
	}
	///////////////////////////////////////////////////////////////
	public void setSender(String sender,String senderName)
	{
		head.setSender(sender,senderName);
		nMsg.setSenderAddress(sender);
		nMsg.setSenderName(senderName);
	}
	///////////////////////////////////////////////////////////////
	public void setContent(String content,int type)
	{
		body.setContent(content,type);
		nMsg.setContent(content,type);
	}
	///////////////////////////////////////////////////////////////
	public void addAttachment(byte[] attaContent,String fileName,String content_Type)
	{
		// The body keeps the raw bytes for encoding, while the NormalMessage gets a MailAttachment
		// sized by the array length; a null array is ignored by the body but still adds an
		// attachment record, with size 0.
		body.addAttachment(attaContent,fileName,content_Type);
		
		MailAttachment ma=new MailAttachment();
		ma.setContent(attaContent);
		ma.setFileName(fileName);
		ma.setContentType(content_Type);
		
		if(attaContent!=null)
		{
			ma.setSize(attaContent.length);
		}
		
		nMsg.addAttachment(ma);
	}
	///////////////////////////////////////////////////////////////
	public void addAttachment(InputStream file,String fileName,String content_Type)
	{
		// Stream attachments reach only the body, so they are missing from the NormalMessage and
		// its attachment count.
		body.addAttachment(file,fileName,content_Type);
	}
	///////////////////////////////////////////////////////////////
}
