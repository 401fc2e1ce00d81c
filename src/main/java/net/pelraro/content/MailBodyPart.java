/*
 * Holds one part of a mail message: a multipart part keeps its child parts in a list, an
 * attachment is read from the named file, and any other part keeps raw bytes that can be decoded
 * with an optional charset name.
 */
package net.pelraro.content;

import java.io.FileInputStream;
import java.util.Vector;

public class MailBodyPart implements MailPart {
  private String contentType = null;
  private String subject = null;
  private String disposition = null;
  private String fileName = null;
  /**
   * These children are handed out only when the content type starts with "multipart".
   */
  private Vector contentPart = new Vector();
  private byte[] content = null;
  private String encoding = null;
  private int size = 0;

  public MailBodyPart() {}

  public MailBodyPart(String encoding) {
    this.encoding = encoding;
  }

  /**
   * Multipart parts return their sub-parts, attachments a stream on the
   * named file, everything else the raw bytes.
   *
   * @return Object
   */
  public Object getContent() {
    // regionMatches compares the first 9 characters without regard to case, so "Multipart/mixed"
    // matches; this test comes before the attachment test.
    if(contentType!=null&&contentType.regionMatches(true, 0, "multipart", 0, 9)) {
      return  contentPart;
    }
    else if (disposition != null && fileName != null && disposition.equalsIgnoreCase("attachment")) {
        try {
          // Each call opens a new stream that the caller has to close; a file that cannot be
          // opened gives null.
          return  new FileInputStream(fileName);
        } catch (Exception ex) {
          ex.printStackTrace();
          return  null;
        }
      } else { 
      return content;
    }
  }

  public String getContentType() {
    return contentType;
  }

  public void addPart(MailPart obj) {
   contentPart.add(obj); 
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setDisposition(String disposition) {
    this.disposition = disposition;
  }

  public String getDisposition() {
    return this.disposition;
  }

  public String getFileName() {
    return this.fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public String getContentByString() {
    if (encoding != null) {
      try {
        // An unknown charset name gives null instead of throwing.
        return new String(content, encoding);
      }
      catch (Exception e) {
        return null;
      }
    } else {
      return new String(content);
    }
  }

  public void setSize(int size) {
    this.size = size;
  }

  public int getSize() {
    // The stored size is used only when no bytes are set; a part with 10 bytes reports 10,
    // whatever setSize was given.
    return content == null ? size : content.length;
  }
}
