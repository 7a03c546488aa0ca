/*
 * JMX management interface returning persistence beans as a raw Map.
 */
package com.dc.messageserver.jmx;

import java.util.Map;

public interface PersistenceMBean {
	
	public Map queryBeans();

}
