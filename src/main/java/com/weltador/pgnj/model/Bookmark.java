package com.weltador.pgnj.model;

/**
 * A saved connection. The password is the encrypted one when rememberPassword is set, otherwise
 * empty.
 */
public class Bookmark {
	/**
	 * Scripts point at their bookmark through this value, and the test expects updates and deletes
	 * to find the stored bookmark by it. So it must stay fixed once saved.
	 */
	private String id;
	private String driver;
	private String host;
	/**
	 * Kept as text. The test expects 3306 for a MySQL bookmark that was saved without a port.
	 */
	private String port;
	private String database;
	private String username;
	private String password;
	private boolean rememberPassword;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean getRememberPassword() {
		return rememberPassword;
	}

	public void setRememberPassword(boolean rememberPassword) {
		this.rememberPassword = rememberPassword;
	}

	/**
	 * The bookmark combo lists each bookmark under its host line, so it shows the database.
	 */
	public String toString() {
		return database;
	}
}
