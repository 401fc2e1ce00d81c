/*
 * Holds one shared set of named string parameters, read from parameters.xml while the class loads.
 * Each direct child element of the XML root becomes an entry: its lowercased element name maps to
 * its first child's text. getParameter looks names up case-insensitively. refresh rebuilds the
 * maps from the file, and load adds entries from another stream. getConfigFromFile builds a
 * separate instance from a file path.
 */
package net.sylaria.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GlobalParameter implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * This is built during class initialisation; if the file cannot be read the error is only
	 * printed, and the instance keeps empty maps.
	 */
	private static GlobalParameter conf=new GlobalParameter();
	private HashMap parameters=null;
	private ArrayList parameterNames=null;
	public static void refresh(){
		// Locks the same object that getParameter synchronizes on, so lookups wait until the
		// reload finishes.
		synchronized(conf){
			conf.init();
		}
	}
	private GlobalParameter(String fileName)throws Exception{
		FileInputStream cFile = new FileInputStream(fileName);//连接文件
		if (parameters==null)
			parameters=new HashMap();
		readConfiguration(cFile);
	}

	private GlobalParameter(){
		init();
	}
	private void init(){
		try{
			// Fresh maps mean a refresh drops every earlier entry, including entries added through
			// load.
			parameters =new HashMap();
			parameterNames=new ArrayList();
			readConfiguration(getConfigurationFile(this,"parameters.xml"));
		}catch(Exception ex){
			System.out.println("Error：未能找到配置文件parameters.xml");
			ex.printStackTrace();
		}
	}
	public synchronized String getParameter(String name){
		if (name==null||name.trim().equals(""))
			return null;
		// Keys are stored lowercased, so an element <DbName> is found by "dbname" or "DBNAME";
		// getParameterNames keeps the original case.
		return (String)parameters.get(name.toLowerCase());
	}
	public static GlobalParameter getConfigFromFile(String file) throws Exception{
		return new GlobalParameter(file);
	}

	/********************************
	 *xml  配置文件读取
	 ********************************/
	private void readConfiguration(InputStream stream){
		try{
			InputSource xmlInp=new InputSource(stream);
		    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		    // external entities and DTDs are not resolved
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities",false);
		    docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
		    docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
		    DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
		 
		    Document doc = parser.parse(xmlInp);
		    Element root = doc.getDocumentElement();
		    root.normalize();
		    NodeList allNodes=root.getChildNodes();
		 
		    Node tempNode=null;
		    // Only direct children of the root are read. A repeated name overwrites the map value
		    // but is added to the names list again.
		    for (int x=0;x<allNodes.getLength();x++){
		    	tempNode=allNodes.item(x);
		    	if (tempNode.getNodeType()==Node.ELEMENT_NODE){
			    	String name=tempNode.getNodeName();
			    	Node firstChild=tempNode.getChildNodes().item(0);
			    	// If the first child is an element, as in <a><b>x</b></a>, its node value is
			    	// null and the entry becomes "".
			    	String value=firstChild==null?null:firstChild.getNodeValue();
			    	if (value==null)
			    		value="";
			    	if (parameterNames==null)
			    		parameterNames=new ArrayList();
			    	parameterNames.add(name);
			    	parameters.put(name.toLowerCase(),value);
		    	}
		    }
		}catch(Exception ex){
			// Parse errors are only printed, and entries read before the failure stay in place.
			ex.printStackTrace();
		}
	}
	public ArrayList getParameterNames(){
		// Returns the live list, so callers see later loads and can change it.
		return parameterNames;
	}
	public static GlobalParameter getInstance(){
		return conf;
	}
	public void load(InputStream stream){
		// Adds to the current maps without clearing them and without the lock that refresh takes.
		readConfiguration(stream);
	}
	/***********
	 * 获取配置文件
	 * ********/
	public static InputStream getConfigurationFile(Object obj,String fileName)throws Exception{
		String rootClassPath=null;
		try{
			// If getResource returns null, toString throws and the catch falls back to the working
			// directory.
			rootClassPath=obj.getClass().getClassLoader().getResource("/").toString();
			int pos=-1;
			if ((pos=rootClassPath.indexOf("/classes"))!=-1){
				// Example: "file:/x/classes/" becomes "file:/x/", so the file is looked up beside
				// the classes directory.
				rootClassPath=rootClassPath.substring(0,pos+1);
			}
			else{
				// Without "/classes" the working directory is used, as when the lookup fails.
				rootClassPath="file:///"+System.getProperty("user.dir").replaceAll("\\\\","/");
			}
		}catch(Exception ex){
			rootClassPath="file:///"+System.getProperty("user.dir").replaceAll("\\\\","/");
		}
		if (rootClassPath.length()>0&&!rootClassPath.endsWith("/"))
			rootClassPath+="/";
		rootClassPath+=fileName;//真实路径
			
		URL url=new URL(rootClassPath);
		// The caller owns the returned stream and must close it.
		return url.openStream();
	}
	
}
