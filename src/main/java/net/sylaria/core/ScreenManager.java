/*
 * Loads screen identifiers and their page paths from an XML file at a URL and answers lookups that
 * ignore case.
 */
package net.sylaria.core;

import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 界面标识到页面路径的映射,由screenmap.xml配置:&lt;screen name="Default.view" path="/Default.jsp"/&gt;
 */
public class ScreenManager {
	private HashMap screenMap = new HashMap();

	/**
	 * @param fileName screenmap.xml的URL
	 */
	public void init(String fileName) {
		// The new mapping is filled separately and swapped in only after the whole file parses, so
		// a failed reload keeps the previous mapping.
		HashMap map = new HashMap();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities are turned off, so parsing the file never fetches other resources.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			NodeList nl = factory.newDocumentBuilder().parse(new URL(fileName).openStream())
					.getDocumentElement().getElementsByTagName("screen");
			for (int i = 0; i < nl.getLength(); i++) {
				Element el = (Element) nl.item(i);
				// Names are lowercased; when two screens share a name apart from case, the later
				// one wins.
				map.put(el.getAttribute("name").toLowerCase(), el.getAttribute("path"));
			}
			screenMap = map;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * @return 界面的页面路径(不分大小写),没有配置时返回null
	 */
	public String getScreen(String screenId) {
		return screenId == null ? null : (String) screenMap.get(screenId.toLowerCase());
	}
}
