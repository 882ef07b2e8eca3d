// Stand-in for the agent SDK's driver wrapper: the agent is host code that can't be had here.
// DriverManager only hands out drivers that the caller's class loader can see; this class can be seen,
// so it lets a driver loaded by another class loader be used through DriverManager.
package com.zenrano.xcommon;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class CDriverWrapper implements Driver {
	private final Driver driver;

	public CDriverWrapper(Driver driver) {
		this.driver = driver;
	}

	public Connection connect(String url, Properties info) throws SQLException {
		return driver.connect(url, info);
	}

	public boolean acceptsURL(String url) throws SQLException {
		return driver.acceptsURL(url);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return driver.getPropertyInfo(url, info);
	}

	public int getMajorVersion() {
		return driver.getMajorVersion();
	}

	public int getMinorVersion() {
		return driver.getMinorVersion();
	}

	public boolean jdbcCompliant() {
		return driver.jdbcCompliant();
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return driver.getParentLogger();
	}
}
