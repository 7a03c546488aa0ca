package com.dc.messageserver.core.interfaces.config;

/**
 * 
 * Persistence Configuration data
 *
 */
public interface IPersistenceBean {
	
	/*
	 * common property name , appeared at every type persistences
	 */
	static final String ATTR_NAME = "name";
	static final String ATTR_TYPE = "type";
	static final String ATTR_CLASS = "class";
	
	/*
	 * common type property value
	 */
	static final String VAL_TYPE_DB = "db";
	static final String VAL_TYPE_FILE = "file";
	
	/*
	 * file specified property name
	 */
	static final String ATTR_FILES = "files";
	static final String ATTR_MESSAGENUMBER = "messagenumber";
	
	/*
	 * DB specified property name
	 */
	static final String ATTR_DRIVER = "driver";
	static final String ATTR_URL = "url";
	static final String ATTR_USERNAME = "username";
	static final String ATTR_PASSWORD = "password";
	static final String ATTR_MAXACTIVE = "maxactive";
	static final String ATTR_POOLPREPAREDSTATEMENTS = "poolpreparedstatements";
	
}
