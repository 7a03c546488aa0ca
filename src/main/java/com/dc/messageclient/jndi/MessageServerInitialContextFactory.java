/*
 * JNDI initial context factory that builds a ReadOnlyContext from the caller's environment table.
 */
package com.dc.messageclient.jndi;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class MessageServerInitialContextFactory implements InitialContextFactory {
    public MessageServerInitialContextFactory() {
    }

    public Context getInitialContext(Hashtable environment) throws NamingException {
        return createContext(environment);
    }

    /**
     * This is a protected hook that a subclass can override to supply a different ReadOnlyContext,
     * since getInitialContext always delegates here.
     */
    protected ReadOnlyContext createContext(Hashtable environment) throws NamingException {
        return new ReadOnlyContext(environment);
    }
}
