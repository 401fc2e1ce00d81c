/*
 * Reads an XML action map into a table of Action objects keyed by name, and looks them up for
 * requests. init parses every action element, creates the class named by its class attribute,
 * copies the login, resource, right-bit, transaction and logon-screen settings onto it and stores
 * it under its lower-cased name. getAction lower-cases the requested name the same way before the
 * lookup. The field is reassigned only at the end of parsing, so lookups made meanwhile see the
 * old table.
 */
package net.sylaria.core;

import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 用户操作管理对象，表示一个用户操作对象。每一个Action对象表示包含一个对客户操作（http请求的处理）请求处理。
 * 例如：1、用户请求确认过程。
 *       2、生成流程任务过程。
 *
 * 不在这里处理与页面显示有关内容
 *
 */
public class ActionManager implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Maps lower-cased action names to configured Action instances; init swaps in a fresh map
	 * rather than editing this one.
	 */
	HashMap actionMap = new HashMap();		//- Action 集合
	public final static String DEFAULT_LOGIN_PAGE = "Default.view";
	/**
	 * 重新登录显示页面，action未配置logonScreen时使用
	 */
	public final static String DEFAULT_RELOGIN_PAGE = "ReLogin.view";


	/**
	 * 根据actionmap.xml配置文件，创建操作对象集合
	 * @param fileName String
	 */
	public void init(String fileName){
	  // The one-argument form is the first load, so actions marked notLoadOnStart are skipped.
	  this.init(fileName, false);
	}
	/**
	 * 根据配置文件，初始化操作对象管理器对象，创建一个操作对象集合
	 *
	 * @param fileName String
	 * @param reload boolean 
	 * 默认false是指初次加载，此时不载入设置了notLoadOnStart的action；重新加载时一并载入。
	 */
	public void init(String fileName, boolean reload) {
		// A new map is filled and replaces the old one only once the whole file is read, so every
		// call starts from an empty set and a file that fails to load keeps the actions loaded before.
		HashMap actionMap = new HashMap();
		Document doc = null;
		String name = null;
		String tempStr = null;
		try {
			URL url = new URL(fileName);
				InputSource xmlInp = new InputSource(url.openStream());
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				// External general and parameter entities are switched off, so the parser does not
				// fetch outside content named by the map file.
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
				doc = parser.parse(xmlInp);
				Element root = doc.getDocumentElement();
				root.normalize();
				// getElementsByTagName searches all descendants, so action elements nested at any
				// depth are read, in document order.
				NodeList nl = root.getElementsByTagName("action");
				for (int i = 0; i < nl.getLength(); i++) {                             //处理每一个action配置元素创建配置对象
				  Node n = nl.item(i);
				  if (n.getNodeType() == Node.ELEMENT_NODE)	{					//判断是否是元素节点
						Action ac = null;                                  //配置对象
						boolean requireLogon = false;                          //每个action必需的属性
						int rightBit = 0;                                      //每个action必需的属性
						String resId = "*";                                    //每个action必需的属性

						boolean transaction = false;                           //可选属性
						// 配置项，action中设置是否采用事物方式执行
						Element el = (Element) n;
						//action配置必需属性
						name = el.getAttribute("name").toLowerCase(); //请求名
						// 设置了notLoadOnStart的action只在重新加载时载入
						boolean notLoadOnStart = Boolean.valueOf(el.getAttribute("notLoadOnStart"));

						// An absent or non-'true' notLoadOnStart parses as false, so such actions
						// load every time; flagged ones load only when reload is true, as
						// MainServlet requests after a lookup miss.
						if(!notLoadOnStart || reload){        			//允许在本次加载
                          // When two elements share a name, the first one in document order is
                          // kept and later ones are ignored.
                          if(!actionMap.containsKey(name)){        			//如果不存在
							try {                                        		//如果类不存在抛出异常
								// A class that cannot be found, instantiated or cast to Action
								// skips just this element; the rest of the file still loads.
								ac = (Action) Class.forName(el.getAttribute("class")).newInstance();		//创建配置对象
							}
							catch (Exception ex) {
								ex.printStackTrace();                  //配置错误使用stdout显示异常信息
								continue;
							}
							try {
								requireLogon = Boolean.valueOf(el.getAttribute("requireLogon")).booleanValue(); //检测是否用户登陆
							}
							catch (Exception ex) {
										  requireLogon = false;
							}
							//每个action必需的属性
							if ( (tempStr = el.getAttribute("resId")) != null ) {
										  resId = tempStr;
							}
							try {
									 // Integer.valueOf throws on a missing or non-numeric
									 // rightBit, such as '' or 'x', and the catch falls back to 0;
									 // '12' gives 12.
									 rightBit = Integer.valueOf(el.getAttribute("rightBit")).intValue();    //权限标志位
							}
							catch (Exception ex) {
								   rightBit = 0;
							}
							try {
									transaction = Boolean.valueOf(el.getAttribute("transaction")).booleanValue();  //是否采用事务机制执行action。
							}
							catch (Exception ex) {
								   transaction = false;
							}
							String logonScreen = el.getAttribute("logonScreen");

							// An empty or blank logonScreen, such as '  ', falls back to
							// ReLogin.view.
							if(logonScreen == null || logonScreen.trim().equals("") ) {
							   logonScreen = DEFAULT_RELOGIN_PAGE;
							}
							ac.setName(name);
							ac.setRequireLogon(requireLogon);
							ac.setResId(resId);
							ac.setRightBit(rightBit);
							ac.setTransaction(transaction);
							ac.setLogonScreen(logonScreen);
							actionMap.put(name,ac);
						}
					}
				}
			}
			this.actionMap = actionMap;
		}
		catch (Exception ex){
			// Callers get no exception or return value to detect that a load failed.
			ex.printStackTrace();
		}
	}

	/**
	 * 提供http请求代码，返回对应的action对象
	 *
	 * @param actionName String
	 * @return Action
	 */
	public Action getAction(String actionName){
	   // A null name skips lower-casing; HashMap accepts a null key, and nothing is ever stored
	   // under one, so the result is null.
	   if(actionName != null) {
		  actionName = actionName.toLowerCase();
	   }
	   // Returns null for unknown names; MainServlet uses that to trigger a reload.
	   Action ac = (Action)actionMap.get(actionName);
	   return ac;
	}

    public static void main(String[] args) {
	   // Loads a fixed local map file and prints one lookup, as a manual check outside a servlet
	   // container.
	   ActionManager am = new ActionManager();
	   am.init("file:///E:/map160/Project002/web/WEB-INF/actionmap.xml");
	   System.out.println("listaction=" + am.getAction("logon.action"));
	}
}
