/*
 * Holds the license fields as plain strings. readLicense and Licenses.main fill them, and nothing
 * here validates a value. toString renders an attribute-style summary.
 */
package net.sylaria.license;

/***
 * 系统序列号映射项类
 * 
 */
public final class License implements java.io.Serializable{
    private static final long serialVersionUID = 1L;

    private String id;

    private String ip;

    private String expiration;

    /**
     * The optional fields default to null, which means absent. The signature uses "" for them, and
     * getPrintXml omits their elements.
     */
    private String auditor = null;

    /**
     * Set from the certificate element's text, then parsed as an int to choose the certificate
     * slice.
     */
    private String randomNumber;

    /**
     * The base64 text of the SHA-1 hex digest, compared verbatim by checkSignature.
     */
    private String signature;
    
    private String password = null;
    
    private String enctype = null;
    
    private String userLimit = null;

    public License() {

    }
    
    public String getIp() {
        return ip;
    }

    public String getId() {
        return id;
    }

    /**
     * @param 流水号
     *            设置流水号
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return 随机数
     */
    public String getRandomNumber() {
        return randomNumber;
    }

    public void setRandomNumber(String randomNumber) {
        this.randomNumber = randomNumber;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * @param signature
     *            设置数字安全签名
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getExpiration() {
        return expiration;
    }

    
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * @param expiration
     *            设置到期日期
     */
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setAuditor(String auditor) {
        this.auditor = auditor;
    }

    public String getAuditor() {
        return auditor;
    }
    

    @Override
    public String toString() {
        // Required fields print as "null" when unset. Auditor, password and enctype appear only
        // when non-null. userLimit and signature are never included.
        String l = "\r\n";
        StringBuffer buf = new StringBuffer();
        buf.append("    <license" + l);
        buf.append("      id=\"" + getId()
                + "\"" + l);
        buf.append("      ip=\"" + getIp()
                + "\"" + l);
        buf.append("      expiration=\"" + getExpiration()
                + "\"" + l);
        if(auditor!=null)
            buf.append("  auditor=\""
                + getAuditor() + "\"" + l);
        if(password!=null)
            buf.append(" password=\""
                + getPassword() + "\"" + l);
        if(enctype!=null)
            buf.append("  enctype=\""
                + getEnctype() + "\"" + l);
        
        buf.append("      randomNumber=\""
                + getRandomNumber() + "\" />" + l);
        
        return buf.toString();
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setEnctype(String enctype) {
        this.enctype = enctype;
    }

    public String getEnctype() {
        return enctype;
    }

    public void setUserLimit(String userLimit) {
        this.userLimit = userLimit;
    }

    public String getUserLimit() {
        return userLimit;
    }
}
