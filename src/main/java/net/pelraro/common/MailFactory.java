/*
 * Creates a mail store. Only the database store, type 1, is supported, and any other type throws.
 */
package net.pelraro.common;

import net.pelraro.content.opt.MailStoreDataBase;
import net.sylaria.common.ConnectionManager;

/**
 * 邮件存储的工厂
 */
public class MailFactory {
	/** 数据库存储 */
	public static final int STORE_DATABASE = 1;

	/**
	 * @param type 1:数据库存储(连接取自配置,close时关闭)
	 */
	public static I_MailStore getInstance(int type) throws Exception {
		if (type != STORE_DATABASE) throw new Exception("不支持的邮件存储类型:" + type);
		MailStoreDataBase store = MailStoreDataBase.getInstance();
		// The store gets its connection from ConnectionManager, so the caller should call close on
		// the returned store to release it.
		store.setConnection(ConnectionManager.getInstance().getConnection());
		return store;
	}
}
