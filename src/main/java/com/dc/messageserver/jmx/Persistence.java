/*
 * Exposes over JMX the persistence configurations held by the broker bean that ServerManager
 * provides.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.ServerManager;

import java.util.Map;

public class Persistence implements PersistenceMBean {

	@SuppressWarnings("rawtypes")
	public Map queryBeans() {
		return ServerManager.getBrokerBean().getPersistences();
	}

}
