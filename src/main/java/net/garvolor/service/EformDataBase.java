/*
 * Gives the form engine JDBC connections, each opened from the data source behind the Spring bean
 * routerJdbcTemplate, which is looked up once when the class loads.
 */
package net.garvolor.service;

import java.sql.Connection;

import net.garvolor.common.util.ContextUtil;
import net.sylaria.common.I_DataBaseConnector;

import org.springframework.jdbc.core.JdbcTemplate;

public class EformDataBase implements I_DataBaseConnector {
	public static JdbcTemplate jdbcTemplate = (JdbcTemplate) ContextUtil.getBean("routerJdbcTemplate");

	@Override
	public Connection getConnection() throws Exception {
		return jdbcTemplate.getDataSource().getConnection();
	}

}
