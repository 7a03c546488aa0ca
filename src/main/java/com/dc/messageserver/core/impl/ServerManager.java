/*
 * Builds and runs one message broker from configuration. Construction reads the first configured
 * broker and sets the selector count. It then creates the admin server and one server transport
 * per configured queue and topic, kept by name in actionTransportRegister. start() recovers
 * persistent queues and durable topic subscribers from disk, starts the transports and the admin
 * server, and registers JMX beans and the web console when they are enabled. addQueue/addTopic and
 * removeQueue/removeTopic change the running set while keeping brokerBean, serverConfig, the queue
 * or topic table and the transport table in step. stop() shuts everything down and exits the JVM.
 */
package com.dc.messageserver.core.impl;

import com.dc.messageclient.impl.config.TuneConfig;
import com.dc.messageserver.console.WebServer;
import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.impl.config.ErrorCodeConfig;
import com.dc.messageserver.core.impl.config.PersistenceBean;
import com.dc.messageserver.core.impl.config.QueueBean;
import com.dc.messageserver.core.impl.config.TopicBean;
import com.dc.messageserver.core.impl.manager.ManagerAcceptListener;
import com.dc.messageserver.core.impl.manager.ManagerServerImpl;
import com.dc.messageserver.core.impl.transport.SelectorManager;
import com.dc.messageserver.core.impl.transport.TransportFactory;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.IService;
import com.dc.messageserver.core.interfaces.QueueInUsingException;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.manager.IManagerServer;
import com.dc.messageserver.core.interfaces.manager.ManagerException;
import com.dc.messageserver.core.interfaces.transport.AcceptListener;
import com.dc.messageserver.core.interfaces.transport.ServerTransport;
import com.dc.messageserver.jmx.Authenticate;
import com.dc.messageserver.jmx.BrokerService;
import com.dc.messageserver.jmx.JMXAgent;
import com.dc.messageserver.jmx.Persistence;
import com.dc.messageserver.jmx.QueueManager;
import com.dc.messageserver.jmx.QueueView;
import com.dc.messageserver.jmx.TimeOutProcessors;
import com.dc.messageserver.jmx.TopicManager;
import com.dc.messageserver.jmx.TopicView;
import com.dc.messageserver.persistent.impls.file.RecoveryForFileStore;
import com.dc.messageserver.persistent.impls.topic.DurableMessageQueue;
import com.dc.messageserver.persistent.interfaces.Recovery;
import com.dc.messageserver.util.TransportMap;
import com.dc.messageserver.util.URIUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ServerManager implements IService {
	/**
	 * Broker chosen by init(). It is static so other components can read it through
	 * getBrokerBean() without a ServerManager reference. It is null until the first instance is
	 * built.
	 */
	private static BrokerBean brokerBean = null;


	public static BrokerBean getBrokerBean() {
		return brokerBean;
	}


	private static Logger log = Logger.getLogger(ServerManager.class);
	private WebServer ws;


	/**
	 * Lazily created singleton. Whichever instance() overload runs first decides how configuration
	 * is loaded, and later calls to either overload return that same object.
	 */
	private static ServerManager serverManager = null;

	/**
	 * Builds the manager from the default Config and ErrorCodeConfig instances on the first call.
	 * A ManagerException from construction is rethrown as an IOException carrying its message.
	 */
	public static ServerManager instance() throws URISyntaxException,
			IOException, ConfigurationException {
		if (serverManager == null)
			try {
				serverManager = new ServerManager();
			} catch (ManagerException e) {
				e.printStackTrace();
				throw new IOException(e.getLocalizedMessage());
			}
		return serverManager;
	}

	/**
	 * Server transport per queue or topic name. Queues and topics share this one key space, so
	 * start() and stop() handle both kinds in a single loop.
	 */
	private Hashtable<String, ServerTransport> actionTransportRegister = new Hashtable<String, ServerTransport>();

	private IManagerServer adminTransport;

	private JMXAgent agent = null;

	private ErrorCodeConfig errorCodeConfig = null;

	// if manager is already started ,this will be set to true
	private AtomicBoolean isstarted = new AtomicBoolean();
	/**
	 * Queues by name, filled by createActionManager() and addQueue(). start() walks it for
	 * recovery and timeout processing, and stop() walks it to stop each queue.
	 */
	private Hashtable<String, Queue> queues = new Hashtable<String, Queue>();

	private Hashtable<String, Topic> topics = new Hashtable<String, Topic>();

	// server config handler
	private Config serverConfig = null;

	/**
	 * Shared tuning settings. init() overrides its selector count when the broker defines a
	 * positive one.
	 */
	private TuneConfig tuneConfig = TuneConfig.getInstance();

	/**
	 * Config and error codes must be loaded before init(), because init reads broker, connector
	 * and queue definitions from serverConfig.
	 */
	private ServerManager() throws IOException, URISyntaxException,
			ConfigurationException, ManagerException {
		this.serverConfig = Config.getInstance();
		this.errorCodeConfig = ErrorCodeConfig.getInstance();
		init();
	}

	/**
	 * Uses only the first broker key the map iterator yields, so any other configured brokers are
	 * not used. The admin server is created before the queue and topic transports, but nothing is
	 * started here; start() does that.
	 */
	private void init() throws ConfigurationException, IOException,
			URISyntaxException, ManagerException {
		Iterator<String> it = serverConfig.getBrokers().keySet().iterator();

		if (it.hasNext()) {
			String brokerName = it.next();
			brokerBean = serverConfig.getBrokerByName(brokerName);
		}
		int selectors = brokerBean.getSelectorcount();
		// A selector count of 0 or less keeps the TuneConfig default.
		if (selectors > 0)
			tuneConfig.setSelectors(selectors);
		createAdminManager();
		createActionManager();
	}

	/**
	 * Loads server and error-code configuration from the given streams, each paired with its
	 * schema stream, instead of the defaults. The streams are read only on the first call; once
	 * the singleton exists they are ignored.
	 */
	public static ServerManager instance(InputStream serverConfig,
			InputStream schema, InputStream errorConfig, InputStream errorSchema)
			throws ConfigurationException, IOException, URISyntaxException {
		if (serverManager == null)
			try {
				serverManager = new ServerManager(serverConfig, schema,
						errorConfig, errorSchema);
			} catch (ManagerException e) {
				log.error(e);
				throw new IOException(e.getLocalizedMessage());
			}
		return serverManager;
	}

	private ServerManager(InputStream serverStream, InputStream schema,
			InputStream errorConfig, InputStream errorSchema)
			throws ConfigurationException, IOException, URISyntaxException,
			ManagerException {
		this.serverConfig = Config.instance();

		// Reload must finish before init(), which reads brokers and connectors from this config.
		this.serverConfig.reload(serverStream, schema);

		this.errorCodeConfig = ErrorCodeConfig.instance();

		this.errorCodeConfig.reload(errorConfig, errorSchema);
		init();
	}

	/**
	 * Adds and starts a queue at runtime. It rejects duplicate names and taken ports, records the
	 * queue and connector in brokerBean, and registers the Queue. It then builds the transport,
	 * saves to serverConfig, adds a JMX view if the agent exists, and finally starts the
	 * transport. If any step inside the try fails, the catch removes the table, JMX, brokerBean
	 * and serverConfig entries and rethrows.
	 */
	public void addQueue(String queueName, QueueBean info,
			ConnectorBean connectorDesc) throws Exception {

		if (queues.containsKey(queueName)) {
			log.error("queue " + queueName + " already exist...");

			throw new Exception("queue " + queueName + "already exist...");
		}
		// check port
		if (!portNotInUse(info, connectorDesc)) {
			throw new Exception("Port " + connectorDesc.getPort() + " of queue "
					+ queueName + "is already in use!");
		}

		// add
		brokerBean.addQueue(info);
		brokerBean.addConnector(connectorDesc);

		Queue queue = new Queue(queueName, info);
		queues.put(queueName, queue);

		try {
			// add listener
			AcceptListener messageListener = new AcceptActionProcessor(queueName);

			String queueProtocol = connectorDesc.getProtocol();
			String queueIp = connectorDesc.getHost();
			int queuePort = connectorDesc.getPort();
			URI uri = URIUtil.createURI(queueProtocol, queueIp, queuePort);
			ServerTransport queueTransport = TransportFactory.getInstance()
					.getServerTransport(uri, messageListener);

			actionTransportRegister.put(queueName, queueTransport);

			serverConfig.addQueue(queue, connectorDesc);

			// agent is set only in start() with JMX enabled. Before that nothing is registered
			// here, and start() later registers every queue in the table, this one included.
			if (brokerBean.isUsejmx() && agent != null) {
				QueueView mbean = new QueueView(queue);

				agent.registerQueue(mbean);
			}

			log.info("add queue " + queueName + " successfully...");

			// The transport is started only after the configuration and JMX steps have succeeded.
			queueTransport.start();

			if (log.isInfoEnabled()) {
				log.info("Queue [" + queueName + "] has been started...");
			}
		} catch (Exception e) {
			// Rollback. q is the Queue put above, and the MBean name follows the "queue_" + name
			// pattern also used by removeQueue.
			Queue q = queues.remove(queueName);

			unRegister("queue_" + queueName);

			this.brokerBean.getQueues().remove(queueName);

			this.brokerBean.getConnectors().remove(connectorDesc.getName());

			serverConfig.deleteQueue(q);

			log.error("add queue " + queueName + " failed ...");

			throw e;
		}

	}

	/**
	 * Returns false when any connector the broker knows already has the same port number, whatever
	 * its host. For example, a new connector on 61617 is refused if an existing connector on
	 * another host also uses 61617. Only connectorDesc's port is compared.
	 */
	private boolean portNotInUse(QueueBean info, ConnectorBean connectorDesc) {
		int queuePort = connectorDesc.getPort();

		Map<String, ConnectorBean> connectors = brokerBean.getConnectors();

		Set<Entry<String, ConnectorBean>> entrySet = connectors.entrySet();

		for (Entry<String, ConnectorBean> entry : entrySet) {

			ConnectorBean bean = entry.getValue();

			int port = bean.getPort();

			if (queuePort == port) {
				return false;
			}
		}

		return true;
	}

	/**
	 * For each configured queue, then each topic, finds its connector by the name held in the
	 * queue or topic bean. It turns protocol, host and port into a URI and asks TransportFactory
	 * for a server transport tied to a listener for that name. Queues get an AcceptActionProcessor
	 * and topics a TopicAcceptProcessorListener. Transports are only created here; start() starts
	 * them.
	 */
	private void createActionManager() throws URISyntaxException, IOException,
			ConfigurationException {

		Iterator<String> it = brokerBean.getQueues().keySet().iterator();

		while (it.hasNext()) {

			String queueName = it.next();

			/**
			 * queue init
			 */
			QueueBean queueBean = brokerBean.getQueueByName(queueName);

			Queue queue = new Queue(queueName);
			queues.put(queueName, queue);
			// add listener
			AcceptListener messageListener = new AcceptActionProcessor(queueName);

			ConnectorBean connectorByName = brokerBean
					.getConnectorByName(queueBean.getConnector());
			String queueProtocol = connectorByName.getProtocol();
			String queueIp = connectorByName.getHost();
			int queuePort = connectorByName.getPort();
			URI uri = URIUtil.createURI(queueProtocol, queueIp, queuePort);
			ServerTransport queueTransport = TransportFactory.getInstance()
					.getServerTransport(uri, messageListener);

			actionTransportRegister.put(queueName, queueTransport);

			if (log.isInfoEnabled()) {
				log.info("Queue [" + queueName + "] created...");
			}

		}

		/**
		 * topic create
		 */
		for (Entry<String, TopicBean> entry : brokerBean.getTopics().entrySet()) {

			String topicName = entry.getKey();
			TopicBean bean = entry.getValue();

			Topic topic = new Topic(topicName);

			topics.put(topicName, topic);

			// add listener for topic
			AcceptListener messageListener = new TopicAcceptProcessorListener(
					topicName);

			ConnectorBean connectorByName = brokerBean.getConnectorByName(bean
					.getConnector());
			String topicProtocol = connectorByName.getProtocol();
			String topicIp = connectorByName.getHost();
			int topicPort = connectorByName.getPort();
			URI uri = URIUtil.createURI(topicProtocol, topicIp, topicPort);
			ServerTransport topicTransport = TransportFactory.getInstance()
					.getServerTransport(uri, messageListener);

			// A topic whose name matches a queue would replace that queue's transport entry, since
			// both share this map.
			actionTransportRegister.put(topicName, topicTransport);
			
			

			if (log.isInfoEnabled()) {
				log.info("Queue [" + topicName + "] created...");
			}

		}

	}

	/**
	 * Looks up the queue's persistence definition by name. A missing definition, or any type other
	 * than "file" (case ignored), ends in an IOException. File recovery runs on its own thread, so
	 * this returns before recovery finishes and start() carries on meanwhile.
	 */
	private void recover(Queue queue) throws IOException, ConfigurationException {
		Recovery recoveryTask = null;
		String persistenceName = queue.getInfo().getPersistenceName();
		PersistenceBean persistenceByName = brokerBean
				.getPersistenceByName(persistenceName);
		if (persistenceByName == null) {
			throw new IOException("persistent config error");
		}
		String persistenceType = persistenceByName.getType();

		if (persistenceType.equalsIgnoreCase("file")) {
			recoveryTask = new RecoveryForFileStore(queue,
					brokerBean.getBrokername());
			new Thread(recoveryTask, "recovery thread of queue "
					+ queue.getQueueName() + " start...").start();

			return;
		}

		throw new IOException("unspport persistent type...");
	}

	/**
	 * Builds the admin server on the host and port of the connector named as the broker's manage
	 * connector and attaches a ManagerAcceptListener. It is skipped if adminTransport already
	 * exists and is started later by start().
	 */
	private void createAdminManager() throws IOException, URISyntaxException,
			ManagerException {
		ConnectorBean connectorBean = brokerBean.getConnectorByName(brokerBean.getManageConnector());
		ManagerAcceptListener adminListener = new ManagerAcceptListener();

		if (adminTransport == null) {
			adminTransport = new ManagerServerImpl(connectorBean.getHost(),
					connectorBean.getPort());

			adminTransport.setServerTransportListener(adminListener);
		}

	}

	/**
	 * Returns null for an unknown name.
	 */
	public Queue getQueue(String queueName) {
		return queues.get(queueName);
	}

	/**
	 * Each JMX registration helper logs and swallows its own failure so the remaining
	 * registrations still run. They rely on start() having set agent first.
	 */
	private void registerQueueManager() {
		try {
			QueueManager queueManager = new QueueManager();
			agent.registerQueueManager(queueManager);
		} catch (Exception e) {
			log.error("register queueManager failed ...", e);
		}
	}

	/**
	 * Each queue has its own try, so one failing view does not stop the rest from being
	 * registered.
	 */
	private void registerQueues() {
		Set queueSet = queues.keySet();
		for (Iterator iterator = queueSet.iterator(); iterator.hasNext();) {
			String queueName = (String) iterator.next();
			Queue queue = queues.get(queueName);

			try {
				QueueView queueView = new QueueView(queue);
				agent.registerQueue(queueView);
			} catch (Exception e) {
				log.error("register queue " + queueName + " failed ...", e);
			}

		}
	}

	private void registerTimeOutProcessors() {
		try {
			TimeOutProcessors processors = new TimeOutProcessors();
			agent.registerTimeOutProcessors(processors);
		} catch (Exception e) {
			log.error("register processors failed ...", e);
		}
	}

	/**
	 * delete queue.<br>
	 * if there are some connections on this queue, an
	 * {@link QueueInUsingException} will be throw and will not delete it. if no
	 * connections found . will delete the queue.
	 * 
	 * @param queueName
	 * @throws URISyntaxException
	 * @throws IOException
	 * @throws ServerException
	 */
	public void removeQueue(String queueName) throws URISyntaxException,
			IOException, ServerException {
		// The connector is found from the queue name. The queue counts as in use while
		// TransportMap holds an entry for that connector's host and port.
		ConnectorBean connectorByQueueName = brokerBean
				.getConnectorByQueueName(queueName);
		int queueListenerPort = connectorByQueueName.getPort();

		String host = connectorByQueueName.getHost();

		if (TransportMap.getInstance().contains(host, queueListenerPort))
			throw new QueueInUsingException("queue with name " + queueName
					+ " is in using, can not be deleted!");

		// The listener is stopped first, then the MBean, table entry, Queue, config entry and
		// brokerBean entries are removed in turn.
		actionTransportRegister.get(queueName).stop();

		unRegister("queue_" + queueName);

		Queue queue = queues.remove(queueName);

		queue.stop();

		this.serverConfig.deleteQueue(queue);

		this.brokerBean.removeQueue(queueName);
		this.brokerBean.getConnectors().remove(connectorByQueueName.getName());
		log.info("remove queue " + queueName + " successfully...");
	}

	/**
	 * 使用jmx时注销名为name的mbean
	 * 
	 * @param name
	 */
	private void unRegister(String name) {
		// Does nothing unless JMX is on and start() has already created the agent. Unregister
		// failures are printed, not thrown.
		if (brokerBean.isUsejmx() && agent != null) {
			try {
				agent.unRegister(name);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the first call gets past the compareAndSet; later calls return at once. Startup first
	 * recovers persistent queues and starts every queue's timeout processor. It then recovers
	 * durable topic subscribers, starts all transports and the admin server, and brings up JMX and
	 * the web console when enabled. Recovery and registration failures are logged and startup
	 * continues.
	 */
	@Override
	public void start() throws ServerException {

		if (!isstarted.compareAndSet(false, true))
			return;

		// iterate on queues, recover them...
		Set keys = queues.keySet();

		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			String queueName = (String) iterator.next();
			Queue queue = queues.get(queueName);
			if (queue.getInfo().isPersistence()) {
				try {
					recover(queue);
				} catch (IOException e) {
					log.error("recovery queue " + queueName + " failed ...");
				}
			}
			
			// The timeout processor starts for every queue, persistent or not, and without waiting
			// for the recovery thread.
			queue.startTimeOutProcessor();
		}
		
		/** recovery durable subscriber */
		String brokerName = getBrokerBean().getBrokername();
		// Durable topic data is read from data/<broker name>/topic/<topic name>, relative to the
		// working directory.
		String parentsDir = "data" + File.separator + brokerName
				+ File.separator + "topic";
		for (Entry<String, Topic> entry : topics.entrySet()) {

			try {
				recoverTopicDurableSubscriber(parentsDir,entry.getValue());
			} catch (IOException e) {
				String errorMessage = "recover Topic["+entry.getKey()+"] DurableSubscriber failed !";
				log.error(errorMessage, e);
			}

		}
		
		Iterator<String> iterator = actionTransportRegister.keySet().iterator();
		while (iterator.hasNext()) {
			String queueName = iterator.next();
			ServerTransport serverTransport = actionTransportRegister
					.get(queueName);
			if (log.isInfoEnabled())
				log.info("Queue [" + queueName + "] has been started...");
			serverTransport.start();
		}

		if (adminTransport != null)
			adminTransport.start();
		if (log.isInfoEnabled()) {
			log.info("[Admin Manager] started...");
		}

		if (brokerBean.isUsejmx()) {

			try {
				// agent is assigned here. From this point addQueue, addTopic and unRegister can
				// reach JMX.
				agent = JMXAgent.getInstance();
				registerQueues();
				registerQueueManager();
				registerTopic();
				registerTopicManager();
				registerBrokerService();
				registerPersistence();
				registerTimeOutProcessors();
				registerAuthenticate();
				agent.start();
			} catch (IOException e) {
				log.error("start jmx failed...", e);
			}
		}

		// start web console

		if (brokerBean.isWebconsole()) {
			ws = new WebServer();
			ws.start();

		}
		
		
		isstarted.set(true);
		System.out
				.println("----------------------MessageServer is already started ----------------------");

	}

	private void registerTopicManager() {
		try {
			TopicManager topicManager = new TopicManager();
			agent.registerTopicManager(topicManager);
		} catch (Exception e) {
			log.error("register topicManager failed ...", e);
		}

	}

	private void registerTopic() {
		Set topicSet = topics.keySet();
		for (Iterator iterator = topicSet.iterator(); iterator.hasNext();) {
			String topicName = (String) iterator.next();
			Topic topic = topics.get(topicName);

			try {
				TopicView topicView = new TopicView(topic);
				agent.registerTopic(topicView);
			} catch (Exception e) {
				log.error("register topic " + topicName + " failed ...", e);
			}
		}

	}

	private void registerBrokerService() {
		try {
			BrokerService brokerService = new BrokerService();
			agent.registerBrokerService(brokerService);
		} catch (Exception e) {
			log.error("register brokerService failed ...", e);
		}

	}

	private void registerPersistence() {
		Persistence persistence = new Persistence();
		try {
			agent.registerPersistents(persistence);
		} catch (Exception e) {
			log.error("register persistence failed ...", e);
		}

	}

	/**
	 * Stops the admin server, closes the shared SelectorManager, stops every transport and queue,
	 * then stops the web console and JMX agent. Failures at each step are printed or ignored so
	 * the later steps still run.
	 */
	@Override
	public void stop() {
		if (log.isInfoEnabled()) {
			log.info("begin to stop smartmq server ...");
		}

		if (adminTransport != null) {
			try {
				adminTransport.stop();
			} catch (ServerException e1) {
			}

		}
		
		try {
			SelectorManager.getInstance().close();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		Iterator<String> iterator = actionTransportRegister.keySet().iterator();
		while (iterator.hasNext()) {
			String queueName = iterator.next();
			ServerTransport serverTransport = actionTransportRegister
					.get(queueName);
			try {
				serverTransport.stop();
			} catch (ServerException e) {
				e.printStackTrace();
			}

		}
		
		for(Iterator it = queues.keySet().iterator();it.hasNext();){
			String queueName = (String) it.next();
			Queue queue = queues.get(queueName);
			queue.stop();
		}
		

		// Expects start() to have created ws when the web console is enabled.
		if (brokerBean.isWebconsole()) {
			ws.stop();

		}

		if (brokerBean.isUsejmx() && agent != null) {

			try {
				agent.stop();
			} catch (IOException e) {
				log.error("stop jmxagent failed ... ", e);
			}
		}
		// Exits the JVM from a separate thread after 2000 ms, so stop() itself returns before the
		// process ends.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				System.exit(0);
			}
		});
		t.start();
	}

	public String getVersion() {
		return "1.0.0.0";
	}

	public Topic getTopic(String topicName) {
		return topics.get(topicName);
	}

	/**
	 * Rebuilds durable subscribers from the files in the topic's directory; if the directory is
	 * missing there is nothing to recover. Files are grouped by subscriber key, and only keys with
	 * exactly two files are restored. Each restored queue goes into the topic processor's durable
	 * map, and a SubscriberObject with no id or receiver is registered under that key.
	 */
	private void recoverTopicDurableSubscriber(String parentsDir, Topic topic)
			throws IOException {
		String topicName = topic.getTopicName();
		String dir = parentsDir + File.separator + topicName;
		File directory = new File(dir);
		if (directory.exists() && directory.isDirectory()) {
			File[] allfiles = directory.listFiles();
			Map<String, List<File>> subscribers = getAllDurableSubscriber(allfiles);
			for (Entry<String, List<File>> entry : subscribers.entrySet()) {
				String durableKey = entry.getKey();
				List<File> files = entry.getValue();
				if (files != null && files.size() == 2) {
					DurableMessageQueue messageQueue;
					File file = files.get(0);
					String fileName = file.getName();
					// The buffer file must be the first file passed to DurableMessageQueue. For
					// example, with other_sub1_0 at index 0 and buffer_sub1_0 at index 1, the else
					// branch swaps them.
					String[] names = fileName.split("_");
					if (names[0].equals("buffer")) {
						messageQueue = new DurableMessageQueue(topicName,
								files.get(0), files.get(1));
					} else {
						messageQueue = new DurableMessageQueue(topicName,
								files.get(1), files.get(0));
					}
					topic.getProcessor().getAllDurableQueue()
							.put(durableKey, messageQueue);
					// Passing only the durable key makes the registered subscriber durable, as
					// SubscriberObject sets that flag from a non-empty key.
					SubscriberObject subObj = new SubscriberObject(null, null,
							durableKey);
					topic.getTopicRegisterInfo().registerSubscriber(subObj);
				}
			}
		}
	}

	/**
	 * Groups files by the second "_"-separated part of their names, and skips names with fewer
	 * than three parts. For example, buffer_sub1_0 splits into [buffer, sub1, 0] and lands under
	 * key sub1.
	 */
	private Map<String, List<File>> getAllDurableSubscriber(File[] files) {
		Map<String, List<File>> subscribers = new HashMap<String, List<File>>();

		for (File file : files) {
			String[] names = file.getName().split("_");
			if (names.length >= 3) {

				List<File> fileList = subscribers.get(names[1]);
				if (fileList == null) {
					fileList = new ArrayList<File>();
					subscribers.put(names[1], fileList);
				}
				fileList.add(file);
			}
		}

		return subscribers;
	}

	/**
	 * Same as addQueue but for topics: the same duplicate and port checks, the same order of
	 * steps, and the same rollback on failure, using "topic_" MBean names.
	 */
	public void addTopic(String topicName, TopicBean info,
			ConnectorBean connectorDesc) throws Exception {

		if (topics.containsKey(topicName)) {
			log.error("topic " + topicName + " already exist...");
			throw new Exception("topic " + topicName + "already exist...");
		}
		// check port
		if (!portNotInUse(info, connectorDesc)) {
			throw new Exception("Port " + connectorDesc.getPort()
					+ " of topic " + topicName + "is already in use!");
		}
		// add
		brokerBean.addTopic(info);
		brokerBean.addConnector(connectorDesc);

		Topic topic = new Topic(topicName, info);
		topics.put(topicName, topic);

		try {
			// add listener
			AcceptListener messageListener = new TopicAcceptProcessorListener(
					topicName);

			String topicProtocol = connectorDesc.getProtocol();
			String topicIp = connectorDesc.getHost();
			int topicPort = connectorDesc.getPort();
			URI uri = URIUtil.createURI(topicProtocol, topicIp, topicPort);
			ServerTransport topicTransport = TransportFactory.getInstance()
					.getServerTransport(uri, messageListener);

			actionTransportRegister.put(topicName, topicTransport);

			serverConfig.addTopic(topic, connectorDesc);

			if (brokerBean.isUsejmx() && agent != null) {
				TopicView mbean = new TopicView(topic);
				agent.registerTopic(mbean);
			}

			log.info("add topic " + topicName + " successfully...");

			topicTransport.start();

			if (log.isInfoEnabled()) {
				log.info("Topic [" + topicName + "] has been started...");
			}
		} catch (Exception e) {
			Topic q = topics.remove(topicName);

			unRegister("topic_" + topicName);

			this.brokerBean.getTopics().remove(topicName);

			this.brokerBean.getConnectors().remove(connectorDesc.getName());

			serverConfig.deleteTopic(q);

			log.error("add topic " + topicName + " failed ...");

			throw e;
		}
	}

	/**
	 * Same as removeQueue but for topics. A topic whose connector host and port are still held in
	 * TransportMap is refused with QueueInUsingException.
	 */
	public void removeTopic(String topicName) throws Exception {

		ConnectorBean connector = brokerBean.getConnectorByTopicName(topicName);
		int port = connector.getPort();
		String host = connector.getHost();
		if (TransportMap.getInstance().contains(host, port))
			throw new QueueInUsingException("topic with name " + topicName
					+ " is in using, can not be deleted!");

		actionTransportRegister.get(topicName).stop();

		unRegister("topic_" + topicName);

		Topic topic = topics.remove(topicName);

		topic.stop();

		this.serverConfig.deleteTopic(topic);

		this.brokerBean.getTopics().remove(topicName);
		this.brokerBean.getConnectors().remove(connector.getName());
		log.info("remove topic " + topicName + " successfully...");

	}
	
	private void registerAuthenticate(){
		Authenticate authenticate = new Authenticate();
		try {
			agent.registerAuthenticate(authenticate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
