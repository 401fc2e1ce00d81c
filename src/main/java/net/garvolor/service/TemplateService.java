/*
 * Declares the form-template operations: reading field definitions and per-user field permissions,
 * mapping form fields to database tables and columns, and saving form JSON into those tables.
 * getCount chooses between insertData and updateData by the number of rows matching a
 * processInstanceId.
 */
package net.garvolor.service;

import java.util.List;
import java.util.Map;

public interface TemplateService {
	public List<Map<String, String>> listAllColumns(String tableName);

	public Map<String, String> getTemplateFieldPermission(String tenantId, String userId,String temp_Id, String formCtrlName);

	public List<Map<String, String>> getTemplateFieldDefine(String tenantId,String userId, String temp_Id);

	public Map<String, List<Map<String, String>>> analyzeFormDataKeyBindList(String temp_Id);

	public void saveNormalDatas(String temp_Id, String processInstanceId,Map<String, List<Map<String, String>>> formDBTableBindMap,
			String formJsonData);

	public int getCount(String tableName, String processInstanceId);

	public void insertData(String tableName, List<List<Object>> columns);

	public void updateData(String processInstanceId, String tableName,List<List<Object>> columns);
	
	public long getData(String tempId,String processInstanceId);
}
