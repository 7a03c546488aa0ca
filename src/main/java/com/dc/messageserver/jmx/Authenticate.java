/*
 * Checks JMX login credentials against the username and password in the shared Config's JMX
 * context, and lets a caller who passes that check replace the password.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.JmxContextBean;
import com.dc.messageserver.core.interfaces.ConfigurationException;

public class Authenticate implements AuthenticateMBean {

	private Config config;

	public Authenticate() {
		try {
			config = Config.getInstance();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}
	}

	public boolean checking(String userName, String password) {
		JmxContextBean jmxContextBean = config.getJmxContext();
		if (jmxContextBean.getUsername().equals(userName)
				&& jmxContextBean.getPassword().equals(password)) {
			return true;
		}
		return false;
	}

	/**
	 * The old password must pass checking first or nothing changes; a failure inside
	 * Config.resetPassword is printed and also yields false.
	 */
	public boolean resetPassword(String userName, String oldPW, String newPW) {
		if (!checking(userName, oldPW)) {
			return false;
		}
		try {
			config.resetPassword(newPW);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
