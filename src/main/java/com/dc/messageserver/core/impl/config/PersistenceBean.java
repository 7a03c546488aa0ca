package com.dc.messageserver.core.impl.config;

import java.io.Serializable;

import com.dc.messageserver.core.interfaces.config.IPersistenceBean;

/**
 * A persistence of the broker; it travels to the console over JMX.
 */
public abstract class PersistenceBean implements IPersistenceBean, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	protected PersistenceBean(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public abstract String getType();

}
