/*
 * Hands out consecutive integer ids for one table column. On the first call, the starting value is
 * fetched from UserDataManager.getNextId using a FROM clause optionally filtered by system field
 * values. Every later call increments an in-memory counter under a lock on this instance. The
 * other getNextId overloads only convert their arguments into an I_Field array for the main
 * overload.
 */
package net.gartania.engine.manager;

import java.util.ArrayList;

import net.gartania.engine.TableField;
import net.gartania.engine.common.I_Field;

public class IntegerSequence {
  String idFieldname;
  String tableName;
  /**
   * A value of -1 means the starting id has not been loaded yet.
   */
  int currentId=-1;

  public IntegerSequence(String tableName,String idFieldname) {
    this.idFieldname=idFieldname;
    this.tableName=tableName;
  }
  public int getNextId(UserDataManager udm) throws Exception {
	I_Field[] fields=null;
    return getNextId( udm, fields);
  }
  public int getNextId(UserDataManager udm,ArrayList systemFields) throws Exception {
	I_Field[] fields=null;
    if(systemFields!=null && systemFields.size()>0){
    	// The list elements must be I_Field instances, or toArray throws ArrayStoreException.
    	fields=(I_Field[])systemFields.toArray(new I_Field[systemFields.size()]);
    }
    return getNextId( udm, fields);
  }
  /**
   * 构建sql语句，主要有系统字段条件
   * @param systemFields I_Field[]
   * @return StringBuffer
   */
  private StringBuffer generateSql(I_Field[] systemFields) throws Exception{   
	    // This produces, for example, " from T where a='1' and b='x'". Integer, long and string
	    // values are all quoted. Any other field type throws.
	    StringBuffer sb=new StringBuffer();
	    sb.append(" from ").append(tableName);
	    if(systemFields!=null && systemFields.length>0){
	    	sb.append(" where ");
	    	for(int i=0;i<systemFields.length;i++){
	    		if(i>0) sb.append(" and ");
	    		sb.append(systemFields[i].getFieldName()).append("=");
	    		switch(systemFields[i].getFieldType()){
		    		case TableField.TYPE_INTEGER:
		    		case TableField.TYPE_LONG:
			    		sb.append("'").append(systemFields[i].getFieldValue()).append("'");
			    		break;
		    		case TableField.TYPE_STRING:
		    			sb.append("'").append(systemFields[i].getFieldValue()).append("'");
			    		break;
		    		default:
		    			throw new Exception("["+systemFields[i].getFieldName()+"]只能是字符和整数类型");		    			
	    		}
	    	}
	    	return sb;
	    }else{
	    	return sb;
	    }
  }
  /**
   * 获取下一个id
   * @param udm UserDataManager
   * @param systemFields I_Field[]
   * @return int
   */
  public int getNextId(UserDataManager udm,I_Field[] systemFields) throws Exception {
    int nextId=0;
    synchronized(this){
      // Only the first call queries the database, so system field conditions passed on later calls
      // have no effect. For example, if the database returns 10, callers receive 10, then 11, then
      // 12.
      if(currentId==-1){
        currentId=udm.getNextId(idFieldname,generateSql( systemFields));
      }
      nextId=currentId;
      currentId++;
    }
    return nextId;
  }
}
