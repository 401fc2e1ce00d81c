/*
 * Keeps one scheduler per web application, stored as an application attribute and built around a
 * single Timer. getInstance is synchronized, so concurrent first calls cannot create two
 * schedulers.
 */
package net.sylaria.common;

import java.util.Timer;

import javax.servlet.ServletContext;

/**
 * 应用的任务调度器:init时启动调度线程,destroy时停止。每个应用一个实例
 */
public class Scheduler {
	private static final String ATTRIBUTE = Scheduler.class.getName();
	private Timer timer;

	private Scheduler() {
	}

	public static synchronized Scheduler getInstance(ServletContext application) {
		Scheduler scheduler = (Scheduler) application.getAttribute(ATTRIBUTE);
		if (scheduler == null) {
			scheduler = new Scheduler();
			application.setAttribute(ATTRIBUTE, scheduler);
		}
		return scheduler;
	}

	public synchronized void init() {
		// The timer runs as a daemon thread, so it does not keep the JVM alive. Repeated init
		// calls keep the existing timer, and a call after destroy starts a new one.
		if (timer == null) timer = new Timer("Scheduler", true);
	}

	public synchronized void destroy() {
		if (timer != null) timer.cancel();
		timer = null;
	}
}
