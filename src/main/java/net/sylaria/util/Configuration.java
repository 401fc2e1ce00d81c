/*
 * Holds the application's runtime settings (database connection, server type, language, encodings,
 * date format, application sub-directory and similar), filled by reading an XML document whose
 * root attributes and child elements overwrite the field defaults. A shared instance is built when
 * the class loads: its constructor calls init, which finds configuration.xml through
 * getConfigurationFile and passes it to readConfiguration. refresh re-runs init on that instance,
 * and load merges another stream into it. getConfigFromFile builds a separate instance from a file
 * path instead. Parse errors inside readConfiguration are printed, not thrown, so whatever fields
 * were already set keep their values.
 */
package net.sylaria.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sylaria.common.I_DbConstant;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Configuration implements I_DbConstant, Cloneable
{
	/**
	 * Bit flags that getDataBaseConnType tests with a bitwise AND, so a configured value such as 5
	 * (1 | 4) still counts as the pool flag.
	 */
	public final static int CONNECTION_TYPE_DB_POOL = 1;
	public final static int CONNECTION_TYPE_COMMON = 2;
	public final static int CONNECTION_TYPE_EXTERNAL = 4;
	/**
	   * 默认的子目录
	   */
	  public static final String DEFAULT_SUB_DIR="engine";
	  public static final String DATE_TIME_FORMAT = "yyyy/MM/dd";

	 private String configName=null;
	 private String saveExt=null;//文件保存后缀名
	 private int connection_type= CONNECTION_TYPE_COMMON;
	 private String db_Type = "mysql";
	 private String db_Driver = "org.gjt.mm.mysql.Driver";
	 private String db_Url = "jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=GBK";
	 private String db_User = "root";
	 private String db_Password = "DB_PASSWORD";
	 private String jndi = DEFAULT_JNDI;
	 private String webServer="tomcat";//服务器类型，默认为tomcat
	 private String language="zh_cn";//服务器语言，默认为简体中文
	 private String codePath=null;
	 private boolean debug=false;
  //存放应用程序目录，缺省为engine
  private String appUrl=DEFAULT_SUB_DIR;
   //缺省的时间表示格式
  private String dateFormat=DATE_TIME_FORMAT;
  /**
   * Static fields initialize in text order, so this must stay above conf; otherwise the instance
   * built for conf would copy a null into jndi.
   */
  private static String DEFAULT_JNDI= "jdbc/syadmin";

   private String rootOrganizeName="组织列表";
   //权限类:
   private String permissionClass = null;
  //读取文件内容的上限长度
  private int contentLength=0;
  //数据库版本
  private float dbVersion=0f;
  private boolean isDataBind=false;
private boolean mobile=false;

  /**
   * Created eagerly when the class loads, so configuration.xml is read on first use of any static
   * member.
   */
  private static Configuration conf = new Configuration();
  /**
   * Locks on the shared instance while it re-reads the file, so two refreshes cannot interleave.
   * Readers that do not lock may still see a half-updated object.
   */
  public static void refresh() {
    synchronized (conf)
    {
      conf.init();
    }
  }

  /**
   * Accepts a plain path or a "file:/" URL string. For "file:/etc/app.xml" with '/' separators,
   * cutting at 5 keeps "/etc/app.xml". On Windows, cutting at 6 turns "file:/C:/app.xml" into
   * "C:/app.xml". A missing file throws from FileInputStream to the caller.
   */
  private Configuration(String fileName) throws Exception {
    int pos;
    FileInputStream cFile = null;
    if (fileName.startsWith("file:/")) {
      pos = 5;
      if (File.separatorChar == '\\'){
        pos = 6;
      }
      fileName = fileName.substring(pos);
    }
    cFile = new FileInputStream(fileName);
    readConfiguration(cFile);
  }

  /**
   * Private, so the shared instance and getConfigFromFile are the only ways to obtain one.
   */
  private Configuration() {
    init();
  }

  private void init(){
    try {
      // Only contentLength is reset before a re-read. A refresh whose file lacks ContentLength
      // therefore goes back to 0, while every other field keeps its previous value.
      contentLength=0;
      readConfiguration(getConfigurationFile(this,"configuration.xml"));
    }
    catch (Exception ex) {
      // A missing or unreadable file is only reported, and the defaults stay in effect.
      System.out.println("Error：未能找到配置文件configuration.xml");
    }
    // Runs after the read, so it follows the Debug element just parsed.
    if (isDebug()){
      System.out.println("Log: 虚拟机的最大内存为"+Runtime.getRuntime().maxMemory()+"字节");
    }
  }


  public static Configuration getConfigFromFile(String file) throws Exception{
    return new Configuration(file);
  }

  /**
   * Overwrites only the settings present in the stream, so it can merge several sources into one
   * instance. Any exception from parsing or conversion is printed and stops the read, and fields
   * set before the failure keep their new values.
   */
  private void readConfiguration(InputStream stream)
  {
    try {
      InputSource xmlInp = new InputSource(stream);
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.
          newInstance();
      //不解析外部实体
      try {
        // Turns off external entity resolution for this parse. A factory that rejects these
        // features throws ParserConfigurationException, which is swallowed so parsing still
        // proceeds.
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (ParserConfigurationException pce) {
        //解析器不支持这些特性时按原方式解析
      }
      DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
      Document doc = parser.parse(xmlInp);
      Element root = doc.getDocumentElement();
      root.normalize();
      NodeList allNodes = root.getChildNodes();
      NodeList dbNodes = null;
      Node tempNode = null;
      configName=root.getAttribute("name");
      saveExt=root.getAttribute("saveExt");
      String _mobile=root.getAttribute("mobile");
      // Only the exact lowercase string "true" turns mobile mode on.
      mobile="true".equals(_mobile);
      String _saveEncoding=root.getAttribute("saveEncoding");
      String _contentEncoding=root.getAttribute("contentEncoding");


      // Encodings are replaced only by a non-empty attribute, so an absent attribute keeps "GBK"
      // or the value from an earlier read.
      if (_saveEncoding!=null&&!"".equals(_saveEncoding)){
        saveEncoding=_saveEncoding;
      }
      if (_contentEncoding!=null&&!"".equals(_contentEncoding)){
        // A leading '#' marks the content encoding as dynamic. For example, "#UTF-8" stores
        // "UTF-8" and sets dynamicEncoding to true.
        if (_contentEncoding.charAt(0)=='#') {
          _contentEncoding=_contentEncoding.substring(1);
          dynamicEncoding=true;
        }
        contentEncoding=_contentEncoding;
      }

      if (configName==null) configName="";
      if (saveExt==null) saveExt="";
      // Scans only direct children of the root. Each setting is read from the element's first
      // child node, and elements with other names are ignored.
      for (int x = 0; x < allNodes.getLength(); x++) {
        tempNode = allNodes.item(x);
        if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
          if (tempNode.getNodeName().equals("Debug")&&tempNode.getChildNodes().getLength()>0) {
            try{
              // Boolean.valueOf yields true only for "true" in any letter case; any other text
              // gives false.
              debug = Boolean.valueOf(tempNode.getChildNodes().item(0).getNodeValue()).booleanValue();
            }catch(Exception e){
              throw e;
            }
          }
          else if (tempNode.getNodeName().equals("OrganizeName")&&tempNode.getChildNodes().getLength()>0) {
            rootOrganizeName = tempNode.getChildNodes().item(0).getNodeValue();
          }
          else if (tempNode.getNodeName().equals("CodePath")&&tempNode.getChildNodes().getLength()>0) {
            codePath=tempNode.getChildNodes().item(0).getNodeValue();
          }
          else if (tempNode.getNodeName().equals("WebServer")&&tempNode.getChildNodes().getLength()>0) {
            // Lowercased so getDataBaseConnType can compare against "tomcat" and "weblogic"
            // exactly.
            webServer=tempNode.getChildNodes().item(0).getNodeValue().toLowerCase();
          }
           else if (tempNode.getNodeName().equals("Language")&&tempNode.getChildNodes().getLength()>0) {
            String _l= tempNode.getChildNodes().item(0).getNodeValue();
            if (_l!=null&&!"".equals(_l)) language=_l;
          }
          else if (tempNode.getNodeName().equals("ContentLength")&&tempNode.getChildNodes().getLength()>0) {
            String ll= tempNode.getChildNodes().item(0).getNodeValue();
            // A value that StringTools.isInteger rejects is skipped, leaving contentLength at 0
            // after the reset in init.
            if (StringTools.isInteger(ll)) contentLength = Integer.parseInt(ll);
          }
          else if (tempNode.getNodeName().equals("DateFormat")&&
                   tempNode.getChildNodes().getLength()>0){
            //缺省的时间表示格式
            String strDateFormat = tempNode.getChildNodes().item(0).getNodeValue();
            if (!StringTools.isBlankStr(strDateFormat)){
              try{
                // Building the SimpleDateFormat and formatting the current time is a trial run. An
                // invalid pattern throws here, so dateFormat is replaced only by a pattern that
                // works.
                DateFormat df = new SimpleDateFormat(strDateFormat);
                Calendar cal=Calendar.getInstance();
                Date myDate=cal.getTime();
                df.format(myDate);
                dateFormat = strDateFormat;
              }
              catch(Exception ex){
                ex.printStackTrace();
              }
            }
          }else if (tempNode.getNodeName().equals("RoleClass")){
            String strRoleClass = null;
            if (tempNode.getChildNodes().getLength()>0) {
              strRoleClass = tempNode.getChildNodes().item(0).getNodeValue();
            }
            // An empty or blank RoleClass stores "" rather than leaving the earlier value in
            // place.
            if (!StringTools.isBlankStr(strRoleClass)){
              permissionClass = strRoleClass;
            } else {
              permissionClass = "";
            }
          } else if (tempNode.getNodeName().equals("AppSubDir")) {
            // An empty element or an http:// value yields null. A blank value or "/" falls back to "engine", and
            // backslashes become slashes, so "web\app" becomes "web/app".
            appUrl = tempNode.getChildNodes().getLength()>0? tempNode.getChildNodes().
                item(0).getNodeValue():null;
            if (appUrl != null){
              appUrl = appUrl.trim();
              if (appUrl.equals("") || appUrl.equals("/")){
                appUrl = DEFAULT_SUB_DIR;
              }
              if (appUrl.toLowerCase().startsWith("http://")){
                appUrl = null;
              } else {
                appUrl = appUrl.replaceAll("\\\\","/");
              }
            }
          }else if (tempNode.getNodeName().equals("DataBase")) {
            // The inner loop reuses tempNode. This is harmless because the outer loop reassigns it
            // from allNodes on its next pass.
            dbNodes = tempNode.getChildNodes();
            for (int y = 0; y < dbNodes.getLength(); y++) {
              tempNode = dbNodes.item(y);
              if (tempNode.getNodeType() == Node.ELEMENT_NODE) {
                if (tempNode.getNodeName().equals("DataBase-Type")&&tempNode.getChildNodes().getLength()>0) {
                    db_Type = tempNode.getChildNodes().item(0).getNodeValue().toLowerCase();

                    // The version attribute is optional. A value that StringTools.isNumeric
                    // rejects leaves dbVersion unchanged, e.g. 0 by default.
                    String version=((Element)tempNode).getAttribute("version");
                    if (StringTools.isNumeric(version)){
                      dbVersion=Float.parseFloat(version);
                    }

                }
                else if (tempNode.getNodeName().equals("Connection-Type")&&tempNode.getChildNodes().getLength()>0) {
                  // Non-numeric text throws NumberFormatException, which the outer catch handles,
                  // so the elements after it are not read.
                  connection_type = Integer.parseInt(tempNode.getChildNodes().
                      item(0).getNodeValue(), 10);
                }
                else if (tempNode.getNodeName().equals("DataBase-Driver")&&tempNode.getChildNodes().getLength()>0) {
                  db_Driver = tempNode.getChildNodes().item(0).getNodeValue();
                }
                else if (tempNode.getNodeName().equals("DataBase-Url")&&tempNode.getChildNodes().getLength()>0) {
                  db_Url = tempNode.getChildNodes().item(0).getNodeValue();
                }
                else if (tempNode.getNodeName().equals("Jndi")&&tempNode.getChildNodes().getLength()>0) {
                  jndi = tempNode.getChildNodes().item(0).getNodeValue();
                }
                else if (tempNode.getNodeName().equals("DataBase-User")&&tempNode.getChildNodes().getLength()>0) {
                  db_User = tempNode.getChildNodes().item(0).getNodeValue();
                }
                else if (tempNode.getNodeName().equals("DataBase-Password")) {
                  // Unlike the other database elements, an empty password element is accepted and
                  // stores "".
                  if (tempNode.getChildNodes().item(0) != null) {
                    db_Password = tempNode.getChildNodes().item(0).getNodeValue();
                  }
                  else {
                    db_Password = "";
                  }
                }
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      return ;
    }
  }

  /**
   * Returns a connection type only when the pool bit is set. It maps to COMMON under tomcat and
   * DB_POOL under weblogic. For example, connection_type 5 with webServer "tomcat" gives 2. An
   * even connection_type, or any other server name, gives 0.
   */
  public int getDataBaseConnType(){
    if ((connection_type&CONNECTION_TYPE_DB_POOL)==CONNECTION_TYPE_DB_POOL) {
      if (webServer.equals("tomcat"))
        return CONNECTION_TYPE_COMMON;
      else if (webServer.equals("weblogic"))
        return CONNECTION_TYPE_DB_POOL;
    }
    return 0;
  }


  /**
   * Returns the same object every time. Its fields change in place when refresh or load runs.
   */
  public static Configuration getInstance() {
    return conf;
  }

  /**
   * Merges into this instance rather than replacing it, and leaves the stream for the caller to
   * close.
   */
  public void load(InputStream stream) {
    readConfiguration(stream);
  }

  public String getJndi(){
		return jndi;
	}

  public int getConnectionType() {
    return connection_type;
  }

  public String getDb_Type() {
    return db_Type;
  }

  public String getDb_Driver() {
    return db_Driver;
  }

  public String getDB_Url() {
    return db_Url;
  }

  public String getDb_User() {
    return db_User;
  }

  public String getDb_Password() {
    return db_Password;
  }


  public String getRootOrganizeName() {
    return rootOrganizeName;
  }

  public String getCodePath() {
    return codePath;
  }

  public String getWebServer(){
    return webServer;
  }

  public boolean isDebug(){
    return debug;
  }

  public String getAppUrl() {
    return appUrl;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public String getPermissionClass() {
    return permissionClass;
  }

  public float getDbVersion() {
		return dbVersion;
	}

  /**
   * Shallow copy. The fields are strings and primitives, so the copy does not change when refresh
   * later alters this instance. The catch cannot run because the class implements Cloneable.
   */
  @Override
  public Object clone() {
    try {
      return super.clone();
    }
    catch (CloneNotSupportedException e) {
      return null;
    }
  }


  /**
   * Resolves the application root as a URL-style string ending in '/'. The first attempt uses the
   * class loader's "/" resource and keeps everything up to "/classes". For example,
   * "file:/app/WEB-INF/classes/" becomes "file:/app/WEB-INF/".
   */
  public static String getRootPath(Object obj) throws Exception{
    String rootClassPath=null;
    try{
    // Any exception here, including a null resource, is ignored and the user.dir fallback below is
    // used.
    rootClassPath=obj.getClass().getClassLoader().getResource("/").toString();
    int pos=-1;
    if ((pos=rootClassPath.indexOf("/classes"))!=-1) rootClassPath=rootClassPath.substring(0,pos+1);
    else rootClassPath=null;
    }catch(Exception e){}
    if (rootClassPath==null) {
      rootClassPath=System.getProperty("user.dir").replaceAll("\\\\","/");
      if (File.separator.equals("\\")) rootClassPath="file:///"+rootClassPath;
    }
    if (rootClassPath.length()>0&&!rootClassPath.endsWith("/")){
      rootClassPath+="/";
    }
    // Turns encoded spaces back into real spaces, e.g. "My%20App" becomes "My App".
    rootClassPath=rootClassPath.replaceAll("%20"," ");
    return rootClassPath;
  }

  //缺省情况下去找应用程序根目录下的对应配置文件
  public static InputStream getConfigurationFile(Object obj,
                                                 String fileName) throws
      Exception {
    // Repeats getRootPath's lookup, then appends fileName and opens it as a URL. The caller owns
    // the returned stream, and a missing file throws from openStream.
    String rootClassPath = null;
    try{
      rootClassPath = obj.getClass().getClassLoader().getResource("/").toString();
      int pos = -1;
      if ( (pos = rootClassPath.indexOf("/classes")) != -1) {
        rootClassPath = rootClassPath.substring(0, pos + 1);
      }
      else {
        rootClassPath = null;
      }
    }
    catch (Exception ex1) {

    }
    //当取不到类路径时，只能通过user.dir来获得
    if (rootClassPath == null) {
      rootClassPath = System.getProperty("user.dir").replaceAll("\\\\", "/");
      rootClassPath = (File.separator.equals("\\") ? "file:///" : "file://") + rootClassPath;
    }
    if (rootClassPath.length() > 0 && !rootClassPath.endsWith("/")) {
      rootClassPath += "/";
    }
    rootClassPath = rootClassPath.replaceAll("%20", " ");

    rootClassPath += fileName;
    URL url = new URL(rootClassPath);
    return url.openStream();
  }

  public String getLanguage() {
		return language;
	}

  private String saveEncoding="GBK";
  public String getSaveEncoding() {
		return saveEncoding;
	}


  /**
	 * 当前客户端返回内容的编码
	 */
   private String contentEncoding="GBK";
	public String getContentEncoding() {
		return contentEncoding;
	}


	/**
	 * Set only when the contentEncoding attribute starts with '#'.
	 */
	private boolean dynamicEncoding = false;
  public boolean isDynamicEncoding() {
    return dynamicEncoding;
  }

  /**
   * Prints two settings from the shared instance, which forces configuration.xml to load.
   */
  public static void main(String[] args) {
    System.out.println( getInstance().getRootOrganizeName());
    System.out.println( getInstance().getDB_Url());
  }

  public boolean isDataBind() {
    return isDataBind;
  }

  /**
   * 是否为手机模式
   */
  public boolean isMobile(){
    return mobile;
  }

  /**
   * 配置的名称
   */
  public String getConfigName(){
    return configName;
  }

  /**
   * 获取文件保存的后缀
   */
  public String getSaveExt(){
    return saveExt;
  }

  /**
   * 0 means no ContentLength was configured or the value was not an integer.
   */
  public int getContentLimitLength(){
    return contentLength;
  }

}
