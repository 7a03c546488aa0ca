/*
 * Serves JNDI lookups for the queue client from one connection factory built in the constructor.
 * lookup hands out that shared factory for the name "ConnectionFactory" and a newly made
 * destination for every other name. Subclasses change only the two create hooks, as TopicContext
 * does for topics. Binding, renaming and subcontext changes throw OperationNotSupportedException,
 * and so does listing. The environment is a private copy that can still be edited through
 * addToEnvironment and removeFromEnvironment.
 */
package com.dc.messageclient.jndi;

import java.net.URI;
import java.util.Hashtable;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import org.apache.log4j.Logger;

import com.dc.messageclient.impl.ConnectionImpl;
import com.dc.messageclient.impl.jms.MessageServerConnectionFactory;
import com.dc.messageclient.impl.jms.MessageServerQueue;

/**
 * The JNDI context of the queues: it connects to the admin address of
 * Context.PROVIDER_URL (tcp://host:port). The connection factory's name gives
 * the connection factory, any other name a destination of that name. Being
 * read-only, it refuses binding.
 */
public class ReadOnlyContext implements Context {

	public static final String CONNECTION_FACTORY = "ConnectionFactory";

	private static Logger log = Logger.getLogger(ReadOnlyContext.class);

	/**
	 * Copy of the constructor's table, so later changes here leave the caller's Hashtable
	 * untouched and the reverse.
	 */
	private Hashtable environment;

	/**
	 * Made once in the constructor and returned to every lookup of the factory name.
	 */
	private Object connectionFactory;

	/**
	 * Reads PROVIDER_URL from the caller's table, builds the factory through the hook, and turns
	 * any failure into a NamingException whose root cause is the original.
	 */
	@SuppressWarnings("unchecked")
	public ReadOnlyContext(Hashtable env) throws NamingException {
		this.environment = new Hashtable(env);
		try {
			// A missing PROVIDER_URL (new URI of null throws NullPointerException), a non-String
			// value or a malformed URI all land in the catch below, like a failed connection.
			connectionFactory = createConnectionFactory(new URI((String) env.get(PROVIDER_URL)));
		} catch (Exception e) {
			log.error("connect to " + env.get(PROVIDER_URL) + " failed", e);
			NamingException ne = new NamingException("Could not connect to " + env.get(PROVIDER_URL));
			ne.setRootCause(e);
			throw ne;
		}
	}

	/**
	 * Runs from the constructor, before a subclass constructor body has run, so an override must
	 * not rely on fields the subclass sets.
	 */
	protected Object createConnectionFactory(URI providerURL) throws Exception {
		return new MessageServerConnectionFactory(new ConnectionImpl(providerURL));
	}

	/**
	 * Nothing is cached: two lookups of the same name give two distinct destination objects.
	 */
	protected Object createDestination(String name) {
		return new MessageServerQueue(name);
	}

	/**
	 * The factory match is exact and case-sensitive; any other string, null included, is taken as
	 * a destination name.
	 */
	public Object lookup(String name) throws NamingException {
		if (CONNECTION_FACTORY.equals(name)) {
			return connectionFactory;
		}
		return createDestination(name);
	}

	/**
	 * A Name is flattened to its string form, so a composite such as a/b is looked up as the
	 * single name "a/b".
	 */
	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	private NamingException readOnly() {
		return new OperationNotSupportedException("read-only context");
	}

	public void bind(Name name, Object obj) throws NamingException {
		throw readOnly();
	}

	public void bind(String name, Object obj) throws NamingException {
		throw readOnly();
	}

	public void rebind(Name name, Object obj) throws NamingException {
		throw readOnly();
	}

	public void rebind(String name, Object obj) throws NamingException {
		throw readOnly();
	}

	public void unbind(Name name) throws NamingException {
		throw readOnly();
	}

	public void unbind(String name) throws NamingException {
		throw readOnly();
	}

	public void rename(Name oldName, Name newName) throws NamingException {
		throw readOnly();
	}

	public void rename(String oldName, String newName) throws NamingException {
		throw readOnly();
	}

	public void destroySubcontext(Name name) throws NamingException {
		throw readOnly();
	}

	public void destroySubcontext(String name) throws NamingException {
		throw readOnly();
	}

	public Context createSubcontext(Name name) throws NamingException {
		throw readOnly();
	}

	public Context createSubcontext(String name) throws NamingException {
		throw readOnly();
	}

	public NamingEnumeration list(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration list(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	public NamingEnumeration listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException();
	}

	/**
	 * No links are followed; this is a plain lookup.
	 */
	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	public NameParser getNameParser(Name name) throws NamingException {
		return getNameParser(name.toString());
	}

	/**
	 * The name argument is ignored; every string is parsed as a CompositeName.
	 */
	public NameParser getNameParser(String name) throws NamingException {
		return new NameParser() {
			public Name parse(String name) throws NamingException {
				return new CompositeName(name);
			}
		};
	}

	/**
	 * Clones the prefix so addAll does not change the caller's Name; prefix a with name b gives
	 * a/b.
	 */
	public Name composeName(Name name, Name prefix) throws NamingException {
		return ((Name) prefix.clone()).addAll(name);
	}

	public String composeName(String name, String prefix) throws NamingException {
		return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
	}

	/**
	 * Returns the previous value or null; Hashtable throws NullPointerException for a null name or
	 * value.
	 */
	@SuppressWarnings("unchecked")
	public Object addToEnvironment(String propName, Object propVal) throws NamingException {
		return environment.put(propName, propVal);
	}

	public Object removeFromEnvironment(String propName) throws NamingException {
		return environment.remove(propName);
	}

	/**
	 * A shallow copy, so callers cannot change this context's table through it.
	 */
	public Hashtable getEnvironment() throws NamingException {
		return (Hashtable) environment.clone();
	}

	/**
	 * Does nothing; the connection factory made in the constructor is not released here.
	 */
	public void close() throws NamingException {
	}

	public String getNameInNamespace() throws NamingException {
		return "";
	}

}
