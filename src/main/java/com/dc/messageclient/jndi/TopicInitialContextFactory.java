/*
 * JNDI initial context factory that builds a new TopicContext from the given environment on every
 * call.
 */
package com.dc.messageclient.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class TopicInitialContextFactory implements InitialContextFactory {
	public Context getInitialContext(Hashtable environment) throws NamingException {
		return new TopicContext(environment);
	}
}
