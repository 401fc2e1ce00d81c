/*
 * Describes the logged-in user and is Serializable because it is stored in the HTTP session. Only
 * isSuperAdminUser holds logic; the rest is getters and setters.
 */
package net.sylaria.common;

import java.io.Serializable;

/**
 * 登录用户信息,保存在会话属性user_Info中
 */
public class Operator implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * 超级管理员的登录标识:只有以此标识登录的用户才能维护全局设置
	 */
	public static final String SUPER_ADMIN_USER_ID = "admin";

	private String userId;
	private String userName;
	private String orgName;
	private long loginTime;
	private int userType;
	private boolean isCheck;
	private String message;

	public boolean isSuperAdminUser() {
		// Calling equals on the constant makes a null userId yield false. The match is
		// case-sensitive, so "Admin" is not the super admin.
		return SUPER_ADMIN_USER_ID.equals(userId);
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
