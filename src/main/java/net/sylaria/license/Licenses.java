/*
 * Creates a signed license file. main builds a 16-character id, fills the fields, picks a
 * certificate number and signs the fields exactly as CheckLicense.checkSignature recomputes them.
 * It then writes the XML produced by getPrintXml to a .chy file named after the expiration and
 * enctype. base64Encoder is shared with the checker, so both sides encode alike.
 */
package net.sylaria.license;

import net.sylaria.util.MD5;

/***
 * 生成/更改软件使用序列号
 *
 */
public final class Licenses {

    /**
     * 流水号所用. 
     */
    private static final String ZEROS="00000000";
	

    /**
     * The element names must match those readLicense looks for. Optional elements are left out
     * when null, which readLicense reads back as null.
     */
    private static String getPrintXml(License license) {
        String l = "\r\n";
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>" + l);
        buf.append("<licenses>" + l);
        buf.append("  <id>" + license.getId() + "</id>" + l);
        buf.append("  <ip>" + license.getIp() + "</ip>" + l);
        buf.append("  <expiration>" + license.getExpiration() + "</expiration>" + l);
        if(license.getAuditor()!=null)
            buf.append("  <auditor>" + license.getAuditor()
                + "</auditor>" + l);
        if(license.getPassword()!=null)
            buf.append("  <password>" + license.getPassword()
                + "</password>" + l);
        if(license.getEnctype()!=null)
            buf.append("  <enctype>" + license.getEnctype()
                + "</enctype>" + l);
        if(license.getUserLimit()!=null)
            buf.append("  <userLimit>" + license.getUserLimit()
                + "</userLimit>" + l);
        
        buf.append("  <certificate>" + license.getRandomNumber()
                + "</certificate>" + l);
        buf.append("  <signature>" + license.getSignature()
                + "</signature>" + l);
        buf.append("</licenses>");
        return buf.toString();
    }

    /**
     * base64编码
     * @param 需要编码的字符串
     * @return
     */
    static String base64Encoder(String s1) {
        // Uses MIME encoding with 76-character lines and a '\n' separator. A 40-character hex
        // digest becomes 56 characters, so the output never contains a break.
        java.util.Base64.Encoder encode = java.util.Base64.getMimeEncoder(76, new byte[]{'\n'});
        return encode.encodeToString(s1.getBytes());
    }

    public static void main(String[] args) {
        String ip = "any";
        String date = "2015-12-31";
        String auditor = null;
        String password = null;
        String enctype = "md5";
        String userLimit = null;
        java.io.OutputStream os = null;
        License license = new License();
        // --- 获取流水号,由八位随机数构成
        String rnum = (int) (Math.random() * 100000000) + "";
        if (rnum.length() < 8) {
            rnum = (ZEROS.substring(0, 8 - rnum.length())) + rnum;
        }
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        java.text.DateFormat df = new java.text.SimpleDateFormat("yyyyMMdd");
        // Eight digits of today's date plus the eight random digits form the id. It must be set
        // before the password hash, which includes it.
        license.setId(df.format(calendar.getTime()) + rnum);
        license.setAuditor(auditor);
        license.setIp(ip);
        license.setExpiration(date);
        license.setEnctype(enctype);
        license.setUserLimit(userLimit);
        // 获取证书编码
        int num = (int) (Math.random() * 1000);
        license.setRandomNumber(num + "");
        if(password != null){
            license.setPassword(new MD5().getMD5ofStr(password
                    + "_" + license.getId()).toLowerCase());
        }
        // 生成签名
        try {
            // The field order and null-to-"" rule must match checkSignature, or every generated
            // license fails verification.
            String signature = GenerateSignature
                    .generateSignature(license.getId()
                            + license.getIp()
                            + license.getExpiration()
                            + (license.getAuditor() != null ? license
                                    .getAuditor() : "")
                            + (license.getPassword() != null ? license
                                    .getPassword() : "")
                            + (license.getEnctype() != null ? license
                                    .getEnctype() : "")
                            + (license.getUserLimit() != null ? license
                                    .getUserLimit() : "")
                            + GenerateSignature.getCertificate(num));
            signature = base64Encoder(signature);
            license.setSignature(signature);
            //生成序列号文件
            String url = "E:\\临时\\license\\";// license存放的路径
            java.io.File file = new java.io.File(url);
            if (!file.exists())
                file.mkdirs();
            // enctype is changed only after signing, just for the file name, e.g. "md5" gives
            // license_<expiration>_md5.chy.
            if(enctype!=null)
                enctype="_"+enctype;
            else enctype="";
            file = new java.io.File(url
                    + "license_" + date + enctype
                    + ".chy");
            if (!file.exists()){
                file.createNewFile();
            }
            // Opening the stream truncates any earlier file with the same name.
            os = new java.io.FileOutputStream(url
                    + "license_" + date + enctype
                    + ".chy");
            // getBytes uses the platform default charset for the written bytes.
            os.write(getPrintXml(license).getBytes());
        } catch (java.security.NoSuchAlgorithmException ex) {
            System.out.println("非法摘要算法...");
        } catch (java.io.IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (os != null)
                    os.close();
            } catch (Exception ex1) {
            }
        }
    }

}
