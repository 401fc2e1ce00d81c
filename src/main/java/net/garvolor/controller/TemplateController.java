/*
 * Serves template-related JSON endpoints under /template for callers that identify themselves
 * through the auth-tenantId and auth-userId headers. Each handler first stores the tenant id and
 * the resolved Person in ThreadLocalHolder. It then delegates to TemplateService or queries the
 * table definitions, and writes the JSON itself through MyUtil.renderJson instead of returning a
 * value. Exceptions are printed and swallowed, and only saveFormData still writes a response after
 * a failure.
 */
package net.garvolor.controller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.DataEngine;
import net.gartania.engine.Template;
import net.garvolor.common.util.ContextUtil;
import net.garvolor.common.util.MyUtil;
import net.garvolor.model.Person;
import net.garvolor.service.TemplateService;
import net.garvolor.tenant.pojo.ThreadLocalHolder;
import net.garvolor.util.GarvolorUtil;
import net.sylaria.common.ConnectionManager;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/template")
public class TemplateController {
	
	// 使用系统公共jdbcTemplate
	public static JdbcTemplate jdbcTemplate =(JdbcTemplate) ContextUtil.getBean("routerJdbcTemplate");

    @Autowired
	private TemplateService templateService;
	
    
    @ResponseBody
	@RequestMapping(value =  "/getTemplateByTempId")
    public void getTemplateByTempId(@RequestHeader(value = "auth-tenantId") String tenantId,@RequestHeader(value = "auth-userId") String userId,
    		@RequestParam String temp_Id,HttpServletRequest request,HttpServletResponse response){
    	Connection conn = null;
    	try {
    	// Set first so the caller's tenant and person are already in ThreadLocalHolder on this
    	// thread when the engine and service calls below run.
    	ThreadLocalHolder.setTenantId(tenantId);
        Person person = GarvolorUtil.getPersonManager().getPerson(tenantId, userId);
        ThreadLocalHolder.setPerson(person);
    	List<Map<String,String>> listMap = new ArrayList<Map<String,String>>(); 
    	List<Map<String, Object>> tablemap = new ArrayList<Map<String, Object>>();
    	PreparedStatement pstmt=null;
		ResultSet rs = null;
		DataEngine de = DataEngine.getInstance();
        // A temp_Id that is not an integer throws NumberFormatException, which the catch only
        // prints, leaving the response without a body.
        Template template = de.getTemplate(Integer.parseInt(temp_Id));
		conn = DataEngine.getConnection(template);
		String fieldAlias = "";
		String tablename = "";
		String aliases = "";
		if(template.getFieldByName("guid")!=null){
			fieldAlias = template.getFieldByName("guid").getFieldAlias();
		}
		// The table alias is the part of the guid field's alias before the first dot or colon,
		// e.g. tab1.guid becomes tab1; without a guid field the alias stays empty and split yields
		// one empty element, so index 0 still exists.
		fieldAlias = fieldAlias.replace(".", ":");
		String[] fieldAliases = fieldAlias.split(":");
		aliases = fieldAliases[0];
	
		String tablesql="select * from usertabledefine_sys t where t.alias=?";
		pstmt = conn.prepareStatement(tablesql);
		pstmt.setString(1, aliases);
		rs = pstmt.executeQuery();
    	// If several definitions match the alias, the last row's DBTABLENAME, upper-cased, is
    	// kept.
    	while(rs.next()){			
    		tablename = rs.getString("DBTABLENAME").toUpperCase();
    		System.out.println("------------------------模板绑定的表："+tablename+"----------------------------");
    	}
    	// The same query runs again through the shared jdbcTemplate; when it finds a row, that
    	// first row's DBTABLENAME replaces the value read on the template connection.
    	tablemap=jdbcTemplate.queryForList(tablesql, new Object[] { aliases });
    	if(tablemap.size()>0){
    		tablename = ((String) tablemap.get(0).get("DBTABLENAME")).toUpperCase();
    	}
    	listMap = templateService.listAllColumns(tablename);
    	 // An empty column list writes nothing, so the caller gets an empty body rather than an
    	 // empty array.
    	 if(listMap.size()>0){
    		String jsonStr = JSONArray.fromObject(listMap).toString();
    		JSONArray json = JSONArray.fromObject(jsonStr);
    		MyUtil.renderJson(response, json.toString());
    	}
    	} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closed in finally so the template connection is released both on success and after
			// any exception.
			ConnectionManager.close(conn);
		}
    	return;
    }
    /**
     * 获取绑定模板或数据表的字段定义
     */
	@ResponseBody
	@RequestMapping(value =  "/getTemplateFieldDefine")
    public void getTemplateFieldDefine(@RequestHeader(value = "auth-tenantId") String tenantId,@RequestHeader(value = "auth-userId") String userId,
    		@RequestParam String temp_Id,HttpServletRequest request,HttpServletResponse response){
    	try {
    		ThreadLocalHolder.setTenantId(tenantId);
            Person person = GarvolorUtil.getPersonManager().getPerson(tenantId, userId);
            ThreadLocalHolder.setPerson(person);
    		List<Map<String,String>> listMap = new ArrayList<Map<String,String>>(); 
    		listMap = templateService.getTemplateFieldDefine(tenantId,userId,temp_Id);
    		 // Output is written only when at least one field definition comes back; otherwise the
    		 // body stays empty.
    		 if(listMap.size()>0){
    	    		String jsonStr = JSONArray.fromObject(listMap).toString();
    	    		JSONArray json = JSONArray.fromObject(jsonStr);
    	    		MyUtil.renderJson(response, json.toString());
    	    	}
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * 判断流程实例是否已有模板数据
     */
	@ResponseBody
	@RequestMapping(value =  "/getData")
    public void getData(@RequestHeader(value = "auth-tenantId") String tenantId,@RequestHeader(value = "auth-userId") String userId,
    		@RequestParam String temp_Id,@RequestParam String processInstanceId,HttpServletRequest request,HttpServletResponse response){
    	try {
    	ThreadLocalHolder.setTenantId(tenantId);
        Person person = GarvolorUtil.getPersonManager().getPerson(tenantId, userId);
        ThreadLocalHolder.setPerson(person);
        // action_Type is 1 when the service reports a count above zero for this template and
        // process instance, otherwise 0, e.g. 3 gives 1 and 0 gives 0.
        long num = templateService.getData(temp_Id,processInstanceId);
        JSONObject json = new JSONObject();
    	if(num>0){
    		json.put("action_Type", "1");
		}else{
			json.put("action_Type", "0");
		}
        
		MyUtil.renderJson(response, json.toString());
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    /**
     * 保存表单数据
     */
	@ResponseBody
	@RequestMapping(value =  "/saveFormData")
    public void saveFormData(@RequestHeader(value = "auth-tenantId") String tenantId,@RequestHeader(value = "auth-userId") String userId,
    		@RequestParam String temp_Id,@RequestParam String processInstanceId,@RequestParam String formJsonData,HttpServletRequest request,HttpServletResponse response) {   	
    	JSONObject json = new JSONObject();
		try {
			ThreadLocalHolder.setTenantId(tenantId);
	        Person person = GarvolorUtil.getPersonManager().getPerson(tenantId, userId);
	        ThreadLocalHolder.setPerson(person);
			// The bind map built for temp_Id is handed to saveNormalDatas together with the raw
			// form JSON, so this analysis has to run first.
			Map<String, List<Map<String, String>>> formDBTableBindMap = templateService.analyzeFormDataKeyBindList(temp_Id);
			templateService.saveNormalDatas(temp_Id, processInstanceId, formDBTableBindMap, formJsonData);
			json.put("success", true);
		} catch (Exception e) {
			json.put("success", false);
			json.put("msg", "保存失败！");
			e.printStackTrace();
		}
		// Rendered outside the try, so the caller always gets either success true, or success
		// false with a message after any exception.
		MyUtil.renderJson(response, json.toString());
	}
}
