/*
 * Holds one broker's settings together with its connectors, queues, topics, persistences and
 * timeout processors. Each map is keyed by the name of its entry, so lookups by name, and the step
 * from a queue or topic to its connector, are single map reads.
 */
package com.dc.messageserver.core.impl.config;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.dc.messageserver.core.interfaces.config.IBrokerBean;

/**
 * A broker of messageserver.xml. The maps it returns are the live ones.
 */
public class BrokerBean implements IBrokerBean {

	private String brokername;
	private boolean persistent;
	private int manageThreadPool;
	private String manageConnector;
	private int selectorcount;
	private boolean usejmx;
	private boolean webconsole;
	/**
	 * Stays 10 unless a setter overrides it. Every other numeric and boolean field starts at the
	 * Java default of 0 or false.
	 */
	private int selectorThreadPoolSize = 10;

	/**
	 * LinkedHashMap keeps connectors, queues and topics in the order they were added, which is the
	 * order their maps are iterated in. Persistences are a HashMap with no fixed order.
	 */
	private Map<String, ConnectorBean> connectors = new LinkedHashMap<String, ConnectorBean>();
	private Map<String, QueueBean> queues = new LinkedHashMap<String, QueueBean>();
	private Map<String, TopicBean> topics = new LinkedHashMap<String, TopicBean>();
	private HashMap<String, PersistenceBean> persistences = new HashMap<String, PersistenceBean>();
	/**
	 * Maps a processor name to its implementation class name only; nothing else of the
	 * TimeOutProcessorBean is kept.
	 */
	private Map<String, String> timeoutProcessors = new LinkedHashMap<String, String>();

	public String getBrokername() {
		return brokername;
	}

	public void setBrokername(String brokername) {
		this.brokername = brokername;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	public void setManageThreadPool(int manageThreadPool) {
		this.manageThreadPool = manageThreadPool;
	}

	public String getManageConnector() {
		return manageConnector;
	}

	public void setManageConnector(String manageConnector) {
		this.manageConnector = manageConnector;
	}

	public int getSelectorcount() {
		return selectorcount;
	}

	public void setSelectorcount(int selectorcount) {
		this.selectorcount = selectorcount;
	}

	public boolean isUsejmx() {
		return usejmx;
	}

	public void setUsejmx(boolean usejmx) {
		this.usejmx = usejmx;
	}

	public boolean isWebconsole() {
		return webconsole;
	}

	public void setWebconsole(boolean webconsole) {
		this.webconsole = webconsole;
	}

	public int getSelectorThreadPoolSize() {
		return selectorThreadPoolSize;
	}

	public void setSelectorThreadPoolSize(int selectorThreadPoolSize) {
		this.selectorThreadPoolSize = selectorThreadPoolSize;
	}

	public void addConnector(ConnectorBean connector) {
		// Entries are keyed by name, so adding one whose name is already present replaces the
		// earlier entry.
		connectors.put(connector.getName(), connector);
	}

	public void addQueue(QueueBean queue) {
		queues.put(queue.getName(), queue);
	}

	public void addTopic(TopicBean topic) {
		topics.put(topic.getName(), topic);
	}

	public void addPersistence(PersistenceBean persistence) {
		persistences.put(persistence.getName(), persistence);
	}

	public void addTimeoutProcessors(TimeOutProcessorBean processor) {
		timeoutProcessors.put(processor.getName(), processor.getImplClass());
	}

	public void removeQueue(String queueName) {
		queues.remove(queueName);
	}

	public Map<String, ConnectorBean> getConnectors() {
		return connectors;
	}

	public Map<String, QueueBean> getQueues() {
		return queues;
	}

	public Map<String, TopicBean> getTopics() {
		return topics;
	}

	public HashMap<String, PersistenceBean> getPersistences() {
		return persistences;
	}

	public ConnectorBean getConnectorByName(String name) {
		return connectors.get(name);
	}

	public ConnectorBean getConnectorByQueueName(String queueName) {
		// Resolves in two steps, first the queue and then the connector it names. Either an
		// unknown queue or a connector name with no entry gives null.
		QueueBean bean = queues.get(queueName);
		return bean == null ? null : connectors.get(bean.getConnector());
	}

	public ConnectorBean getConnectorByTopicName(String topicName) {
		TopicBean bean = topics.get(topicName);
		return bean == null ? null : connectors.get(bean.getConnector());
	}

	public QueueBean getQueueByName(String name) {
		return queues.get(name);
	}

	public TopicBean getTopicByName(String name) {
		return topics.get(name);
	}

	public PersistenceBean getPersistenceByName(String name) {
		return persistences.get(name);
	}

	/**
	 * Returns the implementation class name stored for that processor, or null for an unknown
	 * name.
	 */
	public String getTimeoutProcessor(String name) {
		return timeoutProcessors.get(name);
	}

}
