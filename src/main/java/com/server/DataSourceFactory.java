/*
 * Builds a HikariCP connection pool the first time it is asked for, using the URL, user name and
 * password read from db.properties. Later calls return that same pool. The method is synchronized,
 * so two first calls at once cannot build two pools.
 */
package com.server;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.zaxxer.hikari.HikariDataSource;

public class DataSourceFactory {

	private static Logger LOGGER = Logger.getLogger(DataSourceFactory.class.getName());

	private static DataSource dataSource;

	// The DataSource of the settings file db.properties, made once and shared by every request
	public static synchronized DataSource getOracleDataSource() {
		if (dataSource == null) {
			Properties props = new Properties();
			// The relative path is resolved against the process's working directory. If the read
			// fails, the error is logged and rethrown unchecked, and dataSource stays null, so the
			// next call tries again.
			try (InputStream in = new FileInputStream("db.properties")) {
				props.load(in);
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, "Error al leer db.properties");
				throw new UncheckedIOException(e);
			}
			HikariDataSource hikariDataSource = new HikariDataSource();
			// getProperty returns null for any key missing from the file, and that null is passed
			// to the pool unchanged.
			hikariDataSource.setJdbcUrl(props.getProperty("ORACLE_DB_URL"));
			hikariDataSource.setUsername(props.getProperty("ORACLE_DB_USERNAME"));
			hikariDataSource.setPassword(props.getProperty("ORACLE_DB_PASSWORD"));
			dataSource = hikariDataSource;
		}
		return dataSource;
	}
}
