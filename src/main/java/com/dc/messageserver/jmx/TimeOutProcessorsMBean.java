/*
 * Declares one JMX operation listing the timeout processor names.
 */
package com.dc.messageserver.jmx;

import java.util.Set;

public interface TimeOutProcessorsMBean
{
	/**
	 * 加载所有超时处理类
	 */
	public Set<String> loadAllTimeOutProcessors();
}
