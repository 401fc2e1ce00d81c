package net.belsanor;

import net.gartania.engine.TableObject;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;

public class NewApproveAction implements I_TemplateAction {

	/**
	 * Constructor for NewApproveAction.
	 */
	public NewApproveAction() {
		super();
	}

	public int execute(TemplateContext context) throws Exception {

		TableObject[] tables=context.getTables();//获取数据表
		TableObject sb_approveInstance=null;
		if (tables!=null)
		{
			for (int i=0;i<tables.length;i++){
				// Takes the first table whose name matches, ignoring case.
				if (tables[i].getTableName().equalsIgnoreCase("sb_approveInstance")){
					sb_approveInstance=tables[i];
					break;
				}
			}
			
			// Only for a new record: hands the row's Guid to the parent page through the
			// "javascript" request attribute. Both branches return 1.
			if (sb_approveInstance!=null&&sb_approveInstance.getActionType()==TableObject.ACTION_NEW){
				String guid=sb_approveInstance.getFieldByName("Guid").getFieldValue();
				context.getRequest().setAttribute("javascript","parent.setUpdateMode('"+guid+"')");
			}
			return 1;
		}
		else{
			return 1;
		}
		
		
	}

	public String getErrorMessage() {
		return null;
	}

}
