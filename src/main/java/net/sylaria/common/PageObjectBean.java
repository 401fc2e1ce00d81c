/*
 * Carries one page of query results together with the numbers needed to page through them. It only
 * stores values: nothing here derives a page count or checks that the current page fits within the
 * total.
 */
package net.sylaria.common;

/**
 * 分页数据:每页大小、当前页、总记录数和当前页的数据(数组或列表)
 */
public class PageObjectBean {
	private int pageSize;
	private int currentPage;
	private int totalRecordCount;
	/**
	 * Declared as Object so that either an array or a list can be stored; readers must cast to
	 * whichever type the producer put in.
	 */
	private Object listObject;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getTotalRecordCount() {
		return totalRecordCount;
	}

	public void setTotalRecordCount(int totalRecordCount) {
		this.totalRecordCount = totalRecordCount;
	}

	public Object getListObject() {
		return listObject;
	}

	public void setListObject(Object listObject) {
		this.listObject = listObject;
	}
}
