/*
 * Connects to a POP3 mailbox, walks the inbox in message-number order and turns each message not
 * yet recorded for the user into a NormalMessage, which is saved through a database-backed
 * I_MailStore. doPop3 gets that store from MailFactory when the inbox has messages,
 * saveMailToDataBase reuses it, and the finally block releases it. parts walks each message body
 * recursively: text becomes the message content, and attachments are written to a per-user folder
 * and added as MailAttachment records. Encoded-word headers tagged gb2312 are rewritten to gbk
 * before MIME decoding. setAttachmentSavePath fills path, which attachment writing relies on.
 */
package net.pelraro.retrieve;

import com.sun.mail.pop3.POP3Folder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import net.pelraro.common.I_MailStore;
import net.pelraro.common.MailAttachment;
import net.pelraro.common.MailFactory;
import net.pelraro.common.NormalMessage;
import net.pelraro.content.opt.MailStoreDataBase;
import net.sylaria.util.GUID;
import net.sylaria.util.Tools;

/**
 * 收邮件系统
*/
public class MailRetrieve {
	private String pop3server = null;
	private String username = null;
	private String password = null;
	private String userId = null;
	private String recieveAddress = null;
	/**
	 * When false, handled messages are flagged DELETED and removed from the server by
	 * inbox.close(true). When true, their ids are recorded so later runs skip them.
	 */
	private boolean isKeepBackup = true;
	
	private MailRetrieve(){}
	
	/**
	 * Caps how many new messages one doPop3 call saves; messages skipped as already received do
	 * not count.
	 */
	private int maxRecieveCount = 20;
	private String path = null;
	
	/**
	 * userId keys the received-id lookups, the per-user attachment folder and the sender id stored
	 * on messages and attachments.
	 */
	public MailRetrieve(String pop3server, String username, String password, String userId){
		this.pop3server = pop3server;
		this.username = username;
		this.password = password;
		this.userId = userId;
	}
	
	public void setKeepBackup(boolean isKeepBackup){
		this.isKeepBackup = isKeepBackup;
	}
	
	public void setRecieveAddress(String recieveAddress){
		this.recieveAddress = recieveAddress;
	}
	
	public String getRecieveAddress(){
		return this.recieveAddress;
	}
	
	private String attachmentSavePath = null;
	/**
	 * Builds path as save path, separator, userId, separator, adding the first separator only if
	 * missing: "/data/mail" with userId "u1" gives "/data/mail/u1/". A null argument leaves both
	 * fields unchanged.
	 */
	public void setAttachmentSavePath(String attachmentSavePath)
	{
		if(attachmentSavePath!=null){
			this.attachmentSavePath = attachmentSavePath;
			String _path = attachmentSavePath;
			if(!_path.endsWith(File.separator))
				_path+=File.separator;
			_path+=userId+File.separator;
			this.path = _path;
		}
	}
	
	/**
	 * Shared by the stored send time and by the fallback unique id, so both use the same text
	 * form.
	 */
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Returns the number of messages newly saved in this call. An unknown host or failed login is
	 * rethrown as an Exception with a fixed message.
	 */
	public int doPop3() throws Exception{
		Properties prop = System.getProperties();
	
		// getDefaultInstance returns the JVM-wide default session, so the properties in effect on
		// the first call are the ones kept.
		Session session = Session.getDefaultInstance(prop);
	
		int count = 0;
		
		try { 
			Store store = session.getStore("pop3");
				
			store.connect(this.pop3server, this.username, this.password);
			
			if(store.isConnected()){
				POP3Folder inbox = (POP3Folder)store.getFolder("INBOX");
					
				if(inbox.exists()){
					// Write access is needed so DELETED flags can be set and then expunged when
					// the folder closes with true.
					inbox.open(POP3Folder.READ_WRITE);
					
					int nCount = inbox.getMessageCount();
					
					// The store must exist before the loop casts mfs to MailStoreDataBase for the
					// received-id check.
					if(nCount>0){//如果存在邮件，那么初始化数据库管理接口
						if(mfs==null)
							mfs = MailFactory.getInstance(MailFactory.STORE_DATABASE);
					}
					
					// POP3 message numbers start at 1, so the loop runs from 1 to nCount
					// inclusive.
					for(int i=1;i<=nCount;i++){
						// The check comes before message i is fetched: with a limit of 20 the call
						// returns right after the 20th save, and later messages wait for the next
						// call.
						if(count>=this.maxRecieveCount){//判断一次收取的邮件是否超过了最大限制数量
							inbox.close(true);
							
							store.close();
							
							return count;
						}
					
						MimeMessage msg = (MimeMessage)inbox.getMessage(i);
							
						// The dedup key checked against, and later recorded in, the store for this
						// user.
						String uniqueId = getUniqueId(msg);
							
						if(((MailStoreDataBase)mfs).isRecievedMail(this.userId, uniqueId)){ //判断是否是已经收取的邮件
							if(!isKeepBackup)
								msg.setFlag(Flags.Flag.DELETED, true);
						}else{
							////汇集当前邮件的数据到简单的邮件对象上
							NormalMessage dbMsg = new NormalMessage();
								
							dbMsg.setMessageId(msg.getMessageID());
							
							String subject = msg.getHeader("Subject",null);
								
							// The raw Subject header still holds encoded words, so the charset tag
							// is swapped before decodeText; a missing header becomes "无主题".
							String _subject = MailRetrieve.replaceGB2312ToGBK(subject);
								
							if(_subject!=null)
								subject = javax.mail.internet.MimeUtility.decodeText(_subject);
							else
								subject = "无主题";
								
							dbMsg.setSubject(subject);
								
							String sendTime = msg.getSentDate()!=null?dateFormat.format(msg.getSentDate()):"无";
								
							dbMsg.setSendTime(sendTime);
									
							// A sender that cannot be parsed is only logged; the message is still
							// saved without sender fields.
							try{
								dumpAddresses(msg.getFrom(),dbMsg,"发件人：");
							}catch(Exception exFrom){
								exFrom.printStackTrace();
							}
								
							dbMsg.setReciepent(dumpAllAddresses(msg.getRecipients(MimeMessage.RecipientType.TO)));
								
							dbMsg.setCc(dumpAllAddresses(msg.getRecipients(MimeMessage.RecipientType.CC)));
								
							// Body failures are only logged, so the message may be saved with
							// partial content or attachments.
							try{
								parts(msg,dbMsg);//邮件身体部分的获取
							}catch(Exception exPart){
								exPart.printStackTrace();
							}
								
							dbMsg.setType(1);
								
							dbMsg.setSenderId(this.userId);
								
							if(!isKeepBackup)
								msg.setFlag(Flags.Flag.DELETED, true);
								
							dbMsg.setRecieveAddress(this.recieveAddress);
								
							saveMailToDataBase(dbMsg);
								
							count++;
								
							// The id is recorded only after a successful save; with backups off
							// the message leaves the server, so no record is kept.
							if(this.isKeepBackup)
								((MailStoreDataBase)mfs).addMessageId(this.userId,uniqueId);
						}
					}
				}
					
				inbox.close(true);
			}
				
			store.close();
		}catch(UnknownHostException ex1){
			throw new Exception("指定的主机不存在");
		}catch(AuthenticationFailedException ex2){
			ex2.printStackTrace();
			throw new Exception("认证失败，用户名或密码错误");
		}catch(Exception exn){
			exn.printStackTrace();
			// javax.mail reports an unknown host as the cause of its connect exception
			if(exn.getCause() instanceof UnknownHostException) throw new Exception("指定的主机不存在");
			throw exn;
		}finally {
			// Releases the store interface on every exit, including the early return at the limit
			// and all failures; the next call takes a new one.
			if(mfs!=null)
				mfs.close();
			mfs = null;
		}
		
		return count;
	}
	
	/**
	 * Uses the Message-ID header when present; otherwise joins the sent date (or the POP3 UID when
	 * there is no date), "_" and the bare sender address of the first From entry.
	 */
	private String getUniqueId(MimeMessage msg) throws Exception {
		if(msg.getMessageID()!=null){
			return msg.getMessageID();
		}else{
			String s1 = msg.getSentDate()!=null?dateFormat.format(msg.getSentDate()):((POP3Folder)msg.getFolder()).getUID(msg);
			Address address = msg.getFrom()[0];
			String _address = null;
			
			if(address.toString().trim().startsWith("=?")){
				_address = javax.mail.internet.MimeUtility.decodeText(MailRetrieve.replaceGB2312ToGBK(address.toString()));
			}else{
				// Re-decodes the ISO-8859-1 bytes of the address text with the platform default
				// charset.
				_address = new String(address.toString().getBytes("ISO8859_1"));
			}
				
			int pos = _address.indexOf("<");
				
			// Keeps the text after "<" minus its last character, so `Name <box>` becomes `box`.
			if(pos!=-1)
				_address = _address.substring(pos+1,_address.length()-1);
				
			return s1+"_"+_address;
		}
	}
	
	/**
	 * Shared between doPop3 and saveMailToDataBase; doPop3 sets it back to null on exit so each
	 * call starts with a fresh store.
	 */
	private I_MailStore mfs = null;
	
	private void saveMailToDataBase(NormalMessage msg) throws Exception {
		try{
			if(mfs==null)
				mfs = MailFactory.getInstance(MailFactory.STORE_DATABASE);
			// The raw attachment save path is handed to the store before every save.
			mfs.setAttachmentSavePath(attachmentSavePath);
			mfs.saveMail(msg);
		}catch(Exception ex){
			// the retrieval stops: the message is neither counted nor removed from the server
			ex.printStackTrace();
			throw ex;
		}
	}
	
	/**
	 * Each address in turn overwrites the sender fields, so the last From address is kept. For
	 * `"Li" <box>` the address is box and the name is Li; without "<" only the address is set.
	 */
	private void dumpAddresses(Address[] addresses,NormalMessage dbMsg,String type) throws java.io.UnsupportedEncodingException,java.io.IOException{
		if(addresses==null||dbMsg==null)
			return;
		
		int pos = -1;
		
		for(int i=0;i<addresses.length;i++){
			String _address = null;
			
			if(addresses[i].toString().trim().startsWith("=?")){
				_address = javax.mail.internet.MimeUtility.decodeText(MailRetrieve.replaceGB2312ToGBK(addresses[i].toString()));
			}else{
				_address = new String(addresses[i].toString().getBytes("ISO8859_1"));
			}
			
			pos = _address.indexOf("<");
			
			if(pos==-1){
				dbMsg.setSenderAddress(_address);
			}else{
				dbMsg.setSenderAddress(_address.substring(pos+1,_address.length()-1));
				dbMsg.setSenderName(_address.substring(0,pos).replaceAll("\"","").trim());
			}
		}
	}
	
	/**
	 * Decodes each address and joins them with commas; a null array gives an empty string.
	 */
	private String dumpAllAddresses(Address[] addresses) throws java.io.UnsupportedEncodingException,java.io.IOException{
		if(addresses==null)
			return "";
		
		StringBuffer sb = new StringBuffer();
		
		for(int i=0;i<addresses.length;i++){
			if(i>0)
				sb.append(",");
			
			sb.append(javax.mail.internet.MimeUtility.decodeText(MailRetrieve.replaceGB2312ToGBK(addresses[i].toString())));
		}
		
		return sb.toString();
	}
	
	/**
	 * Multiparts are walked recursively in part order. Stream content becomes an attachment file
	 * only when the part has any disposition. String content becomes a text-file attachment when
	 * its disposition is "attachment", and the message content otherwise.
	 */
	private void parts(Part part,NormalMessage dbMsg) throws MessagingException,java.io.IOException,Exception {
		if(part==null)
			return;
		
		Object content = part.getContent();
		
		if(content instanceof Multipart){
			MimeMultipart mmp = (MimeMultipart)content;
		
			for(int index = 0;index<mmp.getCount();index++){
				parts(mmp.getBodyPart(index),dbMsg);
			}
		}else if(content instanceof InputStream){ //其他非文本内容，读取之后形成附件
			MimeBodyPart mbp = (MimeBodyPart)part;
		
			String contentType = mbp.getContentType();
		
			String name = getFileName(contentType);
		
			String disposition = null;
				
			try{
				disposition = mbp.getDisposition();
			}catch(Exception ignored){}
				
			if(disposition!=null){
				// The file on disk is named by a fresh GUID; the original name is kept only in the
				// attachment record.
				String guid = new GUID().toString();
				
				Tools.createFolder(path);
				
				FileOutputStream fos = new FileOutputStream(path+guid);
			
				InputStream is = (InputStream)content;
					
				int readLength = 0;
					
				int totalSize = 0;
					
				// Copies the stream in 10000-byte chunks; totalSize sums the bytes written and
				// becomes the recorded size.
				byte[] bt = new byte[10000];
					
				while((readLength=is.read(bt))!=-1){
					totalSize+=readLength;
					fos.write(bt, 0, readLength);
				}
					
				fos.flush();
				
				fos.close();
				
				MailAttachment mta = new MailAttachment();
				
				mta.setGuid(guid);
				
				mta.setContentType(getBaseContentType(contentType));
				
				mta.setSaveType(1);
				
				mta.setFileName(name);
				
				mta.setSenderId(this.userId);
				
				mta.setSize(totalSize);
					
				dbMsg.addAttachment(mta);
			}
		}else if(content instanceof String){ //文本内容，可能是邮件的正文也可能是ＴＸＴ附件
			if(part.getDisposition()!=null&&part.getDisposition().equalsIgnoreCase("attachment")){
				String guid = new GUID().toString();
			
				String name = getFileName(part.getContentType());
				
				Tools.createFolder(path);
				
				MimeBodyPart mbp = (MimeBodyPart)part;
		
				String contentType = mbp.getContentType();
				
				String language = getCharset(contentType);
				
				String encoding = mbp.getEncoding();
				
				// The raw stream is decoded with the part's transfer encoding and then read as
				// characters in its charset, so the recorded size counts characters rather than
				// bytes.
				if(mbp.getRawInputStream()!=null&&encoding!=null){
					StringBuffer sContent = new StringBuffer();
					
					InputStream is = javax.mail.internet.MimeUtility.decode(mbp.getRawInputStream(),encoding);
					
					InputStreamReader reader = new InputStreamReader(is,language);
					
					int i = 0;
					char[] ac = new char[200];

					while(( i=reader.read(ac,0,200))!=-1){
						sContent.append(new String(ac,0,i));
					}
					
					Tools.writerTextFile(path+guid,sContent.toString());
					
					MailAttachment mta = new MailAttachment();
				
					mta.setGuid(guid);
				
					mta.setContentType(getBaseContentType(contentType));
				
					mta.setSaveType(1);
				
					mta.setFileName(name);
				
					mta.setSenderId(this.userId);
				
					mta.setSize(sContent.length());
					
					dbMsg.addAttachment(mta);
				}
			}else{
				// Body parts are re-read from their raw stream with the declared charset; the else
				// branch uses the String content as already decoded.
				if(part instanceof BodyPart){
					MimeBodyPart mbp = (MimeBodyPart)part;
					
					String contentType = mbp.getContentType();
	
					String language = getCharset(contentType);
					
					String encoding = mbp.getEncoding();
				
					if(mbp.getRawInputStream()!=null&&encoding!=null){
						StringBuffer sContent = new StringBuffer();
			
						InputStream is = javax.mail.internet.MimeUtility.decode(mbp.getRawInputStream(),encoding);
				
						InputStreamReader reader = new InputStreamReader(is,language);
				
						int i = 0;
			
						char[] ac = new char[200];
			
						while(( i=reader.read(ac,0,200))!=-1){
							sContent.append(new String(ac,0,i));
						}
						
						String s = sContent.toString();
						
						// 1 marks plain text, 2 HTML. A text/plain body containing "<HTML>" still
						// ends up as 2, because the body check is case-insensitive.
						int cType = 1;
						
						if(contentType.toLowerCase().indexOf("html")!=-1)
							cType = 2;
						
						if(cType!=2&&s.toLowerCase().indexOf("<html")!=-1)
							cType = 2;
						
						dbMsg.setContent(sContent.toString(),cType);
					}
				}else{
					String s = (String)content;
					
					int cType = 1;
					
					if(part.getContentType().toLowerCase().indexOf("html")!=-1)
						cType = 2;
					
					if(cType!=2&&s.toLowerCase().indexOf("<html")!=-1)
						cType = 2;
					
					dbMsg.setContent(s,cType);
				}
			}
		}
	}
	
	/**
	 * Prints each parameter name of the given content type to standard output, one per line.
	 */
	private void test(javax.mail.internet.ContentType ct){
		javax.mail.internet.ParameterList ll = ct.getParameterList();
		
		Enumeration es = ll.getNames();
		
		while(es.hasMoreElements()){
			System.out.println(es.nextElement());
		}
	}
	
	/**
	 * Drops parameters, e.g. "text/plain; charset=gbk" gives "text/plain"; a value that cannot be
	 * parsed gives "".
	 */
	private String getBaseContentType(String contentType){
		try{
			javax.mail.internet.ContentType ct = new javax.mail.internet.ContentType(contentType);
			return ct.getBaseType();
		}catch(javax.mail.internet.ParseException pe){
			pe.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Reads the name parameter, falling back to "无主题" when it is absent or the type cannot be
	 * parsed, then decodes any encoded words in it.
	 */
	private String getFileName(String contentType){
		String name = null;
		
		try{
			javax.mail.internet.ContentType ct = new javax.mail.internet.ContentType(contentType);
			
			name = ct.getParameter("name");
		}catch(javax.mail.internet.ParseException pe){
			pe.printStackTrace();
		}
		
		if(name==null)
			name = "无主题";
		
		try{
			name = javax.mail.internet.MimeUtility.decodeText(replaceGB2312ToGBK(name));
		}catch(UnsupportedEncodingException ex1){
			ex1.printStackTrace();
		}
		
		return name;
	}
	
	/**
	 * Falls back to the JVM's default Java charset when no charset parameter is found, and maps
	 * gb2312 to gbk, a superset of it, so the reader can decode a wider range of characters.
	 */
	private static String getCharset(String contentType)
	{
		String language = null;
		
		try{
			javax.mail.internet.ContentType ct = new javax.mail.internet.ContentType(contentType);
			
			language = ct.getParameter("charset");
		}catch(javax.mail.internet.ParseException pe){
			pe.printStackTrace();
		}
		
		if(language==null)
			language = javax.mail.internet.MimeUtility.getDefaultJavaCharset();
		language = language.equalsIgnoreCase("gb2312")?"gbk":language;
		
		return language;
	}
	
	/**
	 * Swaps the charset tag of encoded words case-insensitively, e.g. "=?GB2312?B?" becomes
	 * "=?gbk?B?"; the lowercase pre-check skips the regex when no tag is present.
	 */
	private static String replaceGB2312ToGBK(String source){
		if(source==null)
			return null;
		
		if(source.toLowerCase().indexOf("?gb2312?")!=-1)
			source = source.replaceAll("\\?[gG][bB]2312\\?","?gbk?");		
		
		return source;
	}
	
	public static void main(String[] args) throws Exception {
	}
}
