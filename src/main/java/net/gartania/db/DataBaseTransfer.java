/*
 * Copies table rows from one database to another through database-specific subclasses chosen by
 * type name. transferTableData reads the table layout from the source and orders the select by its
 * system fields. It gets one insert statement from the target, then for each source row calls
 * setResult to fill the SQLTable and addTableLineData to write it. Rows are read in one query or
 * in pages of batchCount rows. main reads a parameter file, opens both connections and transfers
 * each listed table in pages of 1000.
 */
package net.gartania.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Tools;

/**
 * 数据库数据转换器
 *
 */
public abstract class DataBaseTransfer extends A_DbManager { 
	
	public static DataBaseTransfer  getInstance(){
		return getInstance(null);
	}
	
	/**
	 * Loads net.gartania.db.<type>.DataBaseTransfer by reflection. Any failure is printed and null
	 * is returned.
	 */
	public static DataBaseTransfer  getInstance(String db_Type){
		DataBaseTransfer  transfer=null;	
		String pkName=db_Type;
		try{
			if (pkName==null) pkName=A_DbManager.DEFAULT_DATABASE; //如果没有指定数据库类型则采用默认的数据库配置
			// For the type "mysql" the class loaded is net.gartania.db.mysql.DataBaseTransfer,
			// which needs an accessible no-argument constructor.
			transfer=(DataBaseTransfer)Class.forName("net.gartania.db."+pkName+".DataBaseTransfer").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return transfer;
	}
	
	public abstract String[] getDatabaseTableNames();
	
	public abstract SQLTable createTableObjectByName(String tableName);
     
	protected abstract int getFieldType(String typeName); 
	
	/**
	 * Does nothing here; a subclass may override it to relax key checks on its connection.
	 */
	public void ignoreForeignKey()throws Exception{
		
	}
	
	/**
	 * 将对象的信息设置到相关的数据库对象中去
	 * @param ps
	 * @param table
	 */
	public abstract void addTableLineData(PreparedStatement ps,SQLTable table)throws Exception;
	
	/**
	 * 获取数据插入的语句
	 * @param table
	 * @return
	 * @throws Exception
	 */
	public abstract PreparedStatement getInsertStatement(SQLTable table)throws Exception;
	
	/**
	 * 将结果集填充到相应的table中去
	 * @param table
	 * @param rs
	 * @throws Exception
	 */
	protected abstract void setResult(SQLTable table,ResultSet rs)throws Exception;
	
	/**
	 * 获取分页SQL
	 * @param sql 原始SQL
	 * @param pointer
	 * @param length
	 * @return
	 */
	protected abstract String getTransferPageSQL(String sql,int pointer,int length);
	
	/**
	 * 不分批转换指定表的全部数据
	 * @param tableName 表名称
	 * @throws Exception
	 */
	public static void transferTableData(DataBaseTransfer source,DataBaseTransfer target,String tableName)throws Exception{
		transferTableData(source,target,tableName,-1);
	}
	
	/**
	 * 根据表名称转换相关的数据
	 * @param source
	 * @param target
	 * @param tableName
	 * @param batchCount 每批次处理的数量
	 * @return
	 * @throws Exception
	 */
	public static String transferTableData(DataBaseTransfer source,DataBaseTransfer target,
	   String tableName,int batchCount)throws Exception{
		long startTime=System.currentTimeMillis();
		SQLTable table=source.createTableObjectByName(tableName);
		String sql="select * from "+tableName;
		// System fields give the paged queries a fixed row order; system fields Id and Sub make
		// "select * from T order by Id,Sub".
		if (table.sysLength()>0){
			sql+=" order by ";
			for(int i=0;i<table.sysLength();i++){
				if (i>0) sql+=",";
				sql+=table.getSysField(i).getFieldName();
			}
		}
		// One insert statement serves every row, and the same SQLTable object is refilled row by
		// row.
		PreparedStatement ps=target.getInsertStatement(table);
		int doCount=0;
		if (batchCount>0){
			int pointer=0;
			while(true){
				// pointer moves 0, 1000, 2000 and so on; with 2500 rows and batchCount 1000 the
				// query at 3000 returns nothing and ends the loop.
				String _sql=source.getTransferPageSQL(sql,pointer,batchCount);
				Statement smt=null;
				try{
					smt=source.getConnection().createStatement();
					ResultSet rs=smt.executeQuery(_sql);
					if (rs.next()){
						source.setResult(table,rs);
						target.addTableLineData(ps,table);
						doCount++;
					}else{
						break;
					}
					while(rs.next()){
						source.setResult(table,rs);
						target.addTableLineData(ps,table);
						doCount++;	
					}
					pointer=pointer+batchCount;
				}catch(Exception ex){
					throw ex;
				}finally{
					ConnectionManager.close(smt);
				}
			}
		}else{
			Statement smt=null;
			try{
				smt=source.getConnection().createStatement();
				ResultSet rs=smt.executeQuery(sql);
				while(rs.next()){
					source.setResult(table,rs);
					target.addTableLineData(ps,table);
					doCount++;
				}
			}catch(Exception ex){
				throw ex;
			}finally{
				ConnectionManager.close(smt);
			}
		}
		long totalTime=(System.currentTimeMillis()-startTime);
		long m,ses,s;
		// 125300 ms gives ses 125, m 2 and s 5, reported as "2分5秒"; 1000 ms or less is reported in
		// milliseconds.
		ses=totalTime/1000;
		m=ses/60;
		s=ses%60;
		return "表["+tableName+"]导入数据记录"+doCount+"条，耗时："+((totalTime>1000)?(m+"分"+s+"秒"):(totalTime+"毫秒"));
	} 
	
	public static void main(String[] args) {
		if (args.length==0){
			System.out.println("参数传递传递错误");
			return;
		}
		String sourceDb=null;
		String sourceDs=null;
		String targetDb=null;
		String targetDs=null;
		ArrayList tableNames=new ArrayList();
		try{
			String parameters=Tools.readTextFile(args[0]);
			// Lines are the source type, source data source, target type and target data source,
			// followed by table names; blank lines after the fourth are skipped. The split is on
			// CRLF only, so a file with LF endings becomes one element.
			String[] temp=parameters.split("\r\n");
			for(int i=0;i<temp.length;i++){
				switch (i){
				 case 0:
					 sourceDb=temp[i];
					 break;
				 case 1:
					 sourceDs=temp[i];
					 break;
				 case 2:
					 targetDb=temp[i];
					 break;
				 case 3:
					 targetDs=temp[i];
					 break;
				 default:
					 if (temp[i].equals("")) break;
					 tableNames.add(temp[i]);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}
		if (sourceDb==null || sourceDb==null || tableNames.size()==0) return;
		Connection sConn=null;
		Connection tConn=null;
		try{
			Class.forName("org.gjt.mm.mysql.Driver");
			// Each data source line is "url,user,password", split on commas.
			String[] paras=sourceDs.split(",");
			DataBaseTransfer source=getInstance(sourceDb);
			sConn=DriverManager.getConnection(paras[0],paras[1],paras[2]);
			source.setConnection(sConn);
			DataBaseTransfer target=getInstance(targetDb);
			paras=targetDs.split(",");
			tConn=DriverManager.getConnection(paras[0],paras[1],paras[2]);
			target.setConnection(tConn);
			for(int i=0;i<tableNames.size();i++){
				String tName=(String)tableNames.get(i); 
				System.out.println(transferTableData(source,target,tName,1000));		
			}
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}
	 
	}
	
	
}
