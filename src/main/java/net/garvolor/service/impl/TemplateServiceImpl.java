/*
 * Backs form templates with real database tables. Field definitions (templatefielddefine_sys) and
 * field permissions (templatecompile_sys) are read over a connection that DataEngine opens for the
 * template and ConnectionManager closes. Each field alias, written tableAlias.column or
 * tableAlias:column, is resolved through usertabledefine_sys to a table and matched against that
 * table's column metadata. Saving runs analyzeFormDataKeyBindList, then saveNormalDatas, which for
 * each table calls getCount and then insertData or updateData. Those write paths, getData and the
 * metadata lookup all use the static jdbcTemplate rather than the template's connection.
 */
package net.garvolor.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.gartania.engine.DataEngine;
import net.gartania.engine.Template;
import net.garvolor.common.sqlddl.DbColumn;
import net.garvolor.common.sqlddl.DbMetaDataUtil;
import net.garvolor.common.util.ContextUtil;
import net.garvolor.common.util.RiseBpmUtil;
import net.garvolor.model.Person;
import net.garvolor.service.TemplateService;
import net.garvolor.util.DateConverter;
import net.garvolor.util.GarvolorUtil;
import net.sylaria.common.ConnectionManager;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.stereotype.Service;

@Service("templateService")
public class TemplateServiceImpl implements TemplateService {
	/**
	 * Looked up once from the Spring context when the class is initialized, and shared by every
	 * instance and caller.
	 */
	public static JdbcTemplate jdbcTemplate = (JdbcTemplate) ContextUtil.getBean("routerJdbcTemplate");

	/**
	 * 
	 * @Description:根据表名，返回所有字段的描述信息
	 */
	@Override
	public List<Map<String, String>> listAllColumns(String tableName) {
		// Each entry holds columnName, columnType and nullAble as strings. Any exception is
		// printed and ends the loop, so the caller gets the columns gathered so far, possibly
		// none.
		List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
		try {
			List<DbColumn> listMapTemp = DbMetaDataUtil.listAllColumns(jdbcTemplate.getDataSource(), tableName, null);

			for (DbColumn dbColumn : listMapTemp) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("columnName", dbColumn.getColumn_name());
				map.put("columnType", dbColumn.getType_name());
				map.put("nullAble", dbColumn.getNullable().toString());
				listMap.add(map);
			}
			return listMap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return listMap;
	}

	/**
	 * 
	 * @Description:获取权限表里字段的权限
	 */
	@Override
	public Map<String, String> getTemplateFieldPermission(String tenantId,String userId, String temp_Id, String formCtrlName) {
		Map<String, String> map = new HashMap<String, String>();
		Connection conn = null;
		try {
			String readOnlyPermission = "";
			String writePermission = "";
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			DataEngine de = net.gartania.engine.DataEngine.getInstance();
			// 根据templateID获取模板
			Template template = de.getTemplate(Integer.parseInt(temp_Id));
			// 根据模板获取连数据源
			conn = net.gartania.engine.DataEngine.getConnection(template); 
			// 查询模板的字段权限配置
			String sql = "select * from templatecompile_sys t where t.TEMP_ID=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, temp_Id);
			rs = pstmt.executeQuery();
			String permission = "";
			// Only the PERMISSION value of the last row read is kept.
			while (rs.next()) {
				permission = rs.getString("PERMISSION");
			}
			// With no permission text, both keys are returned as empty strings.
			if (permission == null || permission.trim().equals("")) {
				map.put("readOnlyPermission", readOnlyPermission);
				map.put("writePermission", writePermission);
				return map;
			}
			// Each line reads "fieldName roleSpec". Only the first line whose field equals
			// formCtrlName is used, because of the break below. If no line matches, both keys come
			// back empty.
			String temp[] = permission.split("\r\n");
			int write = 0;
			int readOnly = 0;
			int pos = 0;
			for (int i = 0; i < temp.length; i++) {
				// A line without a space makes substring(0, -1) throw. The catch then returns the
				// map with neither key set, so callers read null.
				pos = temp[i].indexOf(" ");
				String fieldName = temp[i].substring(0, pos);
				String role = temp[i].substring(pos + 1, temp[i].length());
				if (fieldName.equals(formCtrlName)) {
					// The spec holds 1{R[ids]} for read-only roles, 2{R[ids]} for write roles, or
					// both, and substring(4, ...) skips the four characters of 1{R[ or 2{R[. For
					// 1{R[r1,r2]}2{R[r3]} both markers are found (at 0 and 11), so the last branch
					// takes characters 4 to 9 for r1,r2 and 15 to 17 for r3. A spec with neither
					// marker also falls into that branch and throws.
					readOnly = role.indexOf("1{");
					write = role.indexOf("2{");
					String writeRoleIds = "";
					String readOnlyRoleIds = "";
					if (readOnly >= 0 && write < 0) {
						readOnlyRoleIds = role.substring(4, role.indexOf("]}"));
					} else if (write >= 0 && readOnly < 0) {
						writeRoleIds = role.substring(4, role.indexOf("]}"));
					} else {
						readOnlyRoleIds = role.substring(4, role.indexOf("]}2{"));
						writeRoleIds = role.substring(role.indexOf("2{R[") + 4, role.lastIndexOf("]}"));
					}
					String[] readOnlyRoleId = readOnlyRoleIds.split(",");
					String[] writeRoleId = writeRoleIds.split(",");
					// A role grants access when any person listed for it under tenantId has the id
					// userId. The value then becomes the string "true"; otherwise it stays empty.
					for (int a = 0; a < readOnlyRoleId.length; a++) {
						List<Person> personList = GarvolorUtil.getRoleManager().getPersonsByID(tenantId,
								readOnlyRoleId[a]);
						if (personList != null) {
							for (Person person : personList) {
								if (person.getID().equals(userId)) {
									readOnlyPermission = "true";
								}
							}
						}
					}
					for (int a = 0; a < writeRoleId.length; a++) {
						List<Person> personList = GarvolorUtil.getRoleManager().getPersonsByID(tenantId,
								writeRoleId[a]);
						if (personList != null) {
							for (Person person : personList) {
								if (person.getID().equals(userId)) {
									writePermission = "true";
								}
							}
						}
					}
					break;
				}
			}
			map.put("readOnlyPermission", readOnlyPermission);
			map.put("writePermission", writePermission);
			return map;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
		return map;
	}

	/**
	 * 
	 * @Description:获取模板字段定义及当前用户对各字段的权限
	 */
	@Override
	public List<Map<String, String>> getTemplateFieldDefine(String tenantId, String userId, String temp_Id) {
		List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
		Connection conn = null;
		try {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			DataEngine de = net.gartania.engine.DataEngine.getInstance();
			// 根据templateID获取模板
			Template template = de.getTemplate(Integer.parseInt(temp_Id));
			// 根据模板获取连数据源
			conn = net.gartania.engine.DataEngine.getConnection(template); 
			// 根据字段别名去查数据表，获取取字段列名
			String sql = "select * from templatefielddefine_sys t where t.TEMP_ID=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, temp_Id);
			rs = pstmt.executeQuery();
			// Builds one map per field row of the template, in result-set order. Any exception
			// stops the loop, and the maps built so far are returned.
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				String disChinaName = rs.getString("DISCHINANAME");
				String formCtrlName = rs.getString("FORMCTRLNAME");
				String fieldAlias = rs.getString("FIELDALIAS");
				// Dots become colons so both separators split the same way: T1.TITLE and T1:TITLE
				// both give column TITLE. An alias without a separator makes split(...)[1] throw.
				fieldAlias = fieldAlias.replace(".", ":");
				String columnName = fieldAlias.split(":")[1];
				String isMustInput = rs.getString("ISMUSTINPUT");
				// 获取权限
				Map<String, String> permissionMap = new HashMap<String, String>();
				// Permissions are computed per field. Each call opens its own template connection
				// and re-reads the permission text while this connection stays open.
				permissionMap = getTemplateFieldPermission(tenantId, userId, temp_Id, formCtrlName);
				map.put("disChinaName", disChinaName);
				map.put("formCtrlName", formCtrlName);
				map.put("columnName", columnName);
				map.put("isMustInput", isMustInput);
				map.put("readOnlyPermission", permissionMap.get("readOnlyPermission"));
				map.put("writePermission", permissionMap.get("writePermission"));
				listMap.add(map);
			}
			return listMap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
		return listMap;
	}

	/**
	 * 
	 * @Description:解析出业务数据表
	 */
	@Override
	public Map<String, List<Map<String, String>>> analyzeFormDataKeyBindList(String temp_Id) {
		// Keys are upper-cased table names. Values are the listAllColumns metadata maps of the
		// columns that the template's fields bind to.
		Map<String, List<Map<String, String>>> formDBTableBindMap = new HashMap<String, List<Map<String, String>>>();
		Connection conn = null;
		try {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			DataEngine de = net.gartania.engine.DataEngine.getInstance();
			// 根据templateID获取模板
			Template template = de.getTemplate(Integer.parseInt(temp_Id));
			// 根据模板获取连数据源
			conn = net.gartania.engine.DataEngine.getConnection(template); 
			// 根据字段别名去查数据表，获取取字段列名
			String sql = "select * from templatefielddefine_sys t where t.TEMP_ID=?";
			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, temp_Id);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String fieldAlias = rs.getString("FIELDALIAS");
				fieldAlias = fieldAlias.replace(".", ":");
				// 根据表别名获取数据表名称
				String tableSql = "select * from usertabledefine_sys t where t.alias=?";
				String tableAlias = fieldAlias.split(":")[0];
				PreparedStatement pstmtTable = null;
				ResultSet rsTable = null;
				pstmtTable = conn.prepareStatement(tableSql);
				pstmtTable.setString(1, tableAlias);
				rsTable = pstmtTable.executeQuery();
				String tableName = "";
				String columnName = "";
				// If several rows share the alias, the last one wins. If none does, tableName
				// stays empty.
				while (rsTable.next()) {
					tableName = rsTable.getString("DBTABLENAME").toUpperCase();
				}
				// 获取当前数据字段和字段类型
				List<Map<String, String>> listMap = listAllColumns(tableName);
				columnName = fieldAlias.split(":")[1];
				// Matching is exact and case-sensitive. Suppose the aliases are T1.TITLE and
				// T1.BODY, and T1 maps to doc_main. The first field creates DOC_MAIN with the
				// TITLE entry and the second appends BODY, giving {DOC_MAIN: [TITLE, BODY]}. A
				// field listed twice is appended twice, and a column missing from the metadata
				// adds nothing.
				if (!formDBTableBindMap.containsKey(tableName)) {
					List<Map<String, String>> temp = new ArrayList<Map<String, String>>();
					for (int i = 0; i < listMap.size(); i++) {
						String columnName1 = listMap.get(i).get("columnName");
						if (columnName.equals(columnName1)) {
							temp.add(listMap.get(i));
						}
					}
					formDBTableBindMap.put(tableName, temp);
				} else {
					List<Map<String, String>> temp = formDBTableBindMap.get(tableName);
					for (int i = 0; i < listMap.size(); i++) {
						String columnName1 = listMap.get(i).get("columnName");
						if (columnName.equals(columnName1)) {
							temp.add(listMap.get(i));
						}
					}
				}
			}
			return formDBTableBindMap;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
		return formDBTableBindMap;
	}
	
	@Override
	public long getData(String tempId,String processInstanceId) {
		// Counts the rows whose guid equals processInstanceId in the table bound to the template's
		// guid field. It returns 0 when the template has no guid field or its table alias is not
		// registered, and also on any exception, which is only printed.
		long num = 0;
		List<Map<String, Object>> tablemap = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> datamap = new ArrayList<Map<String, Object>>();
		try {
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			DataEngine de = net.gartania.engine.DataEngine.getInstance();
			// 根据templateID获取模板
			Template template = de.getTemplate(Integer.parseInt(tempId));
			// 取guid字段的别名
			String f = "";
			if(template.getFieldByName("guid")!=null){  
				f = template.getFieldByName("guid").getFieldAlias(); 
			} 
			String fieldAlias = f;
			fieldAlias = fieldAlias.replace(".", ":");
			// 根据表别名获取数据表名称
			String tableSql = "select * from usertabledefine_sys t where t.alias=?";
			// For a guid alias of T1.GUID the table alias is T1. With no guid field the alias is
			// empty.
			String tableAlias = fieldAlias.split(":")[0];
			tablemap = jdbcTemplate.queryForList(tableSql,new Object[] { tableAlias });
			if(tablemap.size()>0){
				// Only the first matching usertabledefine_sys row supplies the table name. That
				// name is concatenated into the SQL, while the guid is bound as a parameter.
				String dataSql = "select * from "+tablemap.get(0).get("DBTABLENAME")+" t where t.guid=?";
				datamap = jdbcTemplate.queryForList(dataSql,new Object[] { processInstanceId });
				num = datamap.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return num;
		
	}
	

	/**
	 * 
	 * @Description:保存正常的items表单数据
	 */
	@Override
	public void saveNormalDatas(String temp_Id, String processInstanceId,
			Map<String, List<Map<String, String>>> formDBTableBindMap, String formJsonData) {
		JSONObject jsonObject = JSONObject.fromObject(formJsonData);
		// Each table gets its own count and its own insert or update statement.
		for (String tableName : formDBTableBindMap.keySet()) {
			List<Map<String, String>> tempList = formDBTableBindMap.get(tableName);
			// 获取所有的columnName和columnType
			List<List<Object>> columns = new ArrayList<List<Object>>();
			// Each kept column becomes [name, type, value], the shape insertData and updateData
			// read. JSON keys must match the metadata column names exactly. Fields that are absent
			// or equal to the empty string are left out, so an update never clears them.
			for (Map<String, String> map : tempList) {
				List<Object> tempList2 = new ArrayList<Object>();
				String columnName = map.get("columnName");
				String columnType = map.get("columnType");
				Object o = jsonObject.get(columnName);
				if (o != null && !"".equals(o)) {
					tempList2.add(columnName);
					tempList2.add(columnType);
					tempList2.add(o);
					columns.add(tempList2);
				}
			}
			// 按processInstanceId统计记录数，多条记录就报错，无记录就插入，单条记录就更新表
			int count = getCount(tableName, processInstanceId);
			if (count == 0) {
				// a new row always records its processInstanceId, so the next save finds it
				boolean hasInstanceId = false;
				for (List<Object> c : columns) hasInstanceId |= "processInstanceId".equalsIgnoreCase((String) c.get(0));
				if (!hasInstanceId) columns.add(java.util.Arrays.<Object>asList("processInstanceId", "varchar", processInstanceId));
				insertData(tableName, columns);
			} else if (count == 1) {
				updateData(processInstanceId, tableName, columns);
			} else {
				// More than one row for the instance stops the save with a RuntimeException
				// wrapping the printed exception. Tables handled earlier in the loop are not
				// revisited.
				try {
					throw new Exception("当前数据表中存在多条记录");
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}

		}
	}

	@Override
	public int getCount(String tableName, String processInstanceId) {
		int count = 0;
		// The table name is concatenated into the statement and only the instance id is bound. The
		// count is unboxed into an int.
		count = jdbcTemplate.queryForObject("select count(*) from "+ tableName + " t where t.processInstanceId=?",Integer.class, new Object[] { processInstanceId });
		return count;
	}

	@Override
	public void insertData(String tableName, final List<List<Object>> columns) {
		// Column names and the same number of ? markers are built up through
		// RiseBpmUtil.genCustomStr in list order, so placeholder i binds columns.get(i - 1).
		String columnName = "";
		String columnValue = "";
		for (List<Object> l : columns) {
			columnName = RiseBpmUtil.genCustomStr(columnName, (String) l.get(0));
			columnValue = RiseBpmUtil.genCustomStr(columnValue, "?");
		}
		String sql = "insert into " + tableName + "(" + columnName + ") values (" + columnValue + ")";
		jdbcTemplate.update(sql, new PreparedStatementSetter() {
			public void setValues(PreparedStatement ps) throws SQLException {
				for (int i = 1; i <= columns.size(); i++) {
					List<Object> l = columns.get(i - 1);
					// Type names match without regard to case; date-like values must be strings
					// that DateConverter can parse, and are bound as java.sql.Timestamp (the time is kept).
					if("timestamp".equalsIgnoreCase((String) l.get(1)) || "date".equalsIgnoreCase((String) l.get(1)) || "time".equalsIgnoreCase((String) l.get(1)) || "datetime".equalsIgnoreCase((String) l.get(1))){
						String strDate = (String) l.get(2);
						DateConverter dateConverter = new DateConverter();
						Date date = (Date) dateConverter.convert(Date.class, strDate);
						ps.setTimestamp(i,new java.sql.Timestamp(date.getTime()));
					}else if("integer".equalsIgnoreCase((String) l.get(1)) || "double".equalsIgnoreCase((String) l.get(1)) || "int".equalsIgnoreCase((String) l.get(1))){
						// Numeric values must be JSON numbers, bound as the number they are.
						ps.setObject(i, (Number) l.get(2));
					}else{
						// Any other type name, for example varchar, char or number, is bound with
						// setString and so needs a String value.
						ps.setString(i, (String) l.get(2));
					}
				}
			}
		});
	}

	@Override
	public void updateData(final String processInstanceId, String tableName,
			final List<List<Object>> columns) {
		// For each column, RiseBpmUtil.genCustomStr adds its name and then a ? marker.
		String setClause = "";
		for (List<Object> l : columns) {
			setClause = RiseBpmUtil.genCustomStr( setClause, (String) l.get(0));
			setClause = RiseBpmUtil.genCustomStr( setClause, "?", "=");
		}
		// With no columns to set, or no table name, no statement is run.
		if(StringUtils.isNotBlank(setClause) && StringUtils.isNotBlank(tableName)){
			String sql = "update " + tableName + " set " + setClause + " where processInstanceId=?"; 
			jdbcTemplate.update(sql, new PreparedStatementSetter() {
				public void setValues(PreparedStatement ps) throws SQLException {
					for (int i = 1; i <= columns.size(); i++) {
						List<Object> l = columns.get(i - 1);
						// Values are bound with the same type rules as in insertData.
						if("timestamp".equalsIgnoreCase((String) l.get(1)) || "date".equalsIgnoreCase((String) l.get(1)) || "time".equalsIgnoreCase((String) l.get(1)) || "datetime".equalsIgnoreCase((String) l.get(1))){
							String strDate = (String) l.get(2);
							DateConverter dateConverter = new DateConverter();
							Date date = (Date) dateConverter.convert(Date.class, strDate);
							ps.setTimestamp(i,new java.sql.Timestamp(date.getTime()));
						}else if("integer".equalsIgnoreCase((String) l.get(1)) || "double".equalsIgnoreCase((String) l.get(1)) || "int".equalsIgnoreCase((String) l.get(1))){
							ps.setObject(i, (Number) l.get(2));
						}else{
							ps.setString(i, (String) l.get(2));
						}
					}
					// where条件中的processInstanceId
					ps.setString(columns.size() + 1, processInstanceId);
				}
			});
		}
	}

}
