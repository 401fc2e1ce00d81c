/*
 * MySQL form of the add-rule SQL for next numbers.
 */
package net.gartania.engine.manager.mysql;

public class AddRuleManager extends net.gartania.engine.manager.AddRuleManager {

	/**
	 * 字段的下一个编号:已有最大值(没有记录时为addOneID)加increase
	 */
	@Override
	protected String getAddOneSql(int addOneID, int increase, String tableName, String fieldName) {
		// (0, 1, "news", "Id") gives "select IFNULL(max(Id),0)+1 from news".
		return "select IFNULL(max(" + fieldName + ")," + addOneID + ")+" + increase + " from " + tableName;
	}
}
