/*
 * Looks up code/name pairs by alias and turns them into HTML option lists, lookups or maps. The
 * constructors fill the static tableAlias once per configuration from assisInputRegister_sys,
 * which maps each cfg to a header table and an item table. getCodeByAlias reads the alias's Id and
 * ModiStatus from the header table, then that Id's rows from the item table. It leaves ModiStatus
 * in codeLevel, and getCodeOptionsByAlias reads it right after to indent options by code length.
 * Loaded lists are also kept in the static cacheAlias and in the per-instance tempMap.
 */
package net.gartania.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.gartania.db.eo.CacheCodeObject;
import net.gartania.engine.common.Tools;
import net.sylaria.common.ConnectionManager;

/**
 * 根据别名来获取相关的编码表信息,并生术相关的Options....提供表单元素的呈现支持。
 * 请尽量使用单例模式。对于公用的情景，请统一走Cache机制
 *
 */
public class CodeFactory implements Serializable { 
	/**
	 * Also holds the configuration name mapped to itself, which marks that configuration as
	 * already loaded.
	 */
	private static HashMap tableAlias=new HashMap();  //Key->configName_alias,  value->new String[]{tableName,itemTableName}
	/**
	 * Values are either a CacheCodeObject or the string "NONE"; for a "NONE" entry
	 * getCodeByAliasFromCache returns null and runs no query.
	 */
	private static HashMap cacheAlias=new HashMap();  //Key->cfg.alias,  value->CacheCodeObject
	private static final long serialVersionUID = 1L;
	/**
	 * When set, later queries use this connection and do not close it; otherwise each query takes
	 * a connection from ConnectionManager and closes it afterwards.
	 */
	protected Connection outerConn=null;
	private String tempConfig="configuration.xml";
	/**
	 * 创建一个相关的模板对象
	 * 该表单一个模板功能的实现
	 */
	public CodeFactory(){
		initAssisAlias();
	}
	
	/**
	 * 创建模板对象
	 * @param configName 指定一个特定的数据源配置选项 一般用于多数据源的支持。传null 走默认的配置文件
	 */
	public CodeFactory(String configName){
		if (configName!=null) tempConfig=configName;
		initAssisAlias();
	}
	
	/**
	 * 设置内置的连接
	 * @param conn
	 */
	public void setConnection(Connection conn){
		outerConn=conn;
	}
	
	/**
	 * Keyed "cfg_alias"; only non-empty lists are stored, so lookups by name for the same alias
	 * skip the database within this instance.
	 */
	private HashMap tempMap=null; //this 临时Map。 供loop的时候提升查询。
	
	/**
	 * 通过向具体Cfg,alias 来清除相关的数据
	 * @param cfg
	 * @param alias
	 */
	public static void clearCacheByAlias(String cfg,String alias){
		synchronized(cacheAlias){
			cacheAlias.remove(cfg+"."+alias);
		}
	}
	
	/**
	 * 清除所有的缓存信息
	 */
	public static void clearAllCache(){
		synchronized(cacheAlias){
			cacheAlias.clear();
		}
	}
	
	/**
	 * 根据相应的alias别名和code编码 获取对应的name名称信息
	 * @param cfg 主别名
	 * @param alias 别名
	 * @param code 映射编码
	 * @return 返回相关的文本数值 如果没有找到则可能为null
	 */
	public String getNameValueByCode(String cfg,String alias,String code){
		ArrayList list=null;
		if (tempMap!=null){
			list=(ArrayList)tempMap.get(cfg+"_"+alias);
		}
		if (list==null){
			// An empty result is not stored in tempMap, so each call for that alias queries again.
			list=getCodeByAlias(cfg,alias);
			if (list.size()>0){
				if (tempMap==null) tempMap=new HashMap();
				tempMap.put(cfg+"_"+alias,list);
			}
		}
		if (list!=null && list.size()>0){
			// Linear search by code; the first match wins, and an unknown code gives null.
			for(int i=0;i<list.size();i++){
				String[] temp=(String[])list.get(i);
				if (temp[0].equals(code)){
					return temp[1];
				}
			}
			return null;
		}else{
			return null;
		}
	}
	
	/**
	 * 根据别名获取相关的编码信息，该对象由缓存来提供管理
	 * @param cfg
	 * @param alias
	 * @return
	 */
	public static CacheCodeObject getCodeByAliasFromCache(String cfg,String alias){
		String fullAlias=cfg+"."+alias;
		CacheCodeObject codeObj=null;
		Object o=cacheAlias.get(fullAlias);
		if (o==null){
	    	synchronized(cacheAlias){
	    		CodeFactory cf=new CodeFactory();
	    		ArrayList list=cf.getCodeByAlias(cfg,alias);
	    		if (list!=null){
	    			codeObj=new CacheCodeObject();
	    			codeObj.setCodeObject(list);
	    			// An empty list, which is also what a failed load gives, is not kept, so the
	    			// next call reads the table again.
	    			if (list.size()>0) cacheAlias.put(fullAlias,codeObj);
	    		}else{
	    			cacheAlias.put(fullAlias,"NONE"); //无意义，为了提高查询
	    		}
	    	}
		}else if (o instanceof CacheCodeObject){
			codeObj=(CacheCodeObject)o;
			// Each cache hit clears the new-load flag on the shared object before returning it.
			codeObj.setNewLoad(false);
		}
		return codeObj;
	} 
    
	/**
	 * 根据相应的别名获取其的所有相关编码信息
	 * @param alias 别名
	 * @return ArrayList for String[] data->[0]:code,[1]:name
	 */
	public ArrayList getCodeByAlias(String cfg,String alias){
		// A cfg with no entry for this configuration makes paras null, and the next line throws
		// NullPointerException outside the try.
		String[] paras=(String[])tableAlias.get(tempConfig+"_"+cfg);
		String tableName=paras[0];
		String itemTableName=paras[1];
	    StringBuffer sqlBuf=new StringBuffer();
	    ResultSet rs=null;
	    ArrayList list=new ArrayList();
	    Connection conn=outerConn;
		try{
			Tools.checkKeyword(alias);
			if (outerConn==null) conn=ConnectionManager.getInstance().getConnection(tempConfig);
			StringBuffer sql=new StringBuffer();
			sql.append("Select Id,ModiStatus from ").append(tableName).append(" where alias=?");
			//针对一些未定义完善的系统，我们采用非标准联结方式来的实现
			PreparedStatement ps=conn.prepareStatement(sql.toString());
			ps.setString(1,alias);
			rs=ps.executeQuery();
			// If no header row matches, id stays -1 and codeLevel keeps its previous value; the
			// item query then runs with Id=-1.
			int id=-1;
			if (rs.next()){
				id=rs.getInt("Id");
			    // Instance state that getCodeOptionsByAlias reads after this call, so it always
			    // belongs to the alias loaded last.
			    codeLevel=rs.getInt("ModiStatus");
			}
			rs.close(); 
			ps.close();
			Statement stmt=conn.createStatement();
			sqlBuf.append("select b.Itemname,b.Code from ").append(itemTableName).append(" b where b.Id=").append(id).append(" order by b.code");
			rs=stmt.executeQuery(sqlBuf.toString());
			while(rs.next()){
				list.add(new String[]{rs.getString("Code"),rs.getString("Itemname")});
			}
			stmt.close();
			return list;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if (outerConn==null) ConnectionManager.close(conn);
		}		
		return list;
	}
	
    /**
     * 输出相关的Map(Code,ItemName)信息
     * @param alias  示例： 配置源.alias
     * @return
     */
	public LinkedHashMap getCodeMapByAlias(String _alias){
		int pos=-1;
		// Text before the first dot is the cfg and the rest is the alias, so "sys.sex" gives cfg
		// "sys" and alias "sex"; no dot, or an unknown cfg, returns null.
		if ((pos=_alias.indexOf("."))==-1) return null;
		String cfg=_alias.substring(0,pos);
		String alias=_alias.substring(pos+1);
		String[] paras=(String[])tableAlias.get(tempConfig+"_"+cfg);
		if (paras==null) return null;
		String tableName=paras[0];
		String itemTableName=paras[1];
	    StringBuffer sqlBuf=new StringBuffer();
	    ResultSet rs=null;
	    LinkedHashMap codes=new LinkedHashMap();
		sqlBuf.append("select b.Itemname,b.Code from ").append(tableName).append(" a,").append(itemTableName).append(" b ")
		  .append("where a.id=b.id and a.alias =?").append(" order by b.code");
		Connection conn=outerConn;
		try{
			if (outerConn==null) conn=ConnectionManager.getInstance().getConnection(tempConfig);
			PreparedStatement ps=conn.prepareStatement(sqlBuf.toString());
			ps.setString(1,alias);
			rs=ps.executeQuery();
			while(rs.next()){
				// The map keeps the query's code order; a repeated code stays in its first
				// position and keeps the last name read.
				codes.put(rs.getString("Code"),rs.getString("Itemname"));
			}
			ps.close();
			return codes;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			if (outerConn==null) ConnectionManager.close(conn);
		}		
		return codes;
	}
	
	/**
	 * 根据指定的Alias编码不动表，属性内容的数据传入相关的options数据信息
	 * @param alias 必须具有相同的alias编码的记录才能被匹配到
	 * @param selectedValue 设置默认的选中值。一般为编码数据。如果没有则直接传""就可以了,
	 * @return
	 */
	public String getCodeOptionsByAlias(String cfg,String alias,String selectedValue){
		return getCodeOptionsByAlias(cfg,alias,selectedValue,true);
	}
	
	private int codeLevel=0; //缓存
	private static final String[] paddingObj=new String[]{"&nbsp;&nbsp;","&nbsp;&nbsp;&nbsp;&nbsp;"};
	
	/**
	 * 根据指定的Alias编码不动表，属性内容的数据传入相关的options数据信息
	 * @param alias 必须具有相同的alias编码的记录才能被匹配到
	 * @param selectedValue 设置默认的选中值。一般为编码数据。如果没有则直接传""就可以了,
	 * @param isSaveCode true:value保存编码，否则保存名称
	 * @return
	 */
	public String getCodeOptionsByAlias(String cfg,String alias,String selectedValue,boolean isSaveCode){
		ArrayList list=getCodeByAlias(cfg,alias);
		StringBuffer sb=new StringBuffer();
		// Read only after getCodeByAlias, so it holds the ModiStatus of this alias.
		int level=codeLevel;
	    int[] lengthIndex=null;
		// Each digit of ModiStatus adds to a running code length. For 246 the lengths are {6,12}:
		// codes of length 6 get two &nbsp; and codes of length 12 get four. Values of 10 or less
		// give no indent.
		if (level>10){
			String t=level+"";
			lengthIndex=new int[t.length()-1];
			int curPadding=Integer.parseInt(t.substring(0,1));
			for(int i=1;i<t.length();i++){
				curPadding+=Integer.parseInt(t.substring(i,i+1));
				lengthIndex[i-1]=curPadding; 
			}
		}
		for(int i=0;i<list.size();i++){
			String[] temp=(String[])list.get(i);
			sb.append("<option value=\"");
			sb.append(isSaveCode?temp[0]:temp[1]);
			sb.append("\"");
			// A null or empty selectedValue marks no option; if several rows match, each one is
			// marked selected.
			if (selectedValue!=null && !selectedValue.equals("")){
				if (isSaveCode){
					if (selectedValue.equals(temp[0])) sb.append(" selected");  //保存编码
				}else{
					if (selectedValue.equals(temp[1])) sb.append(" selected"); //保存名称
				}
			}
			sb.append(">");
			if (lengthIndex!=null){
				// Each level down adds one more paddingObj[0]: two &nbsp; for the first length, four
				// for the second, six for the third.
				for(int x=0;x<lengthIndex.length;x++){
					if (lengthIndex[x]==temp[0].length()){
						for(int p=0;p<=x;p++) sb.append(paddingObj[0]);
					}
				}
			}
			sb.append(temp[1]);
			sb.append("</option>");
		}
      return sb.toString();
	}
	
	/**
	 * 初始化constructAlias数据
	 */
	private void initAssisAlias(){
		// Returns at once when this configuration's marker is present.
		if (tableAlias.get(tempConfig)!=null) return;
		Statement stmt=null;
		ResultSet rs=null;
		synchronized(tableAlias){
			Connection conn=outerConn;
			try{
				if (outerConn==null) conn=ConnectionManager.getInstance().getConnection(tempConfig);
				stmt=conn.createStatement();
				rs=stmt.executeQuery("select Alias,TableName,ItemTableName from assisInputRegister_sys");
				while(rs.next()){
			    	String alias=rs.getString("Alias");
			    	String tableName=rs.getString("TableName");
			    	String itemTableName=rs.getString("ItemTableName");
				    // Rows with any null column are skipped.
				    if (alias!=null && tableName!=null && itemTableName!=null){
				      	tableAlias.put(tempConfig+"_"+alias,new String[]{tableName,itemTableName});
			    	}
				}
				// The marker is set only after every row is read; after an exception it is
				// missing, so the next construction tries again.
				tableAlias.put(tempConfig,tempConfig);
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				if (outerConn==null) ConnectionManager.close(conn);
			}
		}
	}

}
