/*
 * execute saves the submitted form through Tools.saveFormData and returns
 * TemplateEngine.ACTION_SAVED. Around the save it sets the "javascript" request attribute that a
 * page can run. main prints one string URL-encoded in two charsets and then as its raw bytes.
 */
package net.belsanor;

import java.net.URLEncoder;

import net.gartania.engine.TemplateEngine;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;

public class TestSubmitForm implements I_TemplateAction {

	/**
	 * Constructor for TestSubmitForm.
	 */
	public TestSubmitForm() {
		super();
	}

	public int execute(TemplateContext context) throws Exception {
		submitFormData(context);
		// Returns ACTION_SAVED, not the 1 the other actions return: the form is saved here.
		return TemplateEngine.ACTION_SAVED;
	}
	/**
	 * Because the method is static synchronized, form saves from all instances run one at a time.
	 */
	private static synchronized void submitFormData(TemplateContext context) throws Exception{
		context.getRequest().setAttribute("javascript","前端的javascrit代码");//后续自动添加的脚本
		Tools.saveFormData(context);
		// Setting the attribute again after the save puts this value back if saveFormData replaced
		// it.
		context.getRequest().setAttribute("javascript","前端的javascrit代码");//后续自动添加的脚本
	}

	public String getErrorMessage() {
		return null;
	}
	public static void main(String[] args)throws Exception{
		String s="中国";
		System.out.println("gb2312: "+URLEncoder.encode(s,"gb2312"));
		System.out.println("utf: "+URLEncoder.encode(s,"utf8"));
		// getBytes uses the platform default charset, so this output depends on the machine.
		byte[] t=s.getBytes();
		for (int i=0;i<t.length;i++){
			// The & 0xFF maps negative bytes to 0–255; there is no zero padding, so 0x0A prints as
			// "A".
			System.out.print("%"+Integer.toHexString((t[i]&0xFF)).toUpperCase());
		}
	}
}
