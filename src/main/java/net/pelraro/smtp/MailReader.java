/*
 * Parses a raw MIME mail from a stream into a MailMessage and stores base64 attachments as files.
 * The constructor reads only the top header block, up to the first blank line. mailFactory must
 * then be called once: it splits that block into headers, finds the multipart boundary, decodes
 * encoded-word headers through fromByteToString and reads the body. Multipart bodies are walked
 * part by part with nextTrunk and createMailBodyPart, which recurses for nested multiparts, and
 * all of them read the same mailInput stream in order. splitHeader and getValueType return their
 * results through the shared headName, headData and attributeName fields, which callers read right
 * after each call.
 */
package net.pelraro.smtp;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import net.pelraro.MailEnvironment;
import net.pelraro.content.MailBodyPart;
import net.pelraro.content.MailMessage;
import net.pelraro.content.MailPart;
import net.pelraro.util.GUID;
import net.pelraro.util.Tools;

public class MailReader { 
	private InputStream tempInput = null;
	private BaseIOInput mailInput = null;
	private static byte[] END_OF_PARAGRAPH = {'\r', '\n', '\r', '\n'};  
	private static byte[] END_OF_DELIMITER = {'-', '-'};
	private static byte[] MAIL_FROM = "From".getBytes();
	private static byte[] RCPT_TO = "To".getBytes();
	private static byte[] MAIL_DATE = "Date".getBytes();
	private static byte[] MAIL_CC = "cc".getBytes();
	private static byte[] MAIL_SUBJECT = "Subject".getBytes();
	private static byte[] CONTENT_TYPE = "Content-Type".getBytes();
	private static byte[] BOUNDARY_MARK = "boundary=".getBytes();
	private static byte[] CHARSET = "charset".getBytes();
	private static byte[] CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding".getBytes();
	private static byte[] FILENAME = "filename".getBytes();
	private static byte[] CONTENT_DISPOSITION = "Content-Disposition".getBytes();
	private static String DEFAULT_CONTENT_TYPE = "test/plain";
	private static byte[] UNIQUE_BOUNDARY = null;
	private static boolean isInit = false ;
	static {
		// FILE_STORE_PATH is declared further down without an initializer, so the value set here
		// stays. The GUID is fixed for the class and serves as a read delimiter that the mail text
		// is not expected to contain, so a read up to it takes the body to its end.
		if(!isInit){
			FILE_STORE_PATH = MailEnvironment.USER_ATTACHMENT_PATH;
			UNIQUE_BOUNDARY = GUID.nextGUID();
			isInit = true;
		}
	}	
	private static int BOUNDARY_MARK_LEN = 9;
	private MailMessage mail = null;
	/**
	 * Maps each top-level header name to its raw value bytes, without the ": ". A repeated name
	 * keeps only its last value, because put replaces the earlier one.
	 */
	private Hashtable headers = null;
	/**
	 * Set by readBoundary, so it holds CR LF, "--" and the boundary text: the exact bytes that
	 * separate parts in the body.
	 */
	private byte[] boundary = null;
	private String mailFrom = null;
	private String senderName = null;//邮件发件人姓名
	private String rcpt_to = null;
	private String mailDate = null;
	private String mail_CC = null;
	private String mailSubject = null;
	private String contentType = null;
	/**
	 * Scratch outputs: splitHeader fills headName and headData, and getValueType fills
	 * attributeName. Each keeps its old value when a call finds no separator.
	 */
	private byte[] headData = null;
	private byte[] headName = null;
	private byte[] attributeName = null;
	
	private static String FILE_STORE_PATH;
	
	
	public MailReader(InputStream input) {
		// Only the header bytes go into tempInput, which leaves mailInput at the first body byte
		// for mailFactory.
		mailInput = new BaseIOInput(input);
		//以下读取一个邮件头的空行夹着的内容
		tempInput  = new ByteArrayInputStream(mailInput.readByDelimiter(END_OF_PARAGRAPH));
		headers = new Hashtable();
	}

	/**
	 * Stores every "Name: value" line of the header block in headers and looks for the boundary
	 * until one is found. When a Content-Type line has no boundary, the next line is read at once,
	 * because a folded parameter line has no ": " and would otherwise not be parsed; if it has no
	 * boundary either, it is stored as a header. Since lines without ": " leave headName
	 * unchanged, a later such line after Content-Type is also tried as a boundary.
	 */
	private void dealWithHeader() throws Exception {
		byte[] readData = null;
		String subject = null;
		String contentType = null;
		BaseIOInput tempMailInput = new BaseIOInput(tempInput);
		while(!tempMailInput.eof()) {
			readData = tempMailInput.readLine();
			splitHeader(readData, headers);
			if(boundary == null) {
				if(compareByte(headName, CONTENT_TYPE)) {
					boundary = readBoundary(readData);
					if(boundary != null || tempMailInput.eof()) {
						continue;
					}
					readData = tempMailInput.readLine();
					boundary = readBoundary(readData);	
					if(boundary == null) {
						splitHeader(readData, headers);
					}
				}
			}
			if(tempMailInput.eof()) {
				break;
			}
		}
	}
	
	/**
	 * Example: for Content-Type: multipart/mixed; boundary="abc", the match ends after
	 * "boundary=", the opening quote moves the start forward by one and the closing quote ends the
	 * value, giving the 7 bytes CR LF - - a b c. An unquoted value runs to the end of the line.
	 * Null is returned when there is no mark or no closing quote.
	 */
	private byte[] readBoundary(byte[] readData) {
		int startPos = -1, endPos = -1;
		byte[] tempBoundary = null;
		for(int i = 0; i < readData.length - BOUNDARY_MARK_LEN; i++) {//找开始位置
			if(BOUNDARY_MARK[0] == readData[i]&& BOUNDARY_MARK[1] == readData[i+1] &&
			   BOUNDARY_MARK[2] == readData[i+2]&& BOUNDARY_MARK[3] == readData[i+3] &&
			   BOUNDARY_MARK[4] == readData[i+4]&& BOUNDARY_MARK[5] == readData[i+5] &&
			   BOUNDARY_MARK[6] == readData[i+6]&& BOUNDARY_MARK[7] == readData[i+7] &&
			   BOUNDARY_MARK[8] == readData[i+8]) {
			   	startPos = i+9;
			   	break;
			}
		}
		if(startPos != -1) {                  
			if(readData[startPos] == '"') {//找结束位置
			   	for(int j = startPos + 1; j < readData.length; j++) {
			   		if(readData[j] == '"') {
			   			endPos = j;
			   			startPos = startPos + 1;
			   			break;
			   		}
			   	}
			} else {//没有引号，取到行尾
				endPos = readData.length;
			}
		}
		if(endPos > startPos && endPos != -1 && startPos != -1) {//分隔符前加上回车换行和"--"
			tempBoundary = new byte[endPos - startPos + 4];
			System.arraycopy(readData, startPos, tempBoundary, 4, endPos - startPos);
			tempBoundary[0] = '\r';
			tempBoundary[1] = '\n';
			tempBoundary[2] = '-';
			tempBoundary[3] = '-';		
		}
		return tempBoundary;
	}
	
	/**
	 * Finds attr in the line, skips one byte after it (the '=') and stores the value under the
	 * attribute's name. Example: for the folded line "\tcharset=utf-8" with attr "charset", the
	 * match is at index 1, the value starts at 1+7+1=9 and, being unquoted, runs to the end:
	 * "utf-8". A quoted value loses both quotes; nothing is stored when no value is found.
	 */
	private void readSubAttribute(byte[] readData, byte[] attr, Hashtable storeTab) {
		int startPos = -1,endPos=-1, j = 0;
		byte[] attrValue = null;
		if(attr == null) {
			return;
		}
		for(int i = 0; i < readData.length-attr.length; i++) {
			for(j = 0; j < attr.length; j++) {
				if(attr[j] != readData[i + j]) {
					break;
				}
			}
			if(j == attr.length) { //成功
			   	startPos = i + attr.length + 1;
			   	break;
			}
		}
		if(startPos != -1) {                  
			if(readData[startPos] == '"') {//找结束位置
			   	for(j = startPos + 1; j < readData.length; j++) {
			   		if(readData[j] == '"') {
			   			endPos = j;
			   			startPos = startPos + 1;
			   			break;
			   		}
			   	}
			} else {//没有引号，取到行尾
				endPos = readData.length;
			}
		}
		if(endPos > startPos && endPos != -1 && startPos != -1) {
			attrValue = new byte[endPos - startPos];
			System.arraycopy(readData, startPos, attrValue, 0, endPos - startPos);
			storeTab.put(new String(attr), attrValue);
		}
	}

	/**
	 * Splits at the first ": " only; a line without it is ignored and leaves headName and headData
	 * as they were. Example: "Subject: Hi" has the separator at m=7, giving the name "Subject" and
	 * the 11-7-2=2 value bytes "Hi". Colons later in the value are kept.
	 */
	private void splitHeader(byte[] readData, Hashtable pair) {
		int m = 0;
		boolean mark = false;
		if(readData == null) {
			return;
		}
		for(m = 0; m < readData.length - 1; m++) {
			if(readData[m] == ':' && readData[m+1] == ' ') {
				mark = true;
				break;
			}
		}
		if(mark) {
			headName = new byte[m];
			headData = new byte[readData.length - m - 2];//忽略了冒号后面的一个空格
			System.arraycopy(readData, 0, headName, 0, m);
			System.arraycopy(readData, m + 2, headData, 0, readData.length - m - 2);
			pair.put(new String(headName), headData);
		}
	}
	
	/**
	 * Returns 0 when ": " comes first, as in a header line, 1 when '=' comes first, as in a folded
	 * parameter line, and -1 for neither or for null. The name starts at the first byte above
	 * space in signed comparison, so leading tabs and spaces are skipped. Example: "\tboundary=x"
	 * gives 1 with attributeName "boundary". Parameters on the same line as their header make that
	 * line type 0.
	 */
	private int getValueType(byte[] readData) {
		int m = 0, mark = -1, startPos = -1;
		if(readData == null) {
			return -1;
		}
		for(m = 0; m < readData.length - 1; m++) {
			if(startPos == -1 && readData[m] > 0x20 
			   && readData[m] < 0xff) {
			   startPos = m;
			}
			if(readData[m] == ':' && readData[m + 1] == ' ') {
				mark = 0; //头属性
				break;
			} else if(readData[m] == '=') { 
				mark = 1; //二级属性
				break;
			}
		}
		if(mark != -1) {
			attributeName = new byte[m - startPos];
			System.arraycopy(readData, startPos, attributeName, 0, m - startPos);
		} 
		return mark;
	}
	
	/**
	 * True when desc begins with all of target; false if either is null or desc is shorter.
	 * Callers rely on this prefix test, for example "boundary=" begins with the attribute name
	 * "boundary".
	 */
	private boolean compareByte(byte[] desc, byte[] target) {
		boolean isMatch = true;
		if(desc != null && target != null && desc.length >= target.length) {
			for(int i = 0; i < target.length; i++) {
				if(desc[i] != target[i]) {
					isMatch = false;
					break;
				}
			}
			return isMatch;
		} else {
			return false;
		}
		
	}

	/**
	 * Must be called once after the constructor, since it consumes both the header bytes and the
	 * body stream. The arguments are used only when the header lacks Content-Type or declares
	 * multipart without a boundary; otherwise sender and recipient come from the From and To
	 * headers.
	 */
	public MailMessage mailFactory(String inputMailFrom, String[] inputRcpt_To) 
																throws Exception {
		byte[] tempbytes = null;
		dealWithHeader();
		tempbytes = (byte[])headers.get("From");
		MailPart bodyPart = null;
		if (tempbytes != null) {
			// When From starts with an encoded display name, the text after the first "?= "
			// becomes the address; for example "=?UTF-8?B?xyz?= <...>" gives "<...>". Without that
			// pattern mailFrom stays null and only senderName is set.
			scan: { //寻找?=作为标志
				for (int m = 0; m < tempbytes.length - 2; m++) {
					if (tempbytes[m] == '?' && tempbytes[m+1] == '=' && tempbytes[m+2] == ' ') {
						mailFrom = new String(tempbytes, m + 3, tempbytes.length - m - 3);
						break scan;
					}
				}
			} 
			//获取邮件发送人名称
			senderName =  fromByteToString(tempbytes);
		}
		tempbytes = (byte[])headers.get("Subject");
		mailSubject = fromByteToString(tempbytes);
		tempbytes = (byte[])headers.get("To");
		rcpt_to = fromByteToString(tempbytes);
		tempbytes = (byte[])headers.get("Content-Type");
		contentType = fromByteToString(tempbytes);
		if(contentType != null && contentType.indexOf(';') != -1) { // 只取类型, 不含参数
			contentType = contentType.substring(0,contentType.indexOf(';'));
		}
		// A multipart type is accepted only with a boundary, because its parts could not be
		// separated otherwise.
		if(contentType != null && (boundary != null || !contentType.startsWith("multipart/"))) {
			mail = new MailMessage(contentType, mailSubject);
			if(senderName!=null){
				mail.setSenderName(senderName);
			}
			if(mailFrom != null) {
				mail.setMailFrom(mailFrom);
			}
			if(rcpt_to != null) {	
				mail.addRecipient(rcpt_to);
			}
			if(contentType.startsWith("multipart/")) {
				// Skips the preamble through the first boundary. After each boundary, nextTrunk
				// reads the following bytes to tell a next part from the closing "--".
				mailInput.discardToDelimiter(boundary);
				while(!mailInput.eof()) {
					try{
						if(!nextTrunk()) {
							break;
						}
					}catch(Exception ex) {
						break;
					}
					bodyPart = createMailBodyPart(boundary);
					// createMailBodyPart returns null for a failed attachment, which is left out.
					if(bodyPart != null) {
						mail.addPart(bodyPart);
					}
				}
			} else if(boundary == null) { // 单段, 正文直到结尾
				mail.setContent(mailInput.readByDelimiter(UNIQUE_BOUNDARY));
			} else { // 非多段, 单段
				// When a boundary comes with a non-multipart type, the first part's content
				// becomes the whole body.
				mailInput.discardToDelimiter(boundary);
				bodyPart = createMailBodyPart(boundary);
				if(bodyPart != null) {
					mail.setContent((byte[])bodyPart.getContent());	
				}			
			}
		} else { //非法异常的MIME邮件
			// Fallback for a header without Content-Type, or multipart without a boundary: sender
			// and recipients come from the arguments, a null array adds none, and the content is
			// read with readFromStartByDelimiter.
			mail = new MailMessage(DEFAULT_CONTENT_TYPE,"");
			mail.setMailFrom(inputMailFrom);
			if(inputRcpt_To == null) {
				;
			} else {
				for(int x = 0; x < inputRcpt_To.length; x++) {
					mail.addRecipient(inputRcpt_To[x]);
				}
			}
			mail.setContent(mailInput.readFromStartByDelimiter(UNIQUE_BOUNDARY));
		}
		return mail;
	}
	
	/**
	 * Called right after a boundary has been consumed. "--" marks the closing delimiter and
	 * returns false, and a single '-' followed by anything else throws. A CR is consumed together
	 * with the byte after it, which is expected to be LF. Any other single byte is consumed and
	 * true is returned.
	 */
	private boolean nextTrunk() throws Exception {
		byte aByte = -1;
		if((aByte = mailInput.readByte()) == '-') {
			if(mailInput.readByte() == '-') {
				return false;
			} else {
				throw new Exception("\u6748\u572d\u666b\u7ed7\ufe40\u56ad\u95bf?");
			}
		} else if(aByte == '\r') {
			if((aByte = mailInput.readByte()) == '\n') {
			}
		}
		return true;		
	}
	
	/**
	 * Reads one part's header block up to its blank line. It collects "Name: value" lines in
	 * attrPair and name=value lines in subAttrPair, and turns a boundary line into partBoundary.
	 * The part body is then read from mailInput up to myBoundary, which leaves the stream just
	 * past that boundary for the caller's nextTrunk.
	 */
	private MailPart createMailBodyPart(byte[] myBoundary) {
		InputStream partInput = new ByteArrayInputStream(mailInput.readByDelimiter(END_OF_PARAGRAPH));
		byte[] readData = null, partBoundary = null;
		String pContentType = null;
		Hashtable attrPair = new Hashtable(), subAttrPair = new Hashtable();;
		BaseIOInput partMailInput = new BaseIOInput(partInput);
		MailPart multipart = null;
		MailBodyPart aPart = null;
		int attrValueType = -1;
		while(!partMailInput.eof()) {
			readData = partMailInput.readLine();
			attrValueType = getValueType(readData);
			if(attrValueType == 0) {
				splitHeader(readData, attrPair);
			} else if(attrValueType == 1) {
				if(compareByte(BOUNDARY_MARK, attributeName)) {
					partBoundary = readBoundary(readData);
				} else {
					readSubAttribute(readData, attributeName, subAttrPair);
				}
			}			
		}
		//判断是否是多部件内容
		pContentType = fromByteToString((byte[])attrPair.get("Content-Type"));
		// Only a trailing ';' is dropped, as left when parameters are folded onto the next line; a
		// type with parameters on the same line keeps them.
		if(pContentType != null && pContentType.endsWith(";")) {
			pContentType = pContentType.substring(0,pContentType.length() - 1);
		}
		if(pContentType != null && pContentType.startsWith("multipart/")) {
			multipart = new MailBodyPart();
			// Offset 2 leaves out the leading CR LF of partBoundary, because the first nested
			// delimiter follows the blank line directly.
			mailInput.discardToDelimiter(partBoundary,2,partBoundary.length - 2);
			while(!mailInput.eof()) {
				try{
					if(!nextTrunk()) {
						return aPart;
					}
				}catch(Exception ex) {
					return aPart;
				}
				// Each nested part is read up to partBoundary. At the nested closing "--", the
				// result is null if no part was read, otherwise a container that carries the
				// multipart type.
				multipart = createMailBodyPart(partBoundary);
				if(aPart == null) {
					aPart = new MailBodyPart();
					aPart.setContentType(pContentType);
				}
				aPart.addPart(multipart);
			}
			return aPart;
		} 
		
		//不是的话
		String charset = null, filename = null, contentDisposition = null;
		charset = fromByteToString((byte[])subAttrPair.get("charset"));//这里是原编码
		filename = fromByteToString((byte[])subAttrPair.get("filename"));
		contentDisposition = fromByteToString((byte[])attrPair.get("Content-Disposition"));
		String encoding = fromByteToString((byte[])attrPair.get("Content-Transfer-Encoding"));
		OutputStream file = null;
		//判断新建构的bodypart
		if(charset != null) {
			aPart = new MailBodyPart(charset); 
		} else {
			aPart = new MailBodyPart();
		}
		if(filename != null) {//设置文件名
			aPart.setFileName(filename);
		}
		if(contentDisposition !=null ) {//附件,指定了内容的提交方式
			aPart.setDisposition(contentDisposition);
			// A base64 part with a disposition is decoded by Tools.doDecode into a file under
			// FILE_STORE_PATH, which is joined without a separator. The name is a prefix of the
			// date and two random numbers plus the base name, so "dir/a.pdf" is stored as prefix +
			// "a.pdf". Any failure returns null, and finally closes the stream.
			if(encoding != null && encoding.equals("base64")) {
				try {//找到storepath中未使用的文件名
					filename = filename == null ? getFileNamePrefix() : getFileNamePrefix() + baseFileName(filename);
					aPart.setFileName(filename); //再次
					file = new FileOutputStream(FILE_STORE_PATH + filename);
					Tools.doDecode(new ByteArrayInputStream(mailInput.readByDelimiter(myBoundary)), file);
					file.close();
				} catch(Exception ex) {
					ex.printStackTrace();
					return null;
				} finally {
					try {
						if(file != null) file.close();
					} catch(Exception ex) {}
					file = null;
				}
			} else { //其他编码方式保持不动
				aPart.setContent(mailInput.readByDelimiter(myBoundary));
			}//base64处理
		} else { //文本内容的处理 
			// Text parts are read up to the boundary first, so the stream advances even when the
			// base64 branch fails and the part becomes null.
			byte[] tempContent = mailInput.readByDelimiter(myBoundary);
			if( encoding != null && encoding.equals("base64")) {
				try {
					aPart.setContent(Tools.getBytes(new ByteArrayInputStream(tempContent)));
					System.out.println(new String((byte[])aPart.getContent()));
				} catch(Exception ex) {
					ex.printStackTrace();
					aPart = null;
				}
			} else {//普通编码
				aPart.setContent(tempContent);
				System.out.println(new String(tempContent));
			}
		}
		return aPart;
	}
	
	/**
	 * 取文件名中最后一个路径分隔符之后的部分
	 */
	private String baseFileName(String name) {
		// Example: for x\y/z.pdf the last separator is '/' at index 3, giving "z.pdf"; a name with
		// neither separator is returned unchanged.
		int pos = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return pos >= 0 ? name.substring(pos + 1) : name;
	}
	
	/**
	 * 获取文件名前缀，由日期和随机数组成
	 */
	private String getFileNamePrefix(){
		// Each random number lies in 0..9999, and the result ends with '_' so that a base file
		// name can be appended directly.
		int randNum1 = (int)(Math.random()*10000);
		int randNum2 = (int)(Math.random()*10000);
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		/*取系统当前时间：*/
				Calendar cal = Calendar.getInstance();
				Date myDate = cal.getTime();
		return df.format(myDate)+(randNum1)+"_"+(randNum2)+"_";
	}
	
	/**
	 * Decodes a value that starts with an RFC 2047 encoded word "=?charset?B|Q?text?=" and returns
	 * any other value as its raw bytes in the default charset. Example "=?UTF-8?B?xyz?=": the
	 * marker "?B?" at index 7 gives the charset "UTF-8", and the text runs from index 10 to the
	 * "?=" at 13. Q words go to MimeUtility.decodeWord up to and including "?=". B text is passed
	 * to Tools.getBytes and read in the named charset. Anything after the first word is dropped; a
	 * missing marker or a decoding error gives null.
	 */
	private String fromByteToString(byte[] aHead) {
		String encoding = null;
		int startPos = -1, endPos = -1,m = 0,aHeadLength = 0;
		if(aHead == null) {
			return null;
		} else {
			aHeadLength = aHead.length;
		}
		// Values of two bytes or fewer cannot hold the "=?" start plus a marker, so they are
		// returned as they are.
		if(aHead.length <= 2) {
			return new String(aHead);
		}
		if(aHead[0] == '=' && aHead[1] == '?') {
			startPos = 2;
			for(m = startPos; m < aHeadLength - 2; m++) {
				if(aHead[m] == '?' && "BbQq".indexOf(aHead[m+1]) != -1 && aHead[m+2] == '?') {
					endPos = m;
					break;
				}
			}
			if(endPos == -1) {
				return null;
			}
			encoding = new String(aHead,startPos, endPos - startPos);
			//对中间部分进行base64解码
			startPos = endPos + 3;
			endPos = -1;
			for(m = startPos; m < aHeadLength - 1; m++) {
				if(aHead[m] == '?' && aHead[m+1] == '=') {
					endPos = m;
					break;
				}
			}
			if(endPos == -1) {
				return null;
			}
			try {
				if(aHead[startPos - 2] == 'Q' || aHead[startPos - 2] == 'q') {
					return javax.mail.internet.MimeUtility.decodeWord(new String(aHead, 0, endPos + 2, "ISO-8859-1"));
				}
				aHead = Tools.getBytes( new ByteArrayInputStream(aHead, startPos,
								               		endPos - startPos));
								               		
				return new String(aHead,encoding);
			} catch(Exception ex) {
				ex.printStackTrace();
				return null;
			}
		} else {
			return new String(aHead);
		}
	}
	/**
	 * Parses a mail stored in a local file, with an empty fallback sender and one fallback
	 * recipient, and prints its subject, first recipient, sender name, sender address and content
	 * type.
	 */
	public static void main(String[] args) throws Exception {
		MailReader mf = new MailReader(new FileInputStream("e:\\\u95ad\ue1bb\u6b22\u93cd\u714e\u7d21\\\u95ad\ue1bb\u6b22\u93cd\u714e\u7d21\u7f02\u682b\u721c1.txt"));
		MailMessage aMail = mf.mailFactory("",new String[]{"myaddress@localhost"});
		System.out.println("\u95ad\ue1bb\u6b22\u6d93\u5a5a\ue57d:"+aMail.getSubject());
		System.out.println("\u93c0\u6735\u6b22\u6d5c?:"+aMail.getRecipients()[0]);
		System.out.println("\u9359\u621c\u6b22\u6d5c?:"+aMail.getSenderName());
		System.out.println("\u9359\u621c\u6b22\u6d5c\u54c4\u6e74\u9367?:"+aMail.getMailFrom());
		System.out.println("\u7f02\u682b\u721c\u93c2\u7470\u7d21:"+aMail.getContentType());
	}
}
