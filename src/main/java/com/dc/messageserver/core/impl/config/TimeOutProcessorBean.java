package com.dc.messageserver.core.impl.config;

/**
 * A time-out processor: its name and the class that implements it.
 */
public class TimeOutProcessorBean {

	private String name;
	private String implClass;

	public TimeOutProcessorBean(String name, String implClass) {
		this.name = name;
		this.implClass = implClass;
	}

	public String getName() {
		return name;
	}

	public String getImplClass() {
		return implClass;
	}

}
