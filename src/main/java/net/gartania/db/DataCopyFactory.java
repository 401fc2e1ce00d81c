/*
 * Builds INSERT ... SELECT statements that copy a template's record into the same tables.
 * getDataCopyObject writes one statement with getCopySql for each editable table whose alias is
 * not filtered, then setComponentSql adds one for each list component of the template. All of them
 * go into DataCopyObject.executeSql in that order. Each statement leaves the text {T} as the first
 * selected value and {O} in the where clause, marking the new record key and the source record
 * key.
 */
package net.gartania.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.io.ComponentParser;

/**
 * 复制对象的数据 Copy功能用于快速生成新的数据。所有的复制功能以源记录Id为主
 * 情景源: 1.主记录：复制出来的新的主记录与复制出来的从纪录使用新的主记录Id.<br>
 * 2.子从记录：复制出来的从记录使用新的父Id<br>
 * 源于：1.保留组件标签，同时保留组件模板标签配置。连接指向原真实数据库表<br>
 * 2.tableName表名称使用原有的数据库表
 *
 */
public class DataCopyFactory implements Serializable { 
	
	private static final long serialVersionUID = 1L;
	private DataCopyFactory(){}
	
	/**
	 * 形成复制对象的相关
	 * @param filterTableAlias 将从中拾除的数组
	 * @return
	 */
	public static DataCopyObject getDataCopyObject(int temp_Id,String[] filterTableAlias)throws Exception{
		DataCopyFactory df=new DataCopyFactory();
		ArrayList sqlList=new ArrayList();
		TableObject[] tables=ObjectCache.getInstance(null,null).getTableObject(temp_Id,ObjectCache.TABLE_EDITABLE);
		// Any table left after the filter that has no system field stops the whole build with an
		// exception.
		if (tables==null) throw new Exception("指定的模板没有定义可编辑字段");
		for(int i=0;i<tables.length;i++){
			if (df.isInFilter(tables[i].getAlias(),filterTableAlias)) continue;
			if (tables[i].sysLength()==0) throw new Exception("表["+tables[i].getBusinessName()+"]的没有定义系统字段");
			sqlList.add(df.getCopySql(tables[i]));
		}
		df.setComponentSql(temp_Id,sqlList);
		DataCopyObject object=new DataCopyObject();
		object.executeSql=sqlList;
		return object;
	}
	
	/**
	 * 获取复制数据Sql
	 * @param table
	 * @return
	 * @throws Exception
	 */
	private String getCopySql(TableObject table)throws Exception{
		StringBuffer sqlStr=new StringBuffer();
		Enumeration tableEnum=table.getAllFields();
		TableField theField=null;
		
		//Key:fieldName,Value:符号位
		Hashtable sysFields=new Hashtable();
		StringBuffer insertParameter=new StringBuffer(); //Insert参数值
		StringBuffer whereBuf=new StringBuffer(); //where limit部分
		
		//构造insert部分
		sqlStr.append("insert into ").append(table.getTableName()).append("(");
		for(int i=0;i<table.sysLength();i++){
			theField=table.getSysField(i);
			// Fields with status 0 are skipped; a name repeated among the other system fields
			// throws.
			if (theField.getStatus()==0) continue; //删除字段忽略不计
			if (sysFields.containsKey(theField.getFieldName())) throw new Exception("系统定义错误，定义重复的编辑字段");
			sysFields.put(theField.getFieldName()," ");
			boolean first=sysFields.size()==1; //第一个未删除的系统字段
			if (!first){sqlStr.append(",");insertParameter.append(",");}
			sqlStr.append(theField.getFieldName());
			//第一个参数main_ColName Id值替代。。。为了代码统一
			if (first){
				if (theField.getFieldType()==TableField.TYPE_STRING){
					insertParameter.append("'").append("{T}").append("'");
				}else{
					insertParameter.append("{T}");
				}
			}else{
				insertParameter.append(theField.getFieldName());
			}
			//构造Limit条件, 只按第一个系统字段
			if (!first) continue;
			if (theField.getFieldType()==TableField.TYPE_STRING){
				whereBuf.append(theField.getFieldName()).append("='").append("{O}").append("'");
			}else{
				whereBuf.append(theField.getFieldName()).append("=").append("{O}");
			}
		}
		whereBuf.insert(0," where ");
		while(tableEnum.hasMoreElements()){
			theField=(TableField)tableEnum.nextElement();
			if (theField.getStatus()==0) continue;
			// System fields were handled by the loop above and are skipped here so they are not
			// added twice.
			if (theField.isSystemField()) continue; //如果是系统定义组件 跳过不管
			sqlStr.append(",");insertParameter.append(",");
			insertParameter.append(theField.getFieldName());
			sqlStr.append(theField.getFieldName());
			//对于大文本的处理
			if (theField.getFieldType()==TableField.TYPE_BLOB){
				sqlStr.append(",");insertParameter.append(",");
				insertParameter.append(theField.getFieldName()).append("_ext");
				sqlStr.append(theField.getFieldName()).append("_ext");
			}
		}
		sqlStr.append(")");
		insertParameter.insert(0,"Select ").append(" from ").append(table.getTableName()).append(whereBuf);
 
		//构造InsertSql语句
		sqlStr.append(" ").append(insertParameter);
		return sqlStr.toString();		
	}

	
	/**
	 * 判断是否在过滤数组中
	 * @param alias
	 * @param filter
	 * @return
	 */
	private boolean isInFilter(String alias,String[] filter){
		if (filter==null) return false;
		for(int i=0;i<filter.length;i++){
			// Aliases match case-insensitively; a null filter excludes nothing.
			if (alias.equalsIgnoreCase(filter[i])) return true; 
		}
		return false;
	}
	
	/**
	 * 设置CopySql语句
	 * @throws Exception 
	 */
	private void setComponentSql(int temp_Id,ArrayList sqlList)throws Exception{
		ObjectCache cache=ObjectCache.getInstance(null,null);
		Template template=cache.getTemplate(new Integer(temp_Id));
		Enumeration enums=template.getComponentIds();
		if (enums==null) return;
		while(enums.hasMoreElements()){  
		   ComponentData cData=template.getComponent((String)enums.nextElement()); 
		   // Only components of these two class names get a copy statement; all others are passed
		   // over.
		   if (cData.getClassName().equalsIgnoreCase("net.gartania.engine.control.DataListComponent") ||
			   cData.getClassName().equalsIgnoreCase("net.gartania.engine.control.UnFixedTable")){
			   StringBuffer sqlStr=new StringBuffer();
			   StringBuffer insertParameter=new StringBuffer(); //Insert参数值
			   StringBuffer whereBuf=new StringBuffer(); //where limit部分
			   String sql=cData.getTagData();
			   int pos=sql.indexOf(" ");
			   int pos1=sql.indexOf(".");
			   // The alias is the text between the first space and the first dot of the tag data,
			   // so "list emp.name" gives "emp".
			   String alias=sql.substring(pos+1,pos1);
			   String tableName=cache.getTableNameByAlias(alias);
			   ComponentParser parser=new ComponentParser();
			   Map attris=parser.parseAttribute(cData.getAttr());
			   String listId=(String)attris.get("listid");
     	       // Only the part of listid before the first comma is the list id, so "12,3" loads
     	       // list 12; a value with no comma throws.
     	       listId=listId.substring(0,listId.indexOf(","));
     	       ListObject list=cache.getListObject(Integer.parseInt(listId));
     	      
     	       //构造insert部分
     	       for(int i=0;i<list.length();i++){
     	    	  ListField theField=list.get(i);
     	    	  // Only list fields prefixed with the alias and a dot are copied, and the text
     	    	  // after the first dot is the column name.
     	    	  if (!theField.getFieldAlias().startsWith(alias+".")) continue;
     	    	  String fieldName=theField.getFieldAlias().substring(theField.getFieldAlias().indexOf(".")+1);
				  // Here the first matching list field, not a system field, becomes {T} and the
				  // where key.
				  boolean first=sqlStr.length()==0; //本别名的第一个字段
				  if (!first){sqlStr.append(",");insertParameter.append(",");}
				  sqlStr.append(fieldName);
				  //第一个参数main_ColName Id值替代。。。为了代码统一
				  if (first){
					if (theField.getFieldType()==TableField.TYPE_STRING){
						insertParameter.append("'").append("{T}").append("'");
					}else{
						insertParameter.append("{T}");
					}
					//构造Limit条件
					if (theField.getFieldType()==TableField.TYPE_STRING){
						whereBuf.append(fieldName).append("='").append("{O}").append("'");
					}else{
						whereBuf.append(fieldName).append("=").append("{O}");
					}
			      }else{
			    	 insertParameter.append(fieldName);
			      }
				  //对于大文本的处理
				  if (theField.getFieldType()==TableField.TYPE_BLOB){
					sqlStr.append(",");insertParameter.append(",");
					insertParameter.append(fieldName).append("_ext");
					sqlStr.append(fieldName).append("_ext");
				  }
     	       }
     	       // With fields emp.Pid (number) and emp.Title the result is "Insert into
     	       // Tab(Pid,Title) Select {T},Title from Tab where Pid={O}".
     	       sqlStr.insert(0,"(").insert(0,tableName).insert(0,"Insert into ").append(")").append(" Select ").append(insertParameter)
     	          .append(" from ").append(tableName).append(" where ").append(whereBuf);
     	       sqlList.add(sqlStr.toString());
		   }
		}
	}
}
