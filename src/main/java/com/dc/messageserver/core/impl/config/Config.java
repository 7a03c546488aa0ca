/*
 * Loads the message server's XML configuration from the classpath, checks it against an XSD, and
 * turns it into broker, JMX context and web console beans held by one lazily created shared
 * object. Loading validates first and then parses, and loadServer hands each top-level element to
 * loadBroker, loadJmxContext or loadWebConsole. The parsed DOM document and the root's child list
 * are kept. The add, delete, update and password methods edit that same tree and write it back to
 * the resource file through saveToFile. Those edit methods walk brokerNodes and document, so a
 * load must have happened first.
 */
package com.dc.messageserver.core.impl.config;

import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.impl.Topic;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.util.RegularUtil;
import com.dc.messageserver.util.SchemaValidation;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Config {

	/**
	 * The same resource name is used for reading through the context class loader and for locating
	 * the file that saveToFile overwrites.
	 */
	private static final String FILENAME = "messageserver.xml";
	private static final String SCHEMANAME = "messageserver.xsd";

	/**
	 * Volatile so the unlocked null check in getInstance and instance sees a fully assigned
	 * reference published by another thread.
	 */
	private static volatile Config instance;

	private static Logger log = Logger.getLogger(Config.class);

	/**
	 * Holds the root's child list from the last loadServer. Every edit method walks it to find
	 * broker elements. It is a live DOM list, so elements appended later are visible without
	 * parsing again.
	 */
	private NodeList brokerNodes;

	/**
	 * Double-checked locking: the unlocked check keeps the common path lock-free. Any failure
	 * while loading, including parse, schema and number errors, is wrapped in a
	 * ConfigurationException. Because instance is assigned only after loadConf returns, a failed
	 * call leaves it null and the next call tries again.
	 */
	public static Config getInstance() throws ConfigurationException {
		if (instance == null) {
			try {
				synchronized (Config.class) {
					if (instance == null) {
						// Building into a local variable means other threads never see, through
						// the unlocked check, an object whose configuration is still being read.
						Config config = new Config();
						config.loadConf();
						instance = config;
					}
				}
			} catch (Exception e) {
				throw new ConfigurationException(e.getMessage(),
						"Load file '" + FILENAME + "' failed. Please check the file.", e);
			}
		}

		return instance;
	}

	/**
	 * Creates the shared object without reading any configuration, so its maps are empty and its
	 * beans hold defaults. Once this has set instance, getInstance finds it non-null and returns
	 * it without loading. The order of the first calls to these two methods therefore decides
	 * whether the file is read.
	 */
	public static Config instance() {
		if (instance == null) {
			try {
				synchronized (Config.class) {
					if (instance == null) {
						instance = new Config();
					}
				}
			} catch (Exception e) {
				log.warn("Load file '" + FILENAME + "' from local failed. Please check the file.", e);
			}
		}

		return instance;
	}

	/**
	 * Keyed by broker name. A later broker with the same name replaces an earlier one, and a
	 * broker without a brokername attribute is stored under the null key, which HashMap permits.
	 */
	private Map<String, BrokerBean> brokers = new HashMap<String, BrokerBean>();

	/**
	 * The DOM from the last load. The edit methods modify it in place, and saveToFile serializes
	 * all of it.
	 */
	private Document document;

	private JmxContextBean jmxContext = new JmxContextBean();

	private long mPreviousFileTimestamp;
	private WebconsoleBean webConsole = new WebconsoleBean();

	/**
	 * Insertion-ordered names of timeout processors that had both a name and a class. A repeated
	 * name is kept once.
	 */
	private Set<String> timeOutProcessors = new LinkedHashSet<String>();

	private Config() {
	}

	/**
	 * Runs the same validate-then-parse sequence on caller-supplied streams, and both streams are
	 * closed along the way. document and brokerNodes are replaced. The brokers map and the timeout
	 * processor set are not cleared, so brokers with the same name are overwritten and others
	 * stay.
	 */
	public void reload(InputStream server, InputStream schema) throws ConfigurationException {
		try {
			loadConf(server, schema);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ConfigurationException(e.getMessage(),
					"Load file '" + FILENAME + "' failed. Please check the file.", e);
		}
	}

	/**
	 * Writes only name, protocol, host and port. The int port becomes decimal text, so port 9000
	 * is stored as "9000".
	 */
	private void addConnectorElement(ConnectorBean connector, Node parent) {
		Element connectorElement = document.createElement("connector");
		connectorElement.setAttribute("name", connector.getName());
		connectorElement.setAttribute("protocol", connector.getProtocol());
		connectorElement.setAttribute("host", connector.getHost());
		connectorElement.setAttribute("port", String.valueOf(connector.getPort()));
		parent.appendChild(connectorElement);
	}

	/**
	 * Scans every broker element and keeps the connectors and queues groups it finds, so with
	 * several brokers the last one's groups win. The new connector and queue elements are appended
	 * there and the file is rewritten. The in-memory brokers map is not updated.
	 */
	public void addQueue(Queue queue, ConnectorBean connector) throws URISyntaxException, IOException {
		Node connectorParent = null;
		Node queueParent = null;
		for (int i = 0; i < brokerNodes.getLength(); i++) {
			Node item = brokerNodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				if (item.getNodeName().equals("broker")) {

					NodeList childList = item.getChildNodes();
					for (int j = 0; j < childList.getLength(); j++) {
						Node node = childList.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							if (node.getNodeName().equals("connectors")) {
								connectorParent = node;
							}
							if (node.getNodeName().equals("queues")) {
								queueParent = node;
							}
						}
					}

				}
			}
		}

		// Both elements are added to the document before the single save, so one write of the file
		// contains both.
		addConnectorElement(connector, connectorParent);
		addQueueElement(queue, queueParent);
		saveToFile();
	}

	/**
	 * Mirrors the attributes loadQueue reads, except transfertaskpool, which is not written here
	 * and so is absent from the saved element. Booleans become "true"/"false", and numbers become
	 * decimal text.
	 */
	private void addQueueElement(Queue queue, Node parent) {
		Element queueElement = document.createElement("queue");
		queueElement.setAttribute("name", queue.getQueueName());
		queueElement.setAttribute("connector", queue.getInfo().getConnector());
		queueElement.setAttribute("maxdepth", String.valueOf(queue.getInfo().getMaxdepth()));
		queueElement.setAttribute("maxlength", String.valueOf(queue.getInfo().getMaxlength()));
		queueElement.setAttribute("transferthreadpool", String.valueOf(queue.getInfo().getTransferThreadPool()));
		queueElement.setAttribute("ispersistence", String.valueOf(queue.getInfo().isPersistence()));
		queueElement.setAttribute("persistencename", queue.getInfo().getPersistenceName());
		queueElement.setAttribute("timeout", String.valueOf(queue.getInfo().getTimeOut()));
		queueElement.setAttribute("timeoutprocessorname", queue.getInfo().getTimeoutprocessorname());
		parent.appendChild(queueElement);
	}

	/**
	 * Compares the name attribute of each element child with the given name. If several match,
	 * only the last one seen is removed. The removal happens after the loop, so the live NodeList
	 * is not changed while it is being indexed.
	 */
	private void deleteChildNode(String connectorName, Node node) {

		NodeList list = node.getChildNodes();
		Node deleteNode = null;
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (child.getAttributes().getNamedItem("name").getNodeValue().equals(connectorName)) {
					deleteNode = child;
				}
			}
		}
		if (deleteNode != null)
			node.removeChild(deleteNode);
	}

	/**
	 * Removes, in every broker, the connector named by the queue's connector attribute and the
	 * queue element with the queue's name, then saves. A name found nowhere leaves that group
	 * unchanged.
	 */
	public void deleteQueue(Queue queue) throws URISyntaxException, IOException {
		String queueName = queue.getQueueName();
		String connectorName = queue.getInfo().getConnector();

		for (int i = 0; i < brokerNodes.getLength(); i++) {
			Node item = brokerNodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				if (item.getNodeName().equals("broker")) {

					NodeList childList = item.getChildNodes();
					for (int j = 0; j < childList.getLength(); j++) {
						Node node = childList.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							if (node.getNodeName().equals("connectors")) {
								deleteChildNode(connectorName, node);
							}
							if (node.getNodeName().equals("queues")) {
								deleteChildNode(queueName, node);
							}
						}
					}

				}
			}
		}
		saveToFile();
	}

	/**
	 * An identity Transformer copies the whole DOM to the file, replacing its contents. Any
	 * transformer failure is rethrown as an IOException carrying the original as its cause.
	 */
	private void doc2XmlFile(Document document, File file) throws IOException {
		try {
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer();

			// UTF-8 is used both for the bytes written and for the encoding named in the XML
			// declaration.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(file);

			transformer.transform(source, result);

		} catch (Exception ex) {
			throw new IOException(ex.getMessage(), ex);
		}
	}

	/**
	 * Returns null for a name not present in the last load.
	 */
	public BrokerBean getBrokerByName(String name) {
		return brokers.get(name);
	}

	/**
	 * Returns the live map itself, so callers see later reloads and any changes they make affect
	 * this object.
	 */
	public Map<String, BrokerBean> getBrokers() {
		return brokers;
	}

	public JmxContextBean getJmxContext() {
		return jmxContext;
	}

	public WebconsoleBean getWebConsole() {
		return webConsole;
	}

	/**
	 * Each attribute is applied only when present and is trimmed first, so absent attributes leave
	 * the bean's defaults. Numeric attributes go through Integer.parseInt, and a non-numeric value
	 * throws NumberFormatException, which aborts the whole load.
	 */
	private void loadBroker(Node node) throws ConfigurationException {
		BrokerBean broker = new BrokerBean();
		NamedNodeMap atrs = node.getAttributes();
		Node brokernameItem = atrs.getNamedItem("brokername");
		if (brokernameItem != null) {
			String brokername = brokernameItem.getNodeValue().trim();
			broker.setBrokername(brokername);
		}

		Node selectorPoolSizeItem = atrs.getNamedItem("selectorthreadpoolsize");
		if (selectorPoolSizeItem != null) {
			String selectorThreadPoolsize = selectorPoolSizeItem.getNodeValue().trim();
			// An empty or blank value is skipped rather than parsed, so selectorthreadpoolsize=""
			// keeps the default, while " 8 " becomes 8.
			if (selectorThreadPoolsize != null && selectorThreadPoolsize.trim().length() != 0) {
				broker.setSelectorThreadPoolSize(Integer.parseInt(selectorThreadPoolsize));
			}
		}

		Node persistentItem = atrs.getNamedItem("persistent");
		if (persistentItem != null) {
			String persistent = persistentItem.getNodeValue().trim();
			// Compared case-insensitively with "true", so "TRUE" gives true and any other text,
			// such as "yes", gives false.
			broker.setPersistent(persistent.equalsIgnoreCase("true"));
		}

		Node manageThreadPoolItem = atrs.getNamedItem("managethreadpool");
		if (manageThreadPoolItem != null) {
			int manageThreadPool = Integer.parseInt(manageThreadPoolItem.getNodeValue().trim());
			broker.setManageThreadPool(manageThreadPool);
		}

		Node manageConnectorItem = atrs.getNamedItem("manageconnector");
		if (manageConnectorItem != null) {
			String manageConnector = manageConnectorItem.getNodeValue().trim();
			broker.setManageConnector(manageConnector);
		}

		Node selectorCountItem = atrs.getNamedItem("selectorcount");
		if (selectorCountItem != null) {
			int selectorCount = Integer.parseInt(selectorCountItem.getNodeValue().trim());
			broker.setSelectorcount(selectorCount);
		} else {
			log.warn("You had not config the item of selectorcount, it will use 'messageclient.xml' or be default as \"1\". ");
		}

		Node usejmxItem = atrs.getNamedItem("usejmx");
		if (usejmxItem != null) {
			// Boolean.valueOf also ignores case and gives false for anything other than "true".
			boolean usejmx = Boolean.valueOf(usejmxItem.getNodeValue().trim());
			broker.setUsejmx(usejmx);
		}
		Node webconsoleItem = atrs.getNamedItem("webconsole");
		if (webconsoleItem != null) {
			// This value is passed to Boolean.valueOf without trimming, so surrounding spaces make
			// it false.
			boolean webconsole = Boolean.valueOf(webconsoleItem.getNodeValue());
			broker.setWebconsole(webconsole);
		}

		// Two-level walk: each element child of the broker is a group, and each element grandchild
		// is one entry. Entries are dispatched by the group's name compared without regard to
		// case, and groups with other names are skipped.
		NodeList child = node.getChildNodes();
		for (int i = 0; i < child.getLength(); i++) {
			Node item = child.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				NodeList childList = item.getChildNodes();
				for (int j = 0; j < childList.getLength(); j++) {
					Node childItem = childList.item(j);
					if (childItem.getNodeType() == Node.ELEMENT_NODE) {
						NamedNodeMap childAttributes = childItem.getAttributes();
						if (item.getNodeName().equalsIgnoreCase("connectors")) {
							broker.addConnector(loadConnector(childAttributes));
						} else if (item.getNodeName().equalsIgnoreCase("queues")) {
							broker.addQueue(loadQueue(childAttributes));
						} else if (item.getNodeName().equalsIgnoreCase("topics")) {
							broker.addTopic(loadTopic(childAttributes));
						} else if (item.getNodeName().equalsIgnoreCase("persistences")) {
							// loadPersistence returns null for types other than file and db, and
							// that null is passed on to the broker as it is.
							broker.addPersistence(loadPersistence(childAttributes));
						} else if (item.getNodeName().equalsIgnoreCase("timeoutprocessors")) {
							// loadTimeOutProcessors returns null when the name or the class is
							// missing, and that null is passed on as well.
							broker.addTimeoutProcessors(loadTimeOutProcessors(childAttributes));
						}
					}
				}
			}
		}
		// The broker is registered only after all its groups load, so any exception above leaves
		// it out of the map.
		brokers.put(broker.getBrokername(), broker);
	}

	/**
	 * Besides building the bean, records the name in the shared timeOutProcessors set. For
	 * example, name="p1" class="" returns null and records nothing, while name="p1" class="x.Y"
	 * records "p1".
	 */
	private TimeOutProcessorBean loadTimeOutProcessors(NamedNodeMap childAttributes) {
		String name = "";
		Node nameItem = childAttributes.getNamedItem("name");
		if (nameItem != null) {
			name = nameItem.getNodeValue().trim();
		}

		String implClass = "";
		Node classItem = childAttributes.getNamedItem("class");
		if (classItem != null) {
			implClass = classItem.getNodeValue().trim();
		}

		if (name.length() > 0 && implClass.length() > 0) {
			timeOutProcessors.add(name);
			return new TimeOutProcessorBean(name, implClass);
		}
		return null;
	}

	/**
	 * Both resources come from the context class loader. getResourceAsStream returns null when a
	 * resource is absent.
	 */
	private void loadConf() throws IOException, SAXException, ParserConfigurationException, ConfigurationException {
		if (log.isInfoEnabled()) {
			log.info("Start to load '" + FILENAME + "' configuration.");
		}

		InputStream fis_xml = null;
		InputStream fis_schema = null;

		fis_xml = Thread.currentThread().getContextClassLoader().getResourceAsStream(FILENAME);
		fis_schema = Thread.currentThread().getContextClassLoader().getResourceAsStream(SCHEMANAME);

		loadConf(fis_xml, fis_schema);
	}

	private void loadConf(InputStream server, InputStream schema)
			throws IOException, SAXException, ConfigurationException, ParserConfigurationException {

		// The content is read once so it can be both validated and parsed
		byte[] serverCopy = copyInputStream(server);

		// Two independent streams over the same bytes, one for the validator and one for the
		// parser, each starting at byte zero.
		ByteArrayInputStream validateIn = new ByteArrayInputStream(serverCopy);
		BufferedInputStream serverIn = new BufferedInputStream(new ByteArrayInputStream(serverCopy));

		// Validation runs before parsing, so a schema error throws before document, brokerNodes or
		// any bean is touched. The boolean result is not checked, so an IOException during
		// validation is only printed and parsing continues.
		validateConf(validateIn, schema);
		// The finally block closes both byte streams even when loadServer throws partway through.
		try {
			loadServer(serverIn);
		} finally {
			if (validateIn != null)
				validateIn.close();
			if (serverIn != null)
				serverIn.close();

		}

		if (log.isInfoEnabled()) {
			log.info("Load '" + FILENAME + "' configuration sucessfully.");
		}
	}

	/**
	 * Reads in 1024-byte chunks until read returns -1, then closes the source stream. A 2500-byte
	 * input arrives as 1024, 1024 and 452. The full-buffer branch and the partial branch write the
	 * same bytes as write(bytes, 0, count) would.
	 */
	private byte[] copyInputStream(InputStream server) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] bytes = new byte[1024];
		int count = -1;
		while ((count = server.read(bytes)) != -1) {
			if (count < 1024) {
				out.write(bytes, 0, count);
			} else {
				out.write(bytes);
			}
		}

		byte[] serverBytes = out.toByteArray();
		out.close();
		server.close();
		return serverBytes;

	}

	/**
	 * A SAXException, meaning the document breaks the schema, is logged and rethrown. An
	 * IOException is printed and reported as false. The schema stream is always closed here, while
	 * the XML stream is left to the caller.
	 */
	private boolean validateConf(InputStream fis_xml, InputStream fis_schema) throws IOException, SAXException {
		try {
			SchemaValidation.validate(fis_xml, fis_schema);
			return true;
		} catch (SAXException e) {
			e.printStackTrace();
			String error = e.getMessage();
			log.error("File '" + FILENAME + "' format error.\nDetail: " + error);
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fis_schema != null) {
				fis_schema.close();
			}
		}
	}

	/**
	 * Each attribute is trimmed and applied only when present. A host that RegularUtil.validateIp
	 * rejects is logged and thrown as a ConfigurationException, which aborts the whole load.
	 * interval is stored as text without parsing.
	 */
	private ConnectorBean loadConnector(NamedNodeMap childAttributes) throws ConfigurationException {
		ConnectorBean connector = new ConnectorBean();
		Node nameItem = childAttributes.getNamedItem("name");
		if (nameItem != null) {
			String name = nameItem.getNodeValue().trim();
			connector.setName(name);
		}

		Node protocolItem = childAttributes.getNamedItem("protocol");
		if (protocolItem != null) {
			String protocol = protocolItem.getNodeValue().trim();
			connector.setProtocol(protocol);
		}

		Node hostItem = childAttributes.getNamedItem("host");
		if (hostItem != null) {
			String host = hostItem.getNodeValue().trim();
			if (!RegularUtil.validateIp(host)) {
				String errorMsg = "Invalid value for attribute \"host\" [" + host + "] of element \"connector\".";
				log.error("File '" + FILENAME + "' format error.\nDetail: " + errorMsg);
				throw new ConfigurationException(errorMsg);
			}
			connector.setHost(host);
		}

		Node portItem = childAttributes.getNamedItem("port");
		if (portItem != null) {
			int port = Integer.parseInt(portItem.getNodeValue().trim());
			connector.setPort(port);
		}

		Node interval = childAttributes.getNamedItem("interval");
		if (interval != null) {
			String intervalT = interval.getNodeValue().trim();
			connector.setInterval(intervalT);
		}
		return connector;
	}

	/**
	 * Writes into the shared jmxContext bean rather than a new one, so a second jmxcontext element
	 * overwrites the fields the first set. The host check works as in loadConnector.
	 */
	private void loadJmxContext(Node node) throws ConfigurationException {
		NamedNodeMap attrs = node.getAttributes();

		Node protocolItem = attrs.getNamedItem("protocol");
		if (protocolItem != null) {
			String protocol = protocolItem.getNodeValue().trim();
			jmxContext.setProtocol(protocol);
		}

		Node hostItem = attrs.getNamedItem("host");
		if (hostItem != null) {
			String host = hostItem.getNodeValue().trim();
			if (!RegularUtil.validateIp(host)) {
				String errorMsg = "Invalid value for attribute \"host\" [" + host + "] of element \"jmxcontext\".";
				log.error("File '" + FILENAME + "' format error.\nDetail: " + errorMsg);
				throw new ConfigurationException(errorMsg);
			}

			jmxContext.setHost(host);
		}

		Node portItem = attrs.getNamedItem("port");
		if (portItem != null) {
			int port = Integer.parseInt(portItem.getNodeValue().trim());
			jmxContext.setPort(port);
		}

		Node usernameItem = attrs.getNamedItem("username");
		if (usernameItem != null) {
			String username = usernameItem.getNodeValue().trim();
			jmxContext.setUsername(username);
		}

		Node passwordItem = attrs.getNamedItem("password");
		if (passwordItem != null) {
			String password = passwordItem.getNodeValue().trim();
			jmxContext.setPassword(password);
		}

		Node jmxdomainnameItem = attrs.getNamedItem("jmxdomainname");
		if (jmxdomainnameItem != null) {
			String jmxdomainname = jmxdomainnameItem.getNodeValue().trim();
			jmxContext.setJmxdomainname(jmxdomainname);
		}
	}

	/**
	 * type is compared without regard to case. For "file", files and messagenumber are read
	 * without a presence check. For "db", all six connection attributes are read without a
	 * presence check. Any other type, or none, yields null. For example, type="FILE" files="4"
	 * messagenumber="10000" gives a FilePersistenceBean(name, 4, 10000).
	 */
	private PersistenceBean loadPersistence(NamedNodeMap childAttributes) {
		String name = "";
		Node nameItem = childAttributes.getNamedItem("name");
		if (nameItem != null) {
			name = nameItem.getNodeValue().trim();
		}

		String type = "";
		Node typeItem = childAttributes.getNamedItem("type");
		if (typeItem != null) {
			type = typeItem.getNodeValue().trim();
		}

		if (type.equalsIgnoreCase("file")) {
			int files = Integer.parseInt(childAttributes.getNamedItem("files").getNodeValue().trim());
			long messageNumber = Long.parseLong(childAttributes.getNamedItem("messagenumber").getNodeValue().trim());
			return new FilePersistenceBean(name, files, messageNumber);
		} else if (type.equalsIgnoreCase("db")) {
			String driver = childAttributes.getNamedItem("driver").getNodeValue().trim();
			String url = childAttributes.getNamedItem("url").getNodeValue().trim();
			String username = childAttributes.getNamedItem("username").getNodeValue().trim();
			String password = childAttributes.getNamedItem("password").getNodeValue().trim();
			int maxactive = Integer.parseInt(childAttributes.getNamedItem("maxactive").getNodeValue().trim());
			boolean poolpreparedstatements = childAttributes.getNamedItem("poolpreparedstatements").getNodeValue()
					.trim().equalsIgnoreCase("true");
			return new DbPersistenceBean(name, driver, url, username, password, maxactive, poolpreparedstatements);
		}

		return null;
	}

	/**
	 * Each attribute is applied only when present. The transfertaskpool attribute sets the task
	 * queue size, and maxdepth and maxlength are parsed as long.
	 */
	private QueueBean loadQueue(NamedNodeMap childAttributes) {
		QueueBean queue = new QueueBean();
		Node nameItem = childAttributes.getNamedItem("name");
		if (nameItem != null) {
			String name = nameItem.getNodeValue().trim();
			queue.setName(name);
		}

		Node connectorItem = childAttributes.getNamedItem("connector");
		if (connectorItem != null) {
			String connector = connectorItem.getNodeValue().trim();
			queue.setConnector(connector);
		}

		Node maxdepthItem = childAttributes.getNamedItem("maxdepth");
		if (maxdepthItem != null) {
			long maxdepth = Long.parseLong(maxdepthItem.getNodeValue().trim());
			queue.setMaxdepth(maxdepth);
		}

		Node maxlengthItem = childAttributes.getNamedItem("maxlength");
		if (maxlengthItem != null) {
			long maxlength = Long.parseLong(maxlengthItem.getNodeValue().trim());
			queue.setMaxlength(maxlength);
		}

		Node transferthreadpoolItem = childAttributes.getNamedItem("transferthreadpool");
		if (transferthreadpoolItem != null) {
			int transferthreadpool = Integer.parseInt(transferthreadpoolItem.getNodeValue().trim());
			queue.setTransferThreadPool(transferthreadpool);
		}

		Node transferthreadpooltaskItem = childAttributes.getNamedItem("transfertaskpool");
		if (transferthreadpooltaskItem != null) {
			int transferthreadtaskpool = Integer.parseInt(transferthreadpooltaskItem.getNodeValue().trim());
			queue.setTaskqueuesize(transferthreadtaskpool);
		}

		Node ispersistenceItem = childAttributes.getNamedItem("ispersistence");
		if (ispersistenceItem != null) {
			boolean ispersistence = ispersistenceItem.getNodeValue().trim().equalsIgnoreCase("true");
			queue.setPersistence(ispersistence);
		}

		Node persistencenameItem = childAttributes.getNamedItem("persistencename");
		if (persistencenameItem != null) {
			String persistenceName = persistencenameItem.getNodeValue().trim();
			queue.setPersistenceName(persistenceName);
		}

		// Unlike every other numeric attribute, which throws on bad text, timeout never aborts the
		// load. "30000" gives 30000, while "abc" or an empty value gives 0.
		Node timeoutItem = childAttributes.getNamedItem("timeout");
		if (timeoutItem != null) {
			String timeoutStr = timeoutItem.getNodeValue().trim();
			long timeout = 0L;
			try {
				timeout = Long.valueOf(timeoutStr);
			} catch (Exception e) {
				// an unparsable timeout falls back to 0
			}
			queue.setTimeout(timeout);
		}

		Node timeoutProcessorName = childAttributes.getNamedItem("timeoutprocessorname");
		if (timeoutProcessorName != null) {
			String processor = timeoutProcessorName.getNodeValue().trim();
			queue.setTimeoutprocessorname(processor);
		}

		return queue;
	}

	/**
	 * Follows the same pattern as loadQueue without the persistence and timeout attributes, adding
	 * durablequeuedepth as an int and readmaxindex as a long. A non-numeric value throws
	 * NumberFormatException.
	 */
	private TopicBean loadTopic(NamedNodeMap childAttributes) {
		TopicBean topic = new TopicBean();
		Node nameItem = childAttributes.getNamedItem("name");
		if (nameItem != null) {
			String name = nameItem.getNodeValue().trim();
			topic.setName(name);
		}

		Node connectorItem = childAttributes.getNamedItem("connector");
		if (connectorItem != null) {
			String connector = connectorItem.getNodeValue().trim();
			topic.setConnector(connector);
		}

		Node maxdepthItem = childAttributes.getNamedItem("maxdepth");
		if (maxdepthItem != null) {
			long maxdepth = Long.parseLong(maxdepthItem.getNodeValue().trim());
			topic.setMaxdepth(maxdepth);
		}

		Node maxlengthItem = childAttributes.getNamedItem("maxlength");
		if (maxlengthItem != null) {
			long maxlength = Long.parseLong(maxlengthItem.getNodeValue().trim());
			topic.setMaxlength(maxlength);
		}

		Node transferthreadpoolItem = childAttributes.getNamedItem("transferthreadpool");
		if (transferthreadpoolItem != null) {
			int transferthreadpool = Integer.parseInt(transferthreadpoolItem.getNodeValue().trim());
			topic.setTransferThreadPool(transferthreadpool);
		}

		Node transferthreadpooltaskItem = childAttributes.getNamedItem("transfertaskpool");
		if (transferthreadpooltaskItem != null) {
			int transferthreadtaskpool = Integer.parseInt(transferthreadpooltaskItem.getNodeValue().trim());
			topic.setTaskqueuesize(transferthreadtaskpool);
		}

		Node durablequeuedepthItem = childAttributes.getNamedItem("durablequeuedepth");
		if (durablequeuedepthItem != null) {
			int durableQueueDepth = Integer.parseInt(durablequeuedepthItem.getNodeValue().trim());
			topic.setDurableQueueDepth(durableQueueDepth);
		}

		Node readMaxIndexItem = childAttributes.getNamedItem("readmaxindex");
		if (readMaxIndexItem != null) {
			long readMaxIndex = Long.parseLong(readMaxIndexItem.getNodeValue().trim());
			topic.setReadMaxIndex(readMaxIndex);
		}
		return topic;
	}

	/**
	 * Parses into the document field that the edit methods later modify, closes the input, and
	 * dispatches each top-level element by name without regard to case. Elements with other names
	 * are ignored.
	 */
	private void loadServer(InputStream fis_server)
			throws IOException, SAXException, ParserConfigurationException, ConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no DOCTYPE, so no external entities can be resolved
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		document = factory.newDocumentBuilder().parse(fis_server);
		Element root = document.getDocumentElement();

		fis_server.close();
		fis_server = null;
		// The list also contains the jmxcontext and webconsole elements and text nodes, which is
		// why every edit method filters by node type and name.
		brokerNodes = root.getChildNodes();
		for (int i = 0; i < brokerNodes.getLength(); i++) {
			Node item = brokerNodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = item.getNodeName();
				if (nodeName.equalsIgnoreCase("broker")) {
					loadBroker(item);
				} else if (nodeName.equalsIgnoreCase("jmxcontext")) {
					loadJmxContext(item);
				} else if (nodeName.equalsIgnoreCase("webconsole")) {
					loadWebConsole(item);
				}

			}
		}
	}

	/**
	 * Fills the shared webConsole bean. The host is validated as in loadConnector, and port is
	 * parsed with Integer.parseInt.
	 */
	private void loadWebConsole(Node node) throws ConfigurationException {
		NamedNodeMap attrs = node.getAttributes();

		Node hostItem = attrs.getNamedItem("host");
		if (hostItem != null) {
			String host = hostItem.getNodeValue().trim();
			if (!RegularUtil.validateIp(host)) {
				String errorMsg = "Invalid value for attribute \"host\" [" + host + "] of element \"webconsole\".";
				log.error("File '" + FILENAME + "' format error.\nDetail: " + errorMsg);
				throw new ConfigurationException(errorMsg);
			}
			webConsole.setHost(host);
		}

		Node portItem = attrs.getNamedItem("port");
		if (portItem != null) {
			int port = Integer.parseInt(portItem.getNodeValue().trim());
			webConsole.setPort(port);
		}

		Node contextpathItem = attrs.getNamedItem("contextpath");
		if (contextpathItem != null) {
			String contextpath = contextpathItem.getNodeValue().trim();
			webConsole.setContextpath(contextpath);
		}

	}

	/**
	 * Synchronized on this object so that two saves never write the file at the same time.
	 * File(URI) accepts only a file: URI, so saving works only when the resource sits in a
	 * directory on the classpath rather than inside an archive.
	 */
	private synchronized void saveToFile() throws URISyntaxException, IOException {
		URL url = Thread.currentThread().getContextClassLoader().getResource(FILENAME);
		log.info("begin to update file " + url.toString());
		File file = new File(url.toURI());
		doc2XmlFile(document, file);
		log.info("save to " + file.toURL() + " successfully ...");
	}

	/**
	 * Sets the named attribute on the first queue element with that name, adding it if absent,
	 * then rewrites the file. For example, ("q1", "maxdepth", "500") changes only the saved XML,
	 * not the QueueBean loaded earlier.
	 */
	public void updateQueueInfo(String queueName, String attributeName, String value)
			throws URISyntaxException, IOException {
		Node queue = findQueueNode(queueName);
		Node item = queue.getAttributes().getNamedItem(attributeName);
		if (item != null) {
			item.setNodeValue(value);
		} else {
			((Element) queue).setAttribute(attributeName, value);
		}
		saveToFile();
	}

	/**
	 * Searches brokers in document order and returns the first queue whose name matches, unlike
	 * deleteChildNode, which removes the last match. Returns null when no queue has that name.
	 */
	private Node findQueueNode(String queueName) {
		for (int i = 0; i < brokerNodes.getLength(); i++) {
			Node item = brokerNodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				if (item.getNodeName().equals("broker")) {

					NodeList childList = item.getChildNodes();
					for (int j = 0; j < childList.getLength(); j++) {
						Node node = childList.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							if (node.getNodeName().equals("queues")) {
								NodeList queueNode = node.getChildNodes();
								for (int k = 0; k < queueNode.getLength(); k++) {
									Node queue = queueNode.item(k);
									if (queue.getNodeType() == Node.ELEMENT_NODE) {
										if (queue.getAttributes().getNamedItem("name").getNodeValue()
												.equals(queueName)) {
											return queue;
										}
									}
								}
							}
						}
					}

				}
			}
		}
		return null;
	}

	/**
	 * Returns the live set, so names added by a later reload appear in it.
	 */
	public Set<String> getAllTimeOutPro() {
		return timeOutProcessors;
	}

	/**
	 * Uses the last broker's connectors and topics groups, as addQueue does. lastNode tracks the
	 * last broker element so that a missing topics group can be created there.
	 */
	public void addTopic(Topic topic, ConnectorBean connectorDesc) throws Exception {
		Node connectorParent = null;
		Node topicParent = null;
		Node lastNode = null;
		for (int i = 0; i < brokerNodes.getLength(); i++) {
			Node item = brokerNodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				if (item.getNodeName().equals("broker")) {
					lastNode = item;
					NodeList childList = item.getChildNodes();
					for (int j = 0; j < childList.getLength(); j++) {
						Node node = childList.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							if (node.getNodeName().equals("connectors")) {
								connectorParent = node;
							}
							if (node.getNodeName().equals("topics")) {
								topicParent = node;
							}
						}
					}

				}
			}
		}

		// create the topics element under the last broker if none exists yet
		if (topicParent == null) {
			topicParent = document.createElement("topics");
			lastNode.appendChild(topicParent);
		}
		// The connector goes to the last connectors group found, which may belong to a different
		// broker than the new topics group.
		addConnectorElement(connectorDesc, connectorParent);
		addTopicElement(topic, topicParent);
		saveToFile();
	}

	/**
	 * Writes the attributes loadTopic reads except transfertaskpool, so that value is not saved.
	 */
	private void addTopicElement(Topic topic, Node parent) {
		Element topicElement = document.createElement("topic");
		topicElement.setAttribute("name", topic.getTopicName());
		topicElement.setAttribute("connector", topic.getInfo().getConnector());
		topicElement.setAttribute("maxdepth", String.valueOf(topic.getInfo().getMaxdepth()));
		topicElement.setAttribute("maxlength", String.valueOf(topic.getInfo().getMaxlength()));
		topicElement.setAttribute("transferthreadpool", String.valueOf(topic.getInfo().getTransferThreadPool()));
		topicElement.setAttribute("durablequeuedepth", String.valueOf(topic.getInfo().getDurableQueueDepth()));
		topicElement.setAttribute("readmaxindex", String.valueOf(topic.getInfo().getReadMaxIndex()));
		parent.appendChild(topicElement);
	}

	/**
	 * Same walk as deleteQueue, but targets the topics group. In every broker it removes the
	 * connector named by the topic's connector attribute and the topic with the topic's name, then
	 * saves.
	 */
	public void deleteTopic(Topic topic) throws Exception {
		String topicName = topic.getTopicName();
		String connectorName = topic.getInfo().getConnector();

		for (int i = 0; i < brokerNodes.getLength(); i++) {
			Node item = brokerNodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				if (item.getNodeName().equals("broker")) {

					NodeList childList = item.getChildNodes();
					for (int j = 0; j < childList.getLength(); j++) {
						Node node = childList.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE) {
							if (node.getNodeName().equals("connectors")) {
								deleteChildNode(connectorName, node);
							}
							if (node.getNodeName().equals("topics")) {
								deleteChildNode(topicName, node);
							}
						}
					}

				}
			}
		}
		saveToFile();
	}

	/**
	 * Acts only on the first jmxcontext element, setting or adding its password attribute. It
	 * saves the file and then updates the password in the bean held by the static instance. If no
	 * jmxcontext element exists, nothing is written.
	 */
	public void resetPassword(String newPW) throws URISyntaxException, IOException{
		for (int i = 0; i < brokerNodes.getLength(); i++) {
			Node item = brokerNodes.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = item.getNodeName();
				if (nodeName.equalsIgnoreCase("jmxcontext")) {
					Node pw = item.getAttributes().getNamedItem("password");
					if (pw != null) {
						pw.setNodeValue(newPW);
					} else {
						((Element) item).setAttribute("password", newPW);
					}
					saveToFile();
					// Updates the bean through the static instance rather than this, which is the
					// same object whenever the shared instance is the one being edited.
					instance.getJmxContext().setPassword(newPW);
					break;
				}

			}
		}
		
	}

}
