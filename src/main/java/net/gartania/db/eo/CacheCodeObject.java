/*
 * Pairs a list of code entries with a newLoad flag; the flag starts true, so an object never
 * explicitly marked stays flagged as freshly loaded.
 */
package net.gartania.db.eo;

import java.util.ArrayList;

/**
 * 缓存中的编码表数据:每项为String[]{编码,名称}
 */
public class CacheCodeObject {
	private ArrayList codeObject;
	/**
	 * 是否为本次新装载的数据(取自缓存时为false)
	 */
	private boolean newLoad = true;

	public ArrayList getCodeObject() { return codeObject; }
	public void setCodeObject(ArrayList codeObject) { this.codeObject = codeObject; }
	public boolean isNewLoad() { return newLoad; }
	public void setNewLoad(boolean newLoad) { this.newLoad = newLoad; }
}
