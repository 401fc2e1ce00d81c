/*
 * Assembles the header block of a multipart MIME mail: sender, recipients, Cc, subject, date, a
 * content type with a random boundary, and custom headers. The setters store values and drop badly
 * formed addresses. makeHeaderMessage then validates the stored values and renders them as text,
 * and writeMessageHead sends that text as gb2312 bytes. The boundary is fixed at construction, and
 * MimeMessage passes it to the body so both halves share one separator. Non-ASCII names and
 * subjects become base64 encoded words.
 */
package net.pelraro.common;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Pattern;

import java.util.Base64;

public class MessageHead implements MailConstant
{
	final static private String L_CRLF="\r\n";
	/**
	 * Matches a string with at least one character outside 0x20 to 0x7F, such as a tab or any
	 * non-ASCII letter.
	 */
	final static private String REGEXP_UN_ASCII=".*[^\\x20-\\x7F]+.*";
	final static private char[] HEX_CHARS=new char[]{'0','1','2','3','4','5','6',
		   											 '7','8','9','A','B','C','D','E','F'};
	private LinkedHashMap headers=new LinkedHashMap();//用于自定义邮件头
	private String        sender=null;
	private String        senderName=null;
	/**
	 * Holds only addresses that passed validMailAddress, in the order they were added, which is
	 * also the order they are written.
	 */
	private ArrayList     recipients=new ArrayList();
	private ArrayList     ccs=new ArrayList();
	private String        subject=null;
	private Base64.Encoder be=Base64.getEncoder();
	private Base64.Decoder bd=Base64.getMimeDecoder();
	private String        boundary=null;

	/////////////////////////////////////////////////////
	MessageHead()
	{
		// The boundary is chosen once per instance, so every body part written later must use
		// getBoundary rather than a fresh value.
		boundary=generateBoundary();
	}
	/////////////////////////////////////////////////////
	private String getMimeVersion()
	{
		return "MIME-Version: 1.0";
	}
	/////////////////////////////////////////////////////
	private String generateBoundary() 
	{// 生成邮件MIME中的BOUNDARY分隔符
		// The result is the fixed prefix followed by 20 random hex digits in groups of 4, 8 and 8,
		// 41 characters in all, which stays above the 10-character minimum that MimeMessageBody
		// enforces.
		return new StringBuilder("----=_NextPart_000_").append(randomDigit(4)).append("_").append(randomDigit(8)).append(".").append(randomDigit(8)).toString();
	}
	/////////////////////////////////////////////////////
	String getBoundary()
	{
		return boundary;
	}
	/////////////////////////////////////////////////////
	private String randomDigit(int num)
	{
		StringBuffer bufRndChars=new StringBuffer();
		int          x;
		
		for(int i=0;i<num;i++)
		{
			// Scaling Math.random to an int below 1000000 and taking the remainder by 16 gives an
			// index from 0 to 15 into HEX_CHARS.
			x=(int)(Math.random()*1000000)%16;
			bufRndChars.append(HEX_CHARS[x]);
		}
		return bufRndChars.toString();
	}
	/////////////////////////////////////////////////////
	/////////////////////////////////////////////////////
	void setSubject(String subject)
	{
		this.subject=subject;
	}
	/////////////////////////////////////////////////////
	public String getSubject()
	{
		return subject;
	}
	/////////////////////////////////////////////////////
	private String getCurrentDate()
	{
		Calendar cal=Calendar.getInstance();
		
		// Day and month names come from the WEEKS and MONTHS tables of MailConstant, indexed by
		// DAY_OF_WEEK minus 1 (Sunday is 1) and by the zero-based MONTH; hours, minutes and
		// seconds are zero-padded, the day of month is not, and the zone text is always the fixed
		// +0800.
		return new StringBuilder(String.valueOf(WEEKS[cal.get(Calendar.DAY_OF_WEEK)-1])).append(", ")
		.append(cal.get(Calendar.DATE))
		.append(" ")
		.append(MONTHS[cal.get(Calendar.MONTH)])
		.append(" ")
		.append(cal.get(Calendar.YEAR))
		.append(" ")
		.append(getInteger(cal.get(Calendar.HOUR_OF_DAY)))
		.append(":")
		.append(getInteger(cal.get(Calendar.MINUTE)))
		.append(":")
		.append(getInteger(cal.get(Calendar.SECOND)))
		.append(" ")
		.append("+0800")
		.toString();
	}
	/////////////////////////////////////////////////////
	private String getInteger(int value)
	{
		// 7 becomes "07"; values of 10 and above pass through unchanged.
		if(value<10)
		{
			return new StringBuilder("0").append(value).toString();
		}
		
		return new StringBuilder(String.valueOf(value)).toString();
	}
	/////////////////////////////////////////////////////
	public String getHeader(String name)
	{
		return (String)headers.get(name);
	}
	/////////////////////////////////////////////////////
	void setHeader(String name,String  value)
	{
		// From, To and Cc are refused in any letter case because makeHeaderMessage writes them
		// from the sender and recipient fields; other names keep their case, and a repeated name
		// replaces the earlier value.
		String _name=name.toLowerCase();
		
		if(_name.equals("from") || _name.equals("to") || _name.equals("cc"))
		{
			return;
		}
		
		headers.put(name,value);
	}
	/////////////////////////////////////////////////////
	public String getSender()
	{
		return sender;
	}
	/////////////////////////////////////////////////////
	void setSender(String sender,String senderName) 
	{
		// A null argument leaves the previous value in place; the address is trimmed, the name is
		// not.
		if(sender!=null)
		{
			this.sender=sender.trim();
		}
		
		if(senderName!=null)
		{
			this.senderName=senderName;
		}
	}
	/////////////////////////////////////////////////////
	void addRecipient(String recipient) 
	{
		// Null or badly formed addresses are dropped silently, with no signal to the caller.
		if(!validMailAddress(recipient))
		{
			return;
		}
		
		recipients.add(recipient);
	}
	/////////////////////////////////////////////////////
	void addCc(String cc)
	{
		if(!validMailAddress(cc))
		{
			return;
		}
		
		ccs.add(cc);
	}
	/////////////////////////////////////////////////////
	public ArrayList getRecipients()
	{
		return recipients;
	}
	/////////////////////////////////////////////////////
	public ArrayList getCcs()
	{
		return ccs;
	}
	/////////////////////////////////////////////////////
	private String makeHeaderMessage(String address) throws Exception
	{
		StringBuffer contentBuf=new StringBuffer();
				
		// Checks happen here, at render time, so a bad sender or an empty recipient list only
		// shows up when the head is written.
		if(!validMailAddress(sender))
		{
			throw new Exception("发送人邮件地址格式错误");
		}
		
		if(recipients.size()==0)
		{
			throw new Exception("未输入正确格式邮件接受人");
		}
		
		// Without a display name, the sender address itself is encoded as the display text in
		// front of the bracketed address.
		if(senderName!=null)
		{
			contentBuf.append(new StringBuilder("From: ")
			.append(base64Encode(senderName,"gb2312"))
			.append(" ")
			.append(getFormatMailAddress(sender)) 
			.append(L_CRLF)
			.toString());
		}
		else
		{
			contentBuf.append(new StringBuilder("From: ")
			.append(base64Encode(sender,"gb2312"))
			.append(" ")
			.append(getFormatMailAddress(sender)) 
			.append(L_CRLF)
			.toString());
		}
		
		contentBuf.append("To: ");
		
		// With no single address, every recipient goes on one To header folded as comma, line
		// break and tab, followed by a Cc header when any Cc exists; with a single address only
		// that address is written and Cc is left out.
		if(address==null)
		{
			for(int i=0;i<recipients.size();i++)
			{
				if(i>0)
				{
					contentBuf.append(",").append(L_CRLF).append("\t");
				}
				
				contentBuf.append(getFormatMailAddress((String)recipients.get(i)));
			}
			
			if(ccs.size()>0)
			{
				contentBuf.append(L_CRLF);
				contentBuf.append("Cc: ");
				
				for(int i=0;i<ccs.size();i++)
				{
					if(i>0)
					{
						contentBuf.append(",").append(L_CRLF).append("\t");
					}
					
					contentBuf.append(getFormatMailAddress((String)ccs.get(i)));
				}
			}
		}
		else//SinglePerson
		{
			contentBuf.append(getFormatMailAddress(address));
		}
		
		contentBuf.append(L_CRLF);
		
		// A subject containing any character outside 0x20 to 0x7F becomes a gb2312 base64 encoded
		// word; a plain ASCII subject is written as it is.
		if(isIncUnAscii(subject))
		{
			contentBuf.append(new StringBuilder("Subject: ").append(base64Encode(subject,"gb2312")).append(L_CRLF).toString());
		}
		else
		{
			contentBuf.append(new StringBuilder("Subject: ").append(subject).append(L_CRLF).toString());
		}
		
		contentBuf.append(new StringBuilder("Date: ").append(getCurrentDate()).append(L_CRLF).toString());//DATE
		
		contentBuf.append(new StringBuilder(getMimeVersion()).append(L_CRLF).toString());
		contentBuf.append(new StringBuilder("Content-Type: ").append(getContentType()).append(L_CRLF).toString());	
		// The boundary parameter is a folded continuation of the Content-Type line, which is why
		// that line ends with a semicolon.
		contentBuf.append(new StringBuilder("\tboundary=\"").append(boundary).append("\"").append(L_CRLF).toString());
		
		Set   sets=headers.keySet();
		Iterator its=sets.iterator();
		String   _name,_value;
		
		// Custom headers follow in insertion order, and a null value is written as an empty value.
		while(its.hasNext())
		{
			_name =(String)its.next();
			_value=(String)headers.get(_name);
			contentBuf.append(new StringBuilder(_name).append(": ").append(_value==null?"":_value).append(L_CRLF).toString());
		}
		
		return contentBuf.toString();
	}
	/////////////////////////////////////////////////////
	public void writeMessageHead(OutputStream stream,String singleAddress) throws Exception
	{
		// The header text already ends in a line break, and the two CRLF writes follow it before
		// any body bytes.
		stream.write(makeHeaderMessage(singleAddress).getBytes("gb2312"));
		stream.write(CRLF);
		stream.write(CRLF);
	}
	/////////////////////////////////////////////////////
	private boolean isIncUnAscii(String value)
	{
		if(value==null)
		{
			return false;
		}
		
		return Pattern.matches(REGEXP_UN_ASCII,value);
	}
	/////////////////////////////////////////////////////
	private String getFormatMailAddress(String address)
	{
		// Surrounding spaces are trimmed, and angle brackets are added unless the address already
		// starts with < and ends with >.
		String _address=address.trim();
		
		if(_address.startsWith("<") && _address.endsWith(">"))
		{
			return _address;
		}
		
		return new StringBuilder("<").append(_address).append(">").toString();
	}
	/////////////////////////////////////////////////////
	public void readHead(String headContent)
	{
		
	}
	/////////////////////////////////////////////////////
	private String getContentType()
	{
		return "multipart/mixed;";
	}
	/////////////////////////////////////////////////////
	private boolean validMailAddress(String address)
	{
        if(address==null)
        {
        	return false;
        }
        
        // The local part is letters, digits, underscore, hyphen or dot, followed by @ and one to
        // six dot-separated labels; a display-name form with angle brackets, or a local part with
        // a plus sign, does not match.
        return Pattern.matches("[A-Za-z0-9_\\-\\.]+@([A-Za-z0-9_\\-]+\\.){0,5}[A-Za-z0-9_\\-]+",address);
	}
	//////////////////////////////////////////////////
	private String base64Encode(String value,String env) throws Exception
	{
		// Produces an encoded word =?charset?B?...?= with the basic encoder, so the output stays
		// on one line with no inserted breaks.
		return new StringBuilder("=?").append(env).append("?B?").append(be.encodeToString(value.getBytes(env))).append("?=").toString();
	}
	//////////////////////////////////////////////////
	private String base64Decode(String value) throws Exception
	{
		String _value=null;
		int pos1=value.indexOf("=?gb2312?B?");
		int pos2=value.lastIndexOf("?=");
				
		if(!(pos1==-1) && value.endsWith("?="))
		{
			_value=value.substring(pos1+"=?gb2312?B?".length(),pos2);
			return new String(bd.decode(_value),"gb2312");
		}
		
		return value;
	}
	//////////////////////////////////////////////////
	public static void main(String[] args) throws Exception
	{
		MessageHead head=new MessageHead();
		System.out.println(head.generateBoundary());
	}
}
