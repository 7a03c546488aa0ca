/*
 * Returns the timeout processor names held by the shared Config singleton.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.util.Set;

public class TimeOutProcessors implements TimeOutProcessorsMBean
{
	public Set<String> loadAllTimeOutProcessors()
	{
		try
		{
			return Config.getInstance().getAllTimeOutPro();
		}
		catch (ConfigurationException e)
		{
			// On a configuration failure the trace is printed and null is returned.
			e.printStackTrace();
		}
		return null;
	}
}
