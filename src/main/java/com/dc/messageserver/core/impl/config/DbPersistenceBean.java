/*
 * Describes a database persistence: JDBC driver, URL, credentials, pool size and statement
 * pooling, all fixed at construction.
 */
package com.dc.messageserver.core.impl.config;

public class DbPersistenceBean extends PersistenceBean {

	/**
	 * Needed because PersistenceBean is Serializable; a fixed value keeps serialized copies
	 * readable across recompiles.
	 */
	private static final long serialVersionUID = 1L;

	private String driver;
	private String url;
	private String username;
	private String password;
	private int maxactive;
	private boolean poolpreparedstatements;

	public DbPersistenceBean(String name, String driver, String url, String username, String password,
			int maxactive, boolean poolpreparedstatements) {
		super(name);
		this.driver = driver;
		this.url = url;
		this.username = username;
		this.password = password;
		this.maxactive = maxactive;
		this.poolpreparedstatements = poolpreparedstatements;
	}

	/**
	 * Reports the database type constant, so callers can tell this from other persistence kinds.
	 */
	public String getType() {
		return VAL_TYPE_DB;
	}

	public String getDriver() {
		return driver;
	}

	public String getUrl() {
		return url;
	}

}
