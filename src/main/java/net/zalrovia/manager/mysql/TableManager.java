/*
 * MySQL implementation of table management, driven by the table-definition and field-definition
 * metadata tables. It builds the INSERT statements that add definition rows, maps stored field
 * types to MySQL column types, and reads which physical tables and columns exist. It also pages
 * through table definitions and turns stored field definitions into physical DDL. buildTable drops
 * the previously recorded table and creates it anew, while addFieldToTable emits one ALTER TABLE
 * for the missing columns, placing them by the DisplayOrder list cached in allFieldName. Both use
 * the inherited conn with autocommit turned off and then commit.
 */
package net.zalrovia.manager.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.ImportTable;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.DataSourceConfiguration;
import net.sylaria.util.StringTools;

public class TableManager extends net.zalrovia.manager.TableManager {
	/**
	 * Filled by getAllFieldName only while it is null, so later calls on the same instance keep
	 * the first list loaded.
	 */
	private String[] allFieldName =null;
	
	/**
	 * 获取添加定义的表的sql
	 * @oid指定的Id，0表示不指定
	 * @return String
	 */
	protected String getAddDefineTableSql(int oid){
		String sql=null;
		String id=null;
		
		if(oid!=0){
			id="max("+oid+")"; 
		}else{
			// A positive value from the "table" sequence is used as the id; otherwise the id falls
			// back to max(id)+1, forced to at least 1. For example, an empty table gives
			// IFNULL(NULL,0)+1 = 1, and a max id of -5 gives -4, which is replaced by 1.
			int seq=new SequenceManager("table",conn).getNextSequence();
			if(seq>0){
				// IFNULL covers an empty table, where the aggregate yields NULL instead of the
				// sequence value.
				id="IFNULL(max("+seq+"),"+seq+")"; 
			}else{
				id="If((IFNULL(max(id),0)+1)<=0,1,(IFNULL(max(id),0)+1))";
			}
		}
		// An INSERT ... SELECT with an aggregate and no GROUP BY produces a single row, so the id
		// expression is evaluated inside the insert. The caller binds the seven placeholders in
		// column order.
		sql="Insert into usertabledefine_sys (id ,dbTableName,oldTableName,businessName,sqlStatement,memo,alias,tabType) select "+id+",?,?,?,?,?,?,? "+ 
		"from usertabledefine_sys";

		return sql;
	}
	/**
	 * 获取添加定义字段的sql
	 * @return String
	 */
	protected String getAddDefineFieldSql(){
		String sql=null;
		// Uses the same id scheme as getAddDefineTableSql, but with the "field" sequence and
		// eleven bound placeholders.
		int seq=new SequenceManager("field",conn).getNextSequence();
		String id=null;
		if(seq>0){
			id="IFNULL(max("+seq+"),"+seq+")"; 
		}else{
			id="If((IFNULL(max(id),0)+1)<=0,1,(IFNULL(max(id),0)+1))";
		}
		sql="Insert into usertablefield_sys (id ,fieldName,cnFieldName,tableId,fieldType,checkString,isSystemField,addRule,fieldLength,isMayNull,codeItem,displayOrder) select "+id+",?,?,?,?,?,?,?,?,?,?,? from Usertablefield_sys";
		return sql;
	}
	
	/**
	 * 获取类型转换
	 * 
	 */
	protected String getFieldType(String type,int length){
		// The match is case-insensitive. Any type containing CHAR becomes VARCHAR(length), so
		// ("nchar",20) gives VARCHAR(20). LONG, INT and NUMBER become INT(length), DOUBLE and
		// FLOAT become FLOAT(length,2), DATETIME becomes DATE, and any other type is returned
		// unchanged.
		if(type.toUpperCase().indexOf("CHAR")!=-1){
			return "VARCHAR("+length+")";
		}else if(type.toUpperCase().equals("LONG") ||
				type.toUpperCase().equals("INT") || 
				type.toUpperCase().equals("NUMBER")){
			return "INT("+length+")";
		}else if(type.toUpperCase().equals("DOUBLE") || 
				type.toUpperCase().equals("FLOAT")){
				return "FLOAT("+length+",2)";
		}else if(type.toUpperCase().equals("DATETIME")){
			return "DATE";
		}else{
			return type;
		}
	}
	/**
	 * 获取某表真实存在的字段
	 * @param tableId
	 * @return HashMap
	 */
	public HashMap  getExistTableFields(int tableId){
		// Keys and values are both the lowercased column name. The map is empty when the id has no
		// definition, when the physical table is missing, or when an error is printed.
		HashMap  al=new HashMap();
		Statement stmt=null;
		ResultSet rs=null;
		String sql=null;
		String tableName=null;
		try{
			sql="Select DbTableName from UserTableDefine_sys where Id="+tableId;
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			if(rs.next()){
				tableName=rs.getString("DbTableName");
				// The existence check comes first, so a defined but unbuilt table yields an empty
				// map instead of a query error.
				sql="show tables like '"+tableName+"'";
				rs=stmt.executeQuery(sql);
				if(rs.next()){
					// limit 0,0 returns no rows, but the result set metadata still carries the
					// full column list.
					sql="Select * from "+tableName+" limit 0,0";
					rs=stmt.executeQuery(sql);
					ResultSetMetaData dt=rs.getMetaData();
					String fieldName; 
					for(int i=0;i<dt.getColumnCount();i++){
						fieldName=dt.getColumnName(i+1).toLowerCase();
						al.put(fieldName,fieldName);
					}				
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return al;
	}
	/**
	 * 获取数据库中的存在的表名的名称
	 * @return HashMap
	 */
	public HashMap getDataSourceTableNames(){
		// Keys are lowercased for case-insensitive lookup, and values keep the name as the server
		// reports it. Tables that DataSourceConfiguration reports as system tables are left out.
		HashMap al=new HashMap();
		Statement stmt=null;
		ResultSet rs=null;
		String sql="show tables";
		DataSourceConfiguration  dsf=new DataSourceConfiguration();
		try{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			while(rs.next()){
				String tableName=rs.getString(1);
				if(dsf.isSystemTable(tableName)){
					continue;
				}
				al.put(tableName.toLowerCase(),tableName);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return al;
	}
	/**
	 * 根据条件获取数据库中的表名称
	 *@param conn　连接
	 *@param flag　标志，2时返回空列表
	 *@param regExp　正则表达式
	 *@return ArrayList
	 */
	protected ArrayList getDataSourceTables(Connection  conn,String flag,String regExp){
		ArrayList al=new ArrayList();
		Statement stmt=null;
		ResultSet rs=null;
		String sql="show tables";
		Pattern pattern=null;
		Matcher match=null;
		String newRegExp=null;
		DataSourceConfiguration  dsf=new DataSourceConfiguration();
		// An unanchored pattern is widened so it matches anywhere in the name. For example, "user"
		// becomes ".*user.*" and "^user" becomes "^user.*".
		if(!StringTools.isBlankStr(regExp)){
			newRegExp=regExp.toString();
			if(!newRegExp.startsWith("^")) newRegExp=".*"+newRegExp;
			if(!newRegExp.endsWith("$")) newRegExp+=".*";
			pattern=Pattern.compile(newRegExp);
		}
		// Flag "2" skips the query entirely and returns an empty list.
		if(!"2".equals(flag)){
			try{
				stmt=conn.createStatement();
				rs=stmt.executeQuery(sql);
				while(rs.next()){
					String tableName=rs.getString(1);
					if(dsf.isSystemTable(tableName)){
						continue;
					}
					if(pattern!=null){
						match=pattern.matcher(tableName);
						if(!match.matches()){
							continue;
						}
					}
					al.add(new ImportTable(tableName,0));	
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				ConnectionManager.close(rs);
				ConnectionManager.close(stmt);
				// The connection passed in is closed here, so the caller must not reuse it.
				ConnectionManager.close(conn);
			}
		}
		return al;
	}
	
	/**
	 * 转义SQL字符串常量中的特殊字符
	 */
	private static String escapeSql(String value){
		// Backslashes are doubled and single quotes are doubled for use inside a quoted literal,
		// so a'b\ becomes a''b\\.
		return value.replace("\\","\\\\").replace("'","''");
	}
	
	/**
	 * 以反引号引用表名
	 */
	private static String quoteIdentifier(String name){
		// Embedded backticks are doubled, so my`t becomes `my``t`.
		return "`"+name.replace("`","``")+"`";
	}
	
	/**
	 * 分页获取表的定义
	 * @param curPageNum 当前页号，从1开始
	 * @param curPageSize 当前页大小
	 * @param param 多余参数，0：表的别名、1：表的业务名称、2：表的英文名称，
	 * @return PageObjectBean
	 */
	public PageObjectBean  getTableDefine(int curPageNum,int curPageSize,String[] param){
		TableDefine[] tables=null;
		PageObjectBean pob=new PageObjectBean();
		String sql=null;
		String sqlCount=null;
		int startPos=0;
		Statement smt=null;
		ResultSet rs=null;
		ArrayList tableList =new ArrayList();	
		
		StringBuffer condition=new StringBuffer();		
		// A page size of zero or less defaults to 12. The offset is (page-1)*size, so page 3 of
		// size 12 starts at row 36, and a page below 1 starts at 0.
		if(curPageSize<=0) curPageSize=12;
		if(curPageNum>=1) startPos=(curPageNum-1)*curPageSize;
		if(startPos < 0)startPos=0;
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		// A non-null param needs at least three entries. The alias must match exactly, while
		// business and table names match as substrings, all compared in lower case.
		if(param!=null){
			if(!StringTools.isBlankStr(param[0])){
				condition.append(" and Lower(alias)='"+escapeSql(param[0].toLowerCase())+"'");
			}
			if(!StringTools.isBlankStr(param[1])){
				condition.append(" and Lower(BusinessName) like '%"+escapeSql(param[1].toLowerCase())+"%'");
			}
			if(!StringTools.isBlankStr(param[2])){
				condition.append(" and Lower(DbTableName) like '%"+escapeSql(param[2].toLowerCase())+"%'");
			}			
		}
        sql=" select * from userTableDefine_sys where Id>0 "+condition.toString()+	 	
			" order by Id desc limit "+startPos+","+curPageSize ;	
        // The count uses the same condition, so the total matches the filtered rows rather than
        // the whole table.
        sqlCount="select count(*) from userTableDefine_sys where id>0"+condition.toString();
		try{
			smt=conn.createStatement();
			//获取 最大个数
			rs=smt.executeQuery(sqlCount);
			if(rs.next()){
				pob.setTotalRecordCount(rs.getInt(1));
			}
			rs=smt.executeQuery(sql);
			while(rs.next()){
				tableList.add(super.getTableDefineFromResultSet(rs));
			}			
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// With no rows the array stays null, so the page's list object is null rather than empty.
		if(tableList.size()>0){
			tables=new TableDefine[tableList.size()];
			tables=(TableDefine[])tableList.toArray(tables) ;
		}
		pob.setListObject(tables);
		return pob;
	}	
	/**
	 * 重置数据定义的表
	 * @parm tableId 表的ＩＤ
	 * @return String 失败时返回错误信息，成功时返回null
	 * @throws SQLException
	 */
	public  String  buildTable(int tableId) throws SQLException{
		StringBuffer createSql=new StringBuffer();
		String dropSql="drop table IF EXISTS ";
		String 	notNull=" not null ";
		String tableName="";
		String alterSql="";
		TableDefine td=null;
		FieldDefine[] fds=null;
		Statement stmt=null;		
		StringBuffer primaryKeyfields=new StringBuffer();//存放主键
		StringBuffer Blob_Ext=new StringBuffer();//存放mediumblob字段对应的扩展信息字段
		try{
			td=getTableDefineById(tableId);
			if(td!=null){//存在表定义时创建
				fds=searchFieldsByTableId(tableId);
				if(fds!=null){
					for(int i=0;i<fds.length;i++){
						// Fields that isBlobExtField reports are skipped, because each blob field
						// gets its _ext companion generated below.
						if(isBlobExtField(fds,fds[i])) continue;
						// longdate maps to DateTime. blob maps to MEDIUMBLOB plus a name_ext
						// varchar(200) column, which is collected separately and appended after
						// all regular columns.
						if(fds[i].getFieldType().toLowerCase().equals("longdate")){
							fds[i].setFieldType("DateTime");
						}else if(fds[i].getFieldType().toLowerCase().equals("blob")){
							fds[i].setFieldType("MEDIUMBLOB");
							//以下是为对应的MEDIUMBLOB字段添加扩展信息字段
							if(Blob_Ext.length()>0){
								Blob_Ext.append(",");
							}
							Blob_Ext.append(fds[i].getEglFieldName()+"_ext varchar(200)");
						}
						
						if(createSql.length()>0){
							 createSql.append(",");
						 }
						createSql.append(fds[i].getEglFieldName()+" "+
								getFieldType(fds[i].getFieldType()));
						// A value of "1" marks the field as part of the composite primary key.
						if(fds[i].getIsSysField().equals("1")){	//定制主键						
							if(primaryKeyfields.length()>0) primaryKeyfields.append(",");
							primaryKeyfields.append(fds[i].getEglFieldName());
						}
						if(fds[i].getIsMayNull()==0){//该字段是否为空
							createSql.append(" not null ");
						}
						 //缺省值的处理，特别是日期型缺省值不进行处理
						if(!fds[i].getAddRule().equals("")){
							// A default is written only for varchar, for int when the rule is an
							// integer, and for float when it is numeric. Other types such as dates
							// get none.
							if(fds[i].getFieldType().toLowerCase().startsWith("varchar") ||
							   (fds[i].getFieldType().toLowerCase().startsWith("int") && StringTools.isInteger(fds[i].getAddRule())) ||
							   (fds[i].getFieldType().toLowerCase().startsWith("float") && StringTools.isNumeric(fds[i].getAddRule()))	
							){
								createSql.append(" default '"+fds[i].getAddRule().trim()+"'");
							}
						}						
					}
					tableName=td.getEglName();
					// The two inserts go in reverse order, producing "create table name(".
					createSql.insert(0,tableName+"(");
					createSql.insert(0,"create table ");
					// The drop targets the name recorded by the last build, so a renamed table is
					// replaced. A blank recorded name means nothing is dropped.
					if(!StringTools.isBlankStr(td.getOldTableName())){
						dropSql+=quoteIdentifier(td.getOldTableName());
					}else{
						dropSql=null;//如果原来的表不存在，则不删除
					}
					
					//以下是增加mediumblob字段的扩展信息字段
					if(Blob_Ext.length()>0){
						createSql.append(",");
						createSql.append(Blob_Ext);
					}
					
					if(primaryKeyfields.length()>0){
						// For example, "id,code" becomes ", primary key(id,code)", which is
						// appended before the closing parenthesis.
						primaryKeyfields.insert(0,", primary key(").append(")");
					}
					createSql.append(primaryKeyfields);
					createSql.append(")");
					conn.setAutoCommit(false);
					stmt=conn.createStatement();
					//如果表已经存在，则先删除
					if(dropSql!=null){
						stmt.execute(dropSql);
					}
					stmt.execute(createSql.toString());	
					 //重置最新的表名称
					alterSql="update UserTableDefine_sys set OldTableName='"+td.getEglName()+
								"' where Id="+tableId;
					stmt.execute(alterSql);
					//在被添加字段的字段状态设置为１，表示该表已经建成
					alterSql="update UserTableField_sys set State=1 where TableId="+tableId+
									" and State<>1";
					stmt.execute(alterSql);
					conn.commit();
				}
			}			
		}catch(Exception ex1){
			ex1.printStackTrace();
			// On error, the message and the attempted CREATE statement are returned. A missing
			// definition still returns null with nothing done.
			return ex1.getMessage()+"<br> 失败操作语句："+createSql.toString();
		}finally{
			ConnectionManager.close(stmt);
		}
		return null;
	}	
	
	/**
	 * 获取所有的英文字段名称，并按照DisplayOrder,Id排序
	 * @throws Exception 
	 */
	private void getAllFieldName(int tableId) throws Exception {
		ArrayList list=new ArrayList();
		Statement stmt=null;
		ResultSet rs=null;
		String sql="Select FieldName from UserTableField_sys where TableId="+tableId+" order by DisplayOrder,id";
		// Once loaded, the list is reused for every later call on this instance.
		if(this.allFieldName!=null) return ;
		try{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			while(rs.next()){
				list.add(rs.getString("FieldName"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		if(list.size()>0){
			allFieldName=new String[list.size()];
			allFieldName=(String[])list.toArray(allFieldName);
		}
	}
	
	/**
	 * Returns the column placement clause for a field, based on its index in allFieldName. For
	 * [id,name,age], "age" gives " after name" and "id" gives " first". A name not in the list
	 * gives "".
	 */
	private String getPreFieldName(String fieldName) {
		String strPreFieldName=null;
		int i;
	
		for(i=0;i<this.allFieldName.length;i++){
			if(allFieldName[i].equals(fieldName)) break;
		}
		if(i<allFieldName.length && i>0){
			strPreFieldName=" after "+allFieldName[i-1];
		}else if(i==0){
			strPreFieldName=" first";
		}
		if(strPreFieldName==null){
			strPreFieldName="";
		}
		return strPreFieldName;
	}

	/**
	 * 在指定表中添加多个字段
	 * @param fds
	 * @param tableId
	 * @return String
	 */
	protected String addFieldToTable(FieldDefine[] fds, int tableId)
			throws Exception {
		StringBuffer modifySql=new StringBuffer();
		String 	notNull=" not null ";
		String tableName="";
		Statement stmt=null;
		StringBuffer Blob_Ext=new StringBuffer();//存放mediumblob字段对应的扩展信息字段
		boolean isAddNewPk=false;
		TableDefine td=null;
		try{
			// A failed definition lookup is returned as the error message instead of being thrown.
			td=getTableDefineById(tableId);
		}catch(Exception ex){
			return ex.getMessage();
		}
		if(fds!=null){
			
			getAllFieldName(tableId);//获取所有的英文字段名称，并按照DisplayOrder,Id排序
			
			HashMap existFields=getExistTableFields(tableId);
			this.tempFields=existFields;
		
			for(int i=0;i<fds.length;i++){
				if(isBlobExtField(fds,fds[i])) continue;
				// Columns that already exist are skipped. The comparison is case-insensitive
				// because existing names are lowercased.
				if(existFields.containsKey(fds[i].getEglFieldName().toLowerCase()))
					continue;
				
				if(fds[i].getFieldType().toLowerCase().equals("longdate")){
					fds[i].setFieldType("DateTime");
				}else if(fds[i].getFieldType().toLowerCase().equals("blob")){
					fds[i].setFieldType("MEDIUMBLOB");
					//以下是为对应的MEDIUMBLOB字段添加扩展信息字段
					if(Blob_Ext.length()>0){
						Blob_Ext.append(",");
					}
					Blob_Ext.append("add " +fds[i].getEglFieldName()+"_ext varchar(200)");
				}
				
				if(modifySql.length()>0){
					 modifySql.append(",");
				}
				modifySql.append("add "+fds[i].getEglFieldName()+" "+
						getFieldType(fds[i].getFieldType()));
				
				 //缺省值的处理，特别是日期型缺省值不进行处理
				if(!fds[i].getAddRule().equals("")){
					if(fds[i].getFieldType().toLowerCase().startsWith("varchar") ||
					   (fds[i].getFieldType().toLowerCase().startsWith("int") && StringTools.isInteger(fds[i].getAddRule())) ||
					   (fds[i].getFieldType().toLowerCase().startsWith("float") && StringTools.isNumeric(fds[i].getAddRule()))	
					){
						modifySql.append(" default '"+fds[i].getAddRule().trim()+"'");
					}
				}
				if(fds[i].getIsSysField().equals("1")){	//定制主键						
					isAddNewPk=true;
				}
				
				if(fds[i].getIsMayNull()==0){//该字段是否为空
					modifySql.append(" not null ");
				}
				// Placing each column after its predecessor keeps the physical column order in
				// line with DisplayOrder.
				modifySql.append(getPreFieldName(fds[i].getEglFieldName()));				
			}
			tableName=td.getEglName();
			// The ALTER prefix is added only when at least one column is new. Even with none, the
			// key rebuild and the state update below still run.
			if(modifySql.length()>0){
				modifySql.insert(0,tableName+" ");
				modifySql.insert(0,"alter table ");
				//以下是为新添加的mediumblob字段增加扩展信息字段
				if(Blob_Ext.length()>0){
					modifySql.append(",");					 
					modifySql.append(Blob_Ext);
				}								
			}
			try{
				conn.setAutoCommit(false);
				stmt=conn.createStatement();
				if(modifySql.length()>0){
					stmt.execute(modifySql.toString());
				}
				//允许创建新的主键
				if(isAddNewPk){//存在新添加的主键，那就重新获取主键
					isAddNewPk=true;
					
					// Rebuilds the key from every key field of the table. An existing key is
					// dropped only when metadata reports one, because dropping a missing key
					// fails.
					String pkFields=getAllPrimaryKeyFields(tableId);
					
					if(pkFields.length()>0){
						// a table built without a key has none to drop
						ResultSet pk=conn.getMetaData().getPrimaryKeys(conn.getCatalog(),null,tableName);
						if(pk.next()) stmt.execute("alter table "+tableName+" drop primary key");
						pk.close();
						stmt.execute("alter table "+tableName+" add primary key("+pkFields+")");
					}
				}
				
				// Marks every field of the table as built, not just the ones added here.
				stmt.execute("update UserTableField_sys set State=1 where TableId="+tableId);
				conn.commit();
			}catch(Exception ex){
				//发生异常则回滚
				conn.rollback();
				ex.printStackTrace();
				return ex.getMessage()+"<br>失败操作语句："+modifySql.toString();
			}finally{
				ConnectionManager.close(stmt);
			}
		}
		return null;
	}
	
	private String getFieldType(String type) {
		String temp=null;
		int pos1=0;
		int pos2=0;
		// A varchar longer than 255 becomes text, so varchar(300) gives text. The check pos1>=7
		// requires the parenthesis to come after the seven letters of "varchar".
		if(type.toLowerCase().indexOf("varchar")>=0){
			pos1=type.indexOf("(");
			pos2=type.indexOf(")");
			if(pos1>=7 && pos2>pos1){
				temp=type.substring(pos1+1,pos2);
				if(Integer.parseInt(temp,10)>255){
					type="text";
				}
			}
		}else if(type.toLowerCase().indexOf("float")>=0){
			pos1=type.indexOf("(");
			pos2=type.indexOf(",");
			if(pos2>pos1){
				temp=type.substring(pos1+1,pos2);
				if(Integer.parseInt(temp,10)>7){
					type=type.replaceAll("FLOAT", "DOUBLE");
					
				}
			}
		}
		return type;
	}
	
	/**
	 * 从自定义表中根据ID删除一个自定义表，并从自定义表格字段表中删除与这个表相关的字段，
	 * 如果原来在数据库中存在该表，则删除
	 * @param tableId　自定义表的ＩＤ号
	 * @param oldTableName 原来的表名
	 * @throws Exception
	 */
	public void delDefineTable(String tableId,String oldTableName) throws Exception{
		Statement stmt=null;
		PreparedStatement pstmt=null;
		String sql="";
		String tablesql=null;
		String fieldsql="";
		
		// The physical table is dropped first, then the field rows, then the definition row, with
		// tableId bound as a string.
		if(!StringTools.isBlankStr(oldTableName)){
			tablesql="drop table IF EXISTS "+quoteIdentifier(oldTableName);
		}
		fieldsql="Delete from usertablefield_sys where tableId=?";
		sql="Delete from usertabledefine_sys where id=?";
		stmt=conn.createStatement();
		if(tablesql!=null){
			stmt.execute(tablesql);
		}
		stmt.close();
		try{
			pstmt=conn.prepareStatement(fieldsql);
			pstmt.setString(1,tableId);
			pstmt.executeUpdate();
		}finally{
			ConnectionManager.close(pstmt);
		}
		try{
			pstmt=conn.prepareStatement(sql);
			pstmt.setString(1,tableId);
			pstmt.executeUpdate();
		}finally{
			ConnectionManager.close(pstmt);
		}
	}
	
	protected int  getFieldLength(ResultSetMetaData rsmd, int index)
			throws Exception {
		// The length is the driver's display size for the column.
		return rsmd.getColumnDisplaySize(index);
	}
	
}
