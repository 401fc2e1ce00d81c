/*
 * Builds MySQL SQL for the template class tree, in which each child's hierarchy code is its
 * parent's code plus three characters. Moving a subtree takes two steps: first mark its rows with
 * a "$" prefix, then replace the marked prefix with the new code.
 */
package net.zalrovia.manager.mysql;

import net.zalrovia.manager.SequenceManager;

public class TemplateClassManager extends net.zalrovia.manager.TemplateClassManager {
	/**
	 * 获取该类自身层次及其已经存在的最大的子类层次的SQL语句
	 * @param 	id　类定义的ID
	 * @return	String SQL语句
	 */
	protected String getChildHierarchySql(int id){
		// The first row is the class's own code, and the second is the largest direct child code,
		// with the same prefix and exactly three more characters. For example, "001" has children
		// such as "001002".
		String sql="select hierarchy,0 from templateClassDefine_sys where Id="+id+" union "+
	               "select max(a.hierarchy),0 from templateClassDefine_sys a,templateClassDefine_sys b where "+
	               "b.id="+id+" and "+
	               "left(a.hierarchy,length(b.hierarchy))=b.hierarchy "+
	               "and length(a.hierarchy)=length(b.hierarchy)+3";
		return sql;  
	}
	/**
	 * 获取最大的顶层模板类层次的SQL语句
	 * @return	String SQL语句
	 */
	protected String getTopHierarchySql(){
		String sql="select max(hierarchy) from templateClassDefine_sys where length(hierarchy)=3";
		return sql;
	}
	/**
	 * 添加模板类的sql
	 * @return String
	 */
	protected String getAddTemplateClassSql(){
		// Uses the "tclass" sequence when it yields a positive value, and otherwise max(Id)+1.
		int seq=new SequenceManager("tclass",conn).getNextSequence();
		String id=null;
		if(seq>0){
			id="IFNULL(max("+seq+"),"+seq+")"; 
		}else{
			id="IFNULL(max(Id),0)+1";
		}
		String sql=" insert into templateClassDefine_sys(Id ,parentId,name,hierarchy) select "+id+",?,?,?  from templateClassDefine_sys";
		return sql;
	}
	
	/**
	 * 更新子树的sql
	 * @param len
	 * @param oldHierarchy
	 * @return String
	 */
	protected String getUpdateTemplateClassSql(String len,String oldHierarchy){
		// The "$" prefix sets the subtree apart so that getOrderOneTemplateClass can find exactly
		// these rows.
		return "update templateClassDefine_sys  set hierarchy=concat('$',hierarchy) where left(hierarchy,"+len+") in('"+oldHierarchy+"')";
	}
	/**
	 * 将带"$"标记的子树层次替换为新层次的sql
	 * @param resHierarchy
	 * @param newHierarchy
	 * @return String
	 */
	protected String getOrderOneTemplateClass(String resHierarchy,String newHierarchy){
		// For example, with "001" and "004", the row "$001005" keeps the substring from position
		// 5, "005", and becomes "004005".
		return "update templateClassDefine_sys set hierarchy="+
					"concat('"+newHierarchy+"',substring(hierarchy,"+
					(resHierarchy.length()+2)+"))"+
					" where left(hierarchy,"+(resHierarchy.length()+1)+")='"+
					"$"+resHierarchy+"'";
	}
}
