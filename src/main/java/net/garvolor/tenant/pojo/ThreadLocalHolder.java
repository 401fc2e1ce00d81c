/*
 * Holds the current user and tenant id for each thread. A value is visible only to the thread that
 * set it and stays there until set again, so each request should set both before reading them.
 */
package net.garvolor.tenant.pojo;

import net.garvolor.model.Person;

/**
 * 当前线程(请求)的用户和租户
 */
public class ThreadLocalHolder {
	private static final ThreadLocal<Person> person = new ThreadLocal<Person>();
	private static final ThreadLocal<String> tenantId = new ThreadLocal<String>();

	public static void setPerson(Person p) { person.set(p); }
	public static Person getPerson() { return person.get(); }
	public static void setTenantId(String id) { tenantId.set(id); }
	public static String getTenantId() { return tenantId.get(); }
}
