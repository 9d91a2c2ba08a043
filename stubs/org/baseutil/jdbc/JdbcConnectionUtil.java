package org.baseutil.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.baseutil.log.Log;

/**
 * Stand-in for the outside library org.baseutil.jdbc: opens connections with the url, user and
 * password in jdbc.properties on the classpath.
 */
public class JdbcConnectionUtil {
	private static final Properties settings = new Properties();
	static {
		try (InputStream in = JdbcConnectionUtil.class.getClassLoader().getResourceAsStream("jdbc.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Returns null when no connection can be had.
	 */
	public static Connection getConnection() {
		try {
			return DriverManager.getConnection(settings.getProperty("jdbc.url"), settings.getProperty("jdbc.user"),
					settings.getProperty("jdbc.password"));
		} catch (SQLException e) {
			Log.war("Can't get connection: " + e.getMessage());
			return null;
		}
	}

	public static void close(ResultSet resultSet, Statement statement, Connection connection) {
		for (AutoCloseable closeable : new AutoCloseable[] { resultSet, statement, connection }) {
			try {
				if (closeable != null) {
					closeable.close();
				}
			} catch (Exception e) {
				Log.err(e);
			}
		}
	}
}
