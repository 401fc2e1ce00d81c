/*
 * Creates a database-specific AddRuleManager subclass by reflection and supplies shared helpers
 * for new key values. getNextGUID returns a fresh GUID string. getNextNumber hands out numeric
 * ids. The first request for a referenced field queries the database through AddOne. Later
 * requests increment the max id cached on that TableField while holding a lock on it.
 */
package net.gartania.engine.manager;

import java.sql.Connection;

import net.gartania.engine.TableField;
import net.sylaria.common.A_DbManager;
import net.sylaria.util.GUID;

/**
 * <p>Description: 获取全局唯一id管理器</p>
 */

public abstract class AddRuleManager{
  public static AddRuleManager getInstance(){
    return getInstance(null);
  }

  public static AddRuleManager getInstance(String db_Type) {
    AddRuleManager arm=null;
    String pkName=db_Type;
    try{
      if(pkName==null)pkName=A_DbManager.DEFAULT_DATABASE;
      // The class is loaded from a subpackage named after the database type. Any failure is
      // printed and null is returned.
      arm=(AddRuleManager)Class.forName("net.gartania.engine.manager." + pkName + ".AddRuleManager").newInstance();
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return arm;
  }


  protected abstract String getAddOneSql(int addOneID,int increase,String Tablename,String Fieldname);

  String getNextGUID(){
    return new GUID().toString();
  }

  String getNextNumber(Connection conn,TableField theField,String sql)throws Exception{
    int maxId=0;
    TableField field=theField.getReferField();
    if(field!=null&&field.getMaxIdValue()>0){
      //save this operation!
      synchronized(field){
        field.setMaxIdValue(field.getMaxIdValue()+1);
        maxId=field.getMaxIdValue();
      }
    }else{
      //need query database!
      if(field==null) return new AddOne(conn,theField,sql,this).getNextNumber()+"";
      synchronized(field){
        // This is re-checked inside the lock so that only one thread queries when several arrive
        // while the cache is still zero.
        if(field.getMaxIdValue()==0){
          maxId=new AddOne(conn,theField,sql,this).getNextNumber();
          field.setMaxIdValue(maxId);
        }else{
          field.setMaxIdValue(field.getMaxIdValue()+1);
          maxId=field.getMaxIdValue();
        }
      }
    }
    return maxId+"";
  }
}
