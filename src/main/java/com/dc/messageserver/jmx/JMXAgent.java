/*
 * Runs a single JMX agent that builds its own MBeanServer and an RMI connector server from the JMX
 * settings in Config, then registers the message server's management beans under one domain.
 * getInstance creates the agent once, and construction creates the RMI registry and the connector.
 * start launches the connector on a daemon thread. stop unregisters each bean the agent recorded,
 * stops the connector and releases the MBeanServer. Remote logins must pass the same username and
 * password check that Authenticate applies.
 */
package com.dc.messageserver.jmx;

import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.JmxContextBean;
import com.dc.messageserver.core.interfaces.ConfigurationException;

import java.io.IOException;
import java.rmi.registry.LocateRegistry;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;

public class JMXAgent {

	private static JMXAgent agent = null;
	private static Config conf = null;
	private static Logger logger = Logger.getLogger(JMXAgent.class);

	/**
	 * Builds the agent from Config on the first call only, so later calls return the same agent
	 * even if the JMX settings in Config change; synchronization keeps two threads from both
	 * creating it.
	 */
	public synchronized static JMXAgent getInstance()
			throws IOException, ConfigurationException {
		if (agent == null) {
			conf = Config.getInstance();
			JmxContextBean jmxContext = conf.getJmxContext();
			String connectorProtocal = jmxContext.getProtocol();
			String host = jmxContext.getHost();
			int connectorPort = jmxContext.getPort();
			String domainName = jmxContext.getJmxdomainname();
			agent = new JMXAgent(connectorProtocal, host, connectorPort,
					domainName);
		}
		return agent;
	}

	/**
	 * These defaults stay in effect whenever the constructor rejects the configured value.
	 */
	private String connectorPath = "/jmxrmi";
	private int connectorPort = 1099;
	private String connectorProtocal = "rmi";
	private JMXConnectorServer connectorServer = null;
	private String domainName = "com.dc.messageserver";
	private String host = "127.0.0.1";
	private boolean isStarted = false;
	private MBeanServer mbeanServer = null;

	private String prefix;

	/**
	 * Maps each short name passed to regist to its full ObjectName, so stop can unregister exactly
	 * the beans this agent added.
	 */
	private Hashtable<String, ObjectName> registeredMBeans = new Hashtable<String, ObjectName>();

	private int rmiServerPort;

	/**
	 * Each argument replaces its default only if usable: a non-empty protocol or domain, a
	 * non-blank host, and a port from 1 to 65535, so port 0 or 70000 keeps 1099.
	 */
	private JMXAgent(String connectorProtocal, String host, int connectorPort,
			String domainName) throws IOException {
		if (connectorProtocal != null && !connectorProtocal.equals("")) {
			this.connectorProtocal = connectorProtocal;
		}
		if (connectorPort > 0 && connectorPort < 65536) {
			this.connectorPort = connectorPort;
		}
		if (domainName != null && !domainName.equals("")) {
			this.domainName = domainName;
		}
		if (host != null && !host.trim().equals("")) {
			this.host = host;
		}

		// With the default domain, a bean registered as queue_orders gets the ObjectName
		// com.dc.messageserver:name=queue_orders.
		this.prefix = this.domainName + ":name=";

		// Comes last because createMBServer reads the protocol, host and port settled above.
		mbeanServer = createMBServer();
	}

	private void createJMXConnectorServer(MBeanServer mbeanServer)
			throws IOException {
		try {
			// Errors, such as a registry already exported on this port, are only logged so
			// construction continues.
			LocateRegistry.createRegistry(connectorPort);
		} catch (Throwable e) {
			logger.error("Failed to create local registry", e);
		}

		String rmiServer = "";
		// When rmiServerPort is zero the URL has no host:port before /jndi, so RMI picks the port
		// for the connector's server object.
		if (rmiServerPort != 0) {
			rmiServer = "localhost:" + rmiServerPort;
		}

		String serviceURL = "service:jmx:rmi://" + rmiServer + "/jndi/"
				+ connectorProtocal + "://" + host + ":" + connectorPort
				+ connectorPath;
		JMXServiceURL url = new JMXServiceURL(serviceURL);

		// only the <jmxcontext> username and password may connect
		final Authenticate authenticate = new Authenticate();
		Map<String, Object> environment = new HashMap<String, Object>();
		// Accepts only a String array of exactly two entries, username then password, that passes
		// Authenticate.checking; the read-only Subject it returns carries a JMXPrincipal for that
		// username, and anything else raises SecurityException, which refuses the connection.
		environment.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
			public Subject authenticate(Object credentials) {
				if (credentials instanceof String[] && ((String[]) credentials).length == 2
						&& authenticate.checking(((String[]) credentials)[0], ((String[]) credentials)[1])) {
					return new Subject(true, Collections.singleton(new JMXPrincipal(((String[]) credentials)[0])),
							Collections.emptySet(), Collections.emptySet());
				}
				throw new SecurityException("Invalid JMX username or password");
			}
		});
		// The connector is only created here; start() is what begins accepting clients.
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url,
				environment, mbeanServer);
	}

	private MBeanServer createMBServer() throws IOException {
		// MBeanServerFactory keeps a reference to this server until stop releases it, and the name
		// given becomes its default domain.
		MBeanServer mbServer = MBeanServerFactory
				.createMBeanServer("messageServer");
		createJMXConnectorServer(mbServer);
		return mbServer;
	}

	public String getDomainName() {
		return this.domainName;
	}

	/**
	 * Each register method passes its bean to regist under a fixed short name; queue and topic
	 * beans instead take theirs from their own name.
	 */
	public void registerBrokerService(BrokerService brokerService)
			throws InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException,
			MalformedObjectNameException, NullPointerException {
		regist(brokerService, "brokerService");
	}

	public void registerTimeOutProcessors(TimeOutProcessors processors)
			throws InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException,
			MalformedObjectNameException, NullPointerException {
		regist(processors, "timeOutProcessors");
	}
	
	/**
	 * A queue named orders is registered as queue_orders, so its name must be valid in an
	 * ObjectName value.
	 */
	public void registerQueue(QueueView mbean)
			throws InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException,
			MalformedObjectNameException, NullPointerException {
		String queueName = mbean.getQueueName();
		regist(mbean, "queue_" + queueName);
	}
	
	public void registerQueueManager(QueueManager manager)
			throws InstanceAlreadyExistsException,
			MBeanRegistrationException, NotCompliantMBeanException,
			MalformedObjectNameException, NullPointerException {
		regist(manager, "queueManager");
	}
	
	public void registerPersistents(Persistence persistentObj)
			throws MalformedObjectNameException, NullPointerException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		regist(persistentObj, "persistence");
	}
	
	public void registerAuthenticate(Authenticate authenticateObj)
			throws MalformedObjectNameException, NullPointerException,
			InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		regist(authenticateObj, "authenticate");
	}

	/**
	 * A name already present in the MBeanServer is logged and skipped rather than thrown, and it
	 * is then not added to registeredMBeans, so stop will not unregister it.
	 */
	private void regist(Object mbean, String objName) throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
			ObjectName name = new ObjectName(this.prefix + objName);
			if (mbeanServer.isRegistered(name)) {
				logger.warn("MBean with name " + name.toString()
						+ " has been already registed...");
				return;
			}
	
			mbeanServer.registerMBean(mbean, name);
			registeredMBeans.put(objName, name);
			logger.info("register mbean " + name.toString() + " finished...");
	}

	/**
	 * isStarted is set once the thread is launched, not when the connector really starts, so a
	 * connector that fails to start is only logged and later calls still return early.
	 */
	public void start() {
		if (this.isStarted) {
			logger.info("jmxAgent is already started...");
			return;
		}
		Thread t = new Thread("JMX connector") {
			public void run() {
				try {
					JMXConnectorServer server = JMXAgent.this.connectorServer;
					if (server != null) {
						server.start();

						logger.info("JMX consoles can connect to "
								+ server.getAddress());
					}
				} catch (IOException e) {
					logger.warn("Failed to start jmx connector: "
							+ e.getMessage());
				}
			}
		};
		// As a daemon, this thread never keeps the JVM running on its own.
		t.setDaemon(true);
		t.start();
		this.isStarted = true;
		logger.info("jmxAgent has been started successfully...");
	}

	/**
	 * An error unregistering one bean is swallowed so the remaining beans are still unregistered.
	 */
	public void stop() throws IOException {

		Enumeration<String> keys = registeredMBeans.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			try {
				unRegister(key);
			} catch (Exception e) {
			}
		}

		JMXConnectorServer server = this.connectorServer;
		// The field is cleared before stopping, so a second stop skips the connector.
		this.connectorServer = null;
		if (server != null) {
			server.stop();
		}

		// releaseMBeanServer throws IllegalArgumentException when the factory no longer holds this
		// server, as after an earlier stop; that case is ignored.
		if (mbeanServer != null) {
			try {
				MBeanServerFactory.releaseMBeanServer(mbeanServer);
			} catch (java.lang.IllegalArgumentException ex) {
			}
		}
		logger.info("jmxAgent has been stop successfully...");
	}

	public void unRegister(String name) throws MalformedObjectNameException,
			NullPointerException, InstanceNotFoundException,
			MBeanRegistrationException {
		// The entry leaves registeredMBeans first, and the MBeanServer call is skipped when the
		// bean is no longer registered there.
		ObjectName objectName = registeredMBeans.remove(name);
		if (mbeanServer != null && mbeanServer.isRegistered(objectName)) {
			mbeanServer.unregisterMBean(objectName);
		}
		logger.info("unregister mbean " + objectName.toString() + " finished...");
	}

	public void registerTopic(TopicView mbean) throws MalformedObjectNameException, InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException {
		String topicName = mbean.getTopicName();
		regist(mbean, "topic_" + topicName);
	}

	public void registerTopicManager(TopicManager topicManager) throws InstanceAlreadyExistsException, MBeanRegistrationException, NotCompliantMBeanException, MalformedObjectNameException, NullPointerException {
		regist(topicManager, "topicManager");		
	}
	
}
