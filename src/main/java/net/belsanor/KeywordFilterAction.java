/*
 * Checks submitted text against a keyword list shared by every instance, and rejects the
 * submission by throwing if any keyword appears. execute first scans the string fields and
 * non-empty text fields of every table in the context. It then reads the "txt_"-prefixed request
 * parameter of each web edit component, taking it from the upload's request when one is present.
 * Each value goes through dealwithKeyword, which appends every keyword it contains to one buffer.
 * Keywords are added with addKeyword and removed with clear, and all access to the list is
 * synchronized on the class.
 */
package net.belsanor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.upload.FileUpLoad;

public class KeywordFilterAction implements I_TemplateAction{
	/**
	 * Each keyword is both key and value, so adding the same keyword twice keeps one entry.
	 */
	private static HashMap keywords=new HashMap();
	public int execute(TemplateContext context) throws Exception {
		TableObject[] tables=context.getTables();
		HttpServletRequest request=context.getRequest();
		FileUpLoad upload=context.getFileUpload();
		StringBuffer buf=new StringBuffer();
		if (tables!=null){
			for (int i=0;i<tables.length;i++){
				for (int j=0;j<tables[i].length();j++){
					TableField field=tables[i].get(j);
					// && binds tighter than ||, so string fields are always scanned and text
					// fields only when they are not empty.
					if (field.getFieldType()==TableField.TYPE_STRING||
							field.getFieldType()==TableField.TYPE_TEXT&&!field.isEmptyValue()){
						dealwithKeyword(field.getFieldValue(),buf);
					}
				}
			}
		}
		Template template=context.getTemplate();
		Enumeration enums=template.getComponentIds();
		while(enums!=null&&enums.hasMoreElements()){
			ComponentData c=template.getComponent((String)enums.nextElement());
			// Components are matched by their fully qualified class name, so a subclass is not
			// scanned.
			if (c.getClassName().equals("net.gartania.engine.control.WebEditComponent")){
				String name=c.getHtmlElement();
				String fieldValue=null;
				if (upload!=null){
					fieldValue=upload.getRequest().getParameter("txt_"+name);
				}else{
					fieldValue=request.getParameter("txt_"+name);
				}
				if (fieldValue!=null&&!fieldValue.trim().equals(""))
					dealwithKeyword(fieldValue,buf);
			}
		}
		// Example: with keywords "ab" and "cd" and a field "xabcdx", buf holds " ab cd". A keyword
		// found in two fields is listed twice, and the order follows HashMap iteration.
		if (buf.length()>0){
			throw new Exception("输入内容中包含关键字["+buf.toString()+"]");
		}
		return 1;
	}

	private static synchronized String dealwithKeyword(String value,StringBuffer buf)throws Exception{
		Set keyset=keywords.keySet();
		Iterator keys=keyset.iterator();
		while(keys.hasNext()){
			String key=(String)keys.next();//关键字索引
			String keyword=(String)keywords.get(key);//关键字
			// This is a case-sensitive substring test, not a whole-word test.
			if (value.indexOf(keyword)!=-1){
				buf.append(" "+keyword);
			}
		}
		return value;
	}
	public String getErrorMessage() {
		return null;
	}
	public static synchronized void addKeyword(String keyword){
		keywords.put(keyword,keyword);
	}
	public static synchronized void clear(){
		Set keyset=keywords.keySet();
		// The keys are copied to an array first, so removing them does not disturb a live key-set
		// iterator.
		Object[] keys=keyset.toArray();
		if (keys==null)
			return;
		for (int i=0;i<keys.length;i++){
			keywords.remove(keys[i]);
		}
	}
	

}
