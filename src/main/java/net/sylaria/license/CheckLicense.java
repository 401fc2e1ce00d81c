/*
 * Validates an installed license file. readLicense parses the XML into a License. checkLicense,
 * checkPassword, getEnctype and getUserLimit each then run the same chain in the same order:
 * signature, expiration, host IP. They stop at the first failure, which selects a message from the
 * LanguageInfo.LICENSE row given by LanguageInfo.getIndex(), from column 0 for an unreadable file
 * to column 3 for a host mismatch. The two check methods return that message, or null on success;
 * the two getters throw it inside LicenseExcpetion. The signature is rebuilt with
 * GenerateSignature and Licenses.base64Encoder, so it must stay in step with Licenses.main.
 */
package net.sylaria.license;

import javax.servlet.http.HttpServletRequest;

import net.sylaria.common.LanguageInfo;
import net.sylaria.common.exception.LicenseExcpetion;
import net.sylaria.util.MD5;

/**
 *  验证软件使用序列号
 *
 */
public final class CheckLicense implements java.io.Serializable{
    private static final long serialVersionUID = 1L;

    /***
     * 获取当前序列号,如果为返回null;有问题,返回错误信息
     * @return
     */
    public static String checkLicense(HttpServletRequest request) {
        // The file always sits at WEB-INF/license.chy. If the servlet context cannot map it to a
        // real path, readLicense fails on the null name and the column 0 message comes back.
        String fileName = request.getSession().getServletContext()
        .getRealPath("/WEB-INF/license.chy");
        return checkLicense(fileName);
    }
    
    /**
     * The order matters, because each check assumes the ones before it passed. Null is returned
     * only when all four pass.
     */
    public static String checkLicense(String licenseName) {
        License license = readLicense(licenseName);
        int lgIndex = LanguageInfo.getIndex();
        if (license == null)
            return LanguageInfo.LICENSE[lgIndex][0];
        if (!checkSignature(license))
            return LanguageInfo.LICENSE[lgIndex][1];
        if (!checkExpiration(license))
            return LanguageInfo.LICENSE[lgIndex][2];
        if (!checkIp(license))
            return LanguageInfo.LICENSE[lgIndex][3];
        return null;
    }

    /**
     * Runs the same four checks, then MD5-hashes password + "_" + id and compares the result with
     * the stored password. A license without a password element has a null stored value, so it
     * never matches. The comparison is case-sensitive, and Licenses.main stores the digest
     * lower-cased.
     */
    public static String checkPassword(String licenseFile, String password) {
        License license = readLicense(licenseFile);
        int lgIndex = LanguageInfo.getIndex();
        if (license == null)
            return LanguageInfo.LICENSE[lgIndex][0];
        if (!checkSignature(license))
            return LanguageInfo.LICENSE[lgIndex][1];
        if (!checkExpiration(license))
            return LanguageInfo.LICENSE[lgIndex][2];
        if (!checkIp(license))
            return LanguageInfo.LICENSE[lgIndex][3];
        String _password = new MD5().getMD5ofStr(password + "_"
                + license.getId());
        if (!_password.equals(license.getPassword()))
            return LanguageInfo.LICENSE[lgIndex][3];
        return null;
    }
    
    /**
     * Maps the enctype text exactly: "md5" gives 1, "mixed" gives 2, and anything else, including
     * a missing element, gives 0.
     */
    public static int getEnctype(String licenseFile) throws LicenseExcpetion{
        License license = readLicense(licenseFile);
        int lgIndex = LanguageInfo.getIndex();
        if (license == null)
            throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][0]);
        if (!checkSignature(license))
            throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][1]);
        if (!checkExpiration(license))
            throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][2]);
        if(!checkIp(license))
            throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][3]);
        if("md5".equals(license.getEnctype()))
            return 1;
        if("mixed".equals(license.getEnctype()))
            return 2;
        return 0;
    }
    
    /**
     * Returns -1 when the file has no userLimit element. Non-numeric text escapes as an unchecked
     * NumberFormatException rather than a LicenseExcpetion.
     */
    public static int getUserLimit(String licenseFile) throws LicenseExcpetion {
        License license = readLicense(licenseFile);
        int lgIndex = LanguageInfo.getIndex();
        if (license == null)
            throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][0]);
        if (!checkSignature(license))
            throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][1]);
        if (!checkExpiration(license))
            throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][2]);
        if(!checkIp(license))
            throw new LicenseExcpetion(LanguageInfo.LICENSE[lgIndex][3]);
        String limits = license.getUserLimit();
        return limits==null?-1:Integer.parseInt(limits);
    }
    

    /***
     * 从license.chy文件里读入序列号
     * @param fileName
     * @return 已实例化的 License类 / NULL
     */
    public static License readLicense(String fileName) {
        java.io.InputStream in = null;
        // The instance exists before parsing, so any element the file lacks leaves its field null.
        License license = new License();
        try {
            in = new java.io.FileInputStream(fileName);
            org.xml.sax.InputSource xmlInp = new org.xml.sax.InputSource(in);
            javax.xml.parsers.DocumentBuilderFactory docBuilderFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // 禁止DOCTYPE,防止外部实体注入
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            javax.xml.parsers.DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
            // Any open, read or parse error, including a doctype rejected by the feature above,
            // lands in the catch block and yields null.
            org.w3c.dom.Document doc = parser.parse(xmlInp);
            org.w3c.dom.Element root = doc.getDocumentElement();
            // Merges adjacent text nodes, so item(0) below holds an element's whole text rather
            // than just its first fragment.
            root.normalize();
            org.w3c.dom.NodeList allNodes = root.getChildNodes();
            org.w3c.dom.Node tempNode = null;
            // Only direct children of the root are read, with case-sensitive names. Unknown or
            // empty elements are skipped, and a repeated element overwrites the earlier value.
            // Only the first child's value is taken.
            for (int x = 0; x < allNodes.getLength(); x++) {
                tempNode = allNodes.item(x);
                if (tempNode.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                    if (tempNode.getNodeName().equals("id")
                            && tempNode.getChildNodes().getLength() > 0)
                        license.setId(tempNode.getChildNodes().item(0)
                                .getNodeValue());
                    else if (tempNode.getNodeName().equals("ip")
                            && tempNode.getChildNodes().getLength() > 0)
                        license.setIp(tempNode.getChildNodes().item(0)
                                .getNodeValue());
                    else if (tempNode.getNodeName().equals("expiration")
                            && tempNode.getChildNodes().getLength() > 0) {
                        license.setExpiration(tempNode.getChildNodes().item(0)
                                .getNodeValue());
                    } else if (tempNode.getNodeName().equals("auditor")
                            && tempNode.getChildNodes().getLength() > 0) {
                        license.setAuditor(tempNode.getChildNodes().item(0)
                                .getNodeValue());
                    } else if (tempNode.getNodeName().equals("password")
                            && tempNode.getChildNodes().getLength() > 0) {
                        license.setPassword(tempNode.getChildNodes().item(0)
                                .getNodeValue());
                    } else if (tempNode.getNodeName().equals("enctype")
                            && tempNode.getChildNodes().getLength() > 0) {
                        license.setEnctype(tempNode.getChildNodes().item(0)
                                .getNodeValue());
                    } else if (tempNode.getNodeName().equals("userLimit")
                            && tempNode.getChildNodes().getLength() > 0) {
                        license.setUserLimit(tempNode.getChildNodes().item(0)
                                .getNodeValue());
                    } else if (tempNode.getNodeName().equals("certificate")
                            && tempNode.getChildNodes().getLength() > 0) {
                        // The certificate element holds the number that later picks the
                        // 20-character slice in GenerateSignature.getCertificate.
                        license
                                .setRandomNumber(tempNode.getChildNodes().item(0)
                                        .getNodeValue());
                    } else if (tempNode.getNodeName().equals("signature")
                            && tempNode.getChildNodes().getLength() > 0) {
                        license.setSignature(tempNode.getChildNodes().item(0)
                                .getNodeValue());
                    }
                }
            }
            return license;
        } catch (Exception ex) {
            // 序列号文件不存在或无法解析
            return null;
        } finally {
            // Errors from close are ignored so they cannot replace the returned result.
            try {
                if (in != null)
                    in.close();
            } catch (Exception ex1) {
            }
        }
    }

    /***
     * 验证序列号签名是否有效
     * @param license
     * @return
     */
    private static boolean checkSignature(License license) {
        try {
            // The concatenation order must match Licenses.main exactly. Missing id, ip or
            // expiration join as "null", while the optional fields join as "". A missing or
            // non-numeric certificate throws NumberFormatException, and 0 throws
            // ArithmeticException in getCertificate; both make the check return false.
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
                            + GenerateSignature.getCertificate(Integer
                                    .parseInt(license.getRandomNumber())));
            // The 40-character hex digest encodes to 56 base64 characters, under the 76-character
            // line width, so no separator is inserted. Whitespace around the stored signature text
            // would therefore fail the exact match.
            signature = Licenses.base64Encoder(signature);
            return signature.equals(license.getSignature());
        } catch (Exception ex) {
            return false;
        }
    }
    /***
     * 检查序列号是否过期
     * @param license
     * @return
     */
    private static boolean checkExpiration(License license) {
        try {
            // "unlimit" skips the date check. A missing expiration throws NullPointerException
            // here, which counts as expired.
            if(license.getExpiration().equals("unlimit"))
                return true;
            // With the default lenient parsing, the appended 24:00:00 rolls over to midnight at
            // the start of the following day in the local time zone. A license therefore stays
            // valid through the whole expiration date.
            java.text.DateFormat df = new java.text.SimpleDateFormat(
                    "yyy-MM-dd hh:mm:ss");
            java.util.Date d1 = df.parse(license.getExpiration()
                    + " 24:00:00");
            java.util.Date d2 = new java.util.Date();
            if (d1.equals(d2) || d1.after(d2))
                return true;
            else
                return false;
        } catch (Exception ex) {
            return false;
        }
    }
    
    private static boolean checkIp(License license) {
        try {
            // "any" accepts every host. A missing ip falls into the catch block and fails.
            if(license.getIp().equals("any"))
                return true;
            // Only the single address the local host name resolves to is compared, as an exact
            // string, so the license must use the same textual form.
            String ip = java.net.InetAddress.getLocalHost()
            .getHostAddress();
            if(!ip.equals(license.getIp())){
                return false;
            }
            
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    public static void main(String[] args) throws Exception {
        // An empty path makes FileInputStream fail, so this prints the column 0 message for the
        // current language.
        System.out.println(checkLicense(""));
    }
}
