/*
 * Connects to a broker's MBean server over JMX/RMI and wraps the broker's management operations as
 * method calls. The two-argument getInstance takes the username and password from the jmxcontext
 * configuration. One client is cached per host:port. On connecting, it finds the domain of the
 * MBean named brokerService, and each later call builds its ObjectName as domain:name=<name> in
 * that domain.
 */
package com.dc.messageserver.console;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.JmxContextBean;
import com.dc.messageserver.core.impl.config.PersistenceBean;
import com.dc.messageserver.core.interfaces.ConfigurationException;

/**
 * JMX client of the MBeans that JMXAgent registers on the jmxcontext port.
 */
public class RMIClient {

	private static Logger logger = Logger.getLogger(RMIClient.class);

	/**
	 * Keyed by "host:port" and touched only inside the synchronized getInstance, so concurrent
	 * callers share one connection per address.
	 */
	private static Map<String, RMIClient> instances = new HashMap<String, RMIClient>();

	private MBeanServerConnection connection;
	private String domain;

	private RMIClient(String host, int port, String username, String password)
			throws IOException, MalformedObjectNameException {
		// The RMI connector address looks up the stub bound as jmxrmi in the RMI registry at
		// host:port. The credentials go in as a two-element array under JMXConnector.CREDENTIALS.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
		connection = JMXConnectorFactory.connect(url,
				Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { username, password }))
				.getMBeanServerConnection();
		// Takes its domain from the brokerService MBean; if the pattern matches in several
		// domains, the last one iterated wins.
		for (ObjectName name : connection.queryNames(new ObjectName("*:name=brokerService"), null)) {
			domain = name.getDomain();
		}
		if (logger.isInfoEnabled()) {
			logger.info("connected to " + url + ", domain " + domain);
		}
	}

	/** The client of host:port, logged in with the username and password of the <jmxcontext> of messageserver.xml */
	public static RMIClient getInstance(String host, int port) throws IOException, MalformedObjectNameException {
		// Reads the credentials on every call, although they are used only when no client is
		// cached yet. A configuration error surfaces as an IOException.
		JmxContextBean jmxContext;
		try {
			jmxContext = Config.getInstance().getJmxContext();
		} catch (ConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
		return getInstance(host, port, jmxContext.getUsername(), jmxContext.getPassword());
	}

	public static synchronized RMIClient getInstance(String host, int port, String username, String password)
			throws IOException, MalformedObjectNameException {
		// A cached client is returned whatever username and password are passed now. A failed
		// connection caches nothing, so the next call tries again.
		RMIClient instance = instances.get(host + ":" + port);
		if (instance == null) {
			instance = new RMIClient(host, port, username, password);
			instances.put(host + ":" + port, instance);
		}
		return instance;
	}

	public static RMIClient getRMIClient(String host, int port) throws IOException, MalformedObjectNameException {
		return getInstance(host, port);
	}

	private ObjectName name(String name) throws IOException {
		try {
			// A malformed name becomes an IOException, so callers face only the exceptions already
			// declared.
			return new ObjectName(domain + ":name=" + name);
		} catch (MalformedObjectNameException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public boolean stopBroker() throws IOException, InstanceNotFoundException, MBeanException, ReflectionException {
		return (Boolean) connection.invoke(name("brokerService"), "stop", null, null);
	}

	public List<ObjectName> getMBeanNameList() throws IOException, MalformedObjectNameException {
		return new ArrayList<ObjectName>(connection.queryNames(new ObjectName(domain + ":*"), null));
	}

	public AttributeList getAttributes(ObjectName name)
			throws IOException, InstanceNotFoundException, IntrospectionException, ReflectionException {
		// Asks the MBean for its attribute names, then fetches them all in one round trip. Per
		// JMX, attributes that cannot be read are left out of the returned list rather than
		// failing the call.
		MBeanAttributeInfo[] infos = connection.getMBeanInfo(name).getAttributes();
		String[] names = new String[infos.length];
		for (int i = 0; i < infos.length; i++) {
			names[i] = infos[i].getName();
		}
		return connection.getAttributes(name, names);
	}

	@SuppressWarnings("unchecked")
	public Map<String, PersistenceBean> getPersistences()
			throws IOException, InstanceNotFoundException, MBeanException, ReflectionException {
		return (Map<String, PersistenceBean>) connection.invoke(name("persistence"), "queryBeans", null, null);
	}

	public boolean addQueue(String queueName, Long queueDepeth, Long maxMsgLength, Integer transferThreadPoolSize,
			Boolean isPersistent, String queueProtocal, String queueHost, Integer queuePort, String connectorName,
			String persistentName, long timeOut, String timeoutProcessName) throws IOException,
			InstanceNotFoundException, MalformedObjectNameException, MBeanException, ReflectionException {
		Object[] params = { queueName, queueDepeth, maxMsgLength, transferThreadPoolSize, isPersistent,
				queueProtocal, queueHost, queuePort, connectorName, persistentName, timeOut, timeoutProcessName };
		// The signature must match the queueManager operation in order and types. The boxed Long,
		// Integer and Boolean arguments are declared as long, int and boolean so that the server
		// unboxes them.
		String[] signature = { String.class.getName(), long.class.getName(), long.class.getName(),
				int.class.getName(), boolean.class.getName(), String.class.getName(), String.class.getName(),
				int.class.getName(), String.class.getName(), String.class.getName(), long.class.getName(),
				String.class.getName() };
		return (Boolean) connection.invoke(name("queueManager"), "addQueue", params, signature);
	}

	public boolean deleteQueue(String queueName)
			throws IOException, InstanceNotFoundException, MBeanException, ReflectionException {
		return (Boolean) connection.invoke(name("queueManager"), "deleteQueue", new Object[] { queueName },
				new String[] { String.class.getName() });
	}

	public long getMessageCount(String queueName)
			throws IOException, InstanceNotFoundException, MBeanException, ReflectionException {
		// Each queue has its own MBean named queue_ plus the queue name; for example, queue1 is
		// domain:name=queue_queue1.
		return (Long) connection.invoke(name("queue_" + queueName), "reloadMessageCount", null, null);
	}

}
