/*
 * Client settings are read once from client.xml on the context classpath into a lazily created
 * shared instance. getInstance builds the object and calls loadConf, which opens the resource and
 * hands it to parseClient. parseClient visits the direct child elements of the root and sends
 * address elements to readClient and testcase elements to readTestCase. Each of those copies the
 * recognised child elements into fields or into the TestCaseBean. The getters then return whatever
 * was stored, with no further parsing.
 */
package com.dc.messageclient.impl.config;

import com.dc.messageclient.interfaces.config.IClientConfig;
import com.dc.messageserver.util.URIUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Configuration access for internal client configuration.
 * <p>
 * 
 * @see com.dc.messageclient.interfaces.config.IClientConfig
 */
public class ClientConfig implements IClientConfig {

	private static final String ADDRESS = "address";

	private static ClientConfig config = null;

	private static final String FILENAME = "client.xml";

	private static Logger log = Logger.getLogger(ClientConfig.class);

	private static final String SERVER_IP = "Host";

	private static final String SERVER_PORT = "Port";

	private static final String TEST_CASE = "testcase";

	private static final String USE_LOCAL = "UseLocal";

	/**
	 * Get the configuration instance.
	 * 
	 * @return configuration instance.
	 */
	public static synchronized ClientConfig getInstance() {
		// The instance is assigned before loading, so if loadConf throws, the error is logged and
		// the partly filled object is still returned. Because config is then non-null, later calls
		// never retry the load.
		if (config == null) {
			try {
				config = new ClientConfig();
				config.loadConf();
			} catch (Exception e) {
				log.error("Load client configuration error.", e);
			}
		}
		return config;
	}

	/**
	 * Stays null if no Host element is read.
	 */
	private String serverIp;

	/**
	 * Stays 0 if no Port element is read.
	 */
	private int serverPort;

	private TestCaseBean testCase = new TestCaseBean();

	private boolean useLocal;

	/**
	 * @see com.dc.messageclient.interfaces.config.IClientConfig#getServerIp()
	 */
	@Override
	public String getServerIp() {
		return serverIp;
	}

	/**
	 * @see com.dc.messageclient.interfaces.config.IClientConfig#getServerPort()
	 */
	@Override
	public int getServerPort() {
		return serverPort;
	}

	/**
	 * @see com.dc.messageclient.interfaces.config.IClientConfig#getServerURI()
	 */
	@Override
	public URI getServerURI() throws URISyntaxException {
		// Built on every call from the current host and port, so an unset host or port flows
		// straight into the URI helper.
		return URIUtil.createTcpURI(getServerIp(), getServerPort());
	}

	/**
	 * @see com.dc.messageclient.interfaces.config.IClientConfig#getTestCase()
	 */
	@Override
	public TestCaseBean getTestCase() {
		return testCase;
	}

	/**
	 * @see com.dc.messageclient.interfaces.config.IClientConfig#isUseLocal()
	 */
	@Override
	public boolean isUseLocal() {
		return useLocal;
	}

	/**
	 * load configuration.
	 * 
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	private void loadConf() throws IOException, SAXException, ParserConfigurationException {
		InputStream in = null;
		try {
			in = Thread.currentThread().getContextClassLoader().getResourceAsStream(FILENAME);
			parseClient(in);
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	/**
	 * Parse the file stream to client configuration.
	 * 
	 * @param in
	 * @throws SAXException
	 * @throws IOException
	 * @throws ParserConfigurationException
	 */
	private void parseClient(InputStream in) throws SAXException, IOException, ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Together with the two disabled features above, this keeps entity references from being
		// expanded into the parsed tree.
		factory.setExpandEntityReferences(false);
		Element document = factory.newDocumentBuilder().parse(in).getDocumentElement();
		in.close();
		NodeList nlist = document.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			Node node = nlist.item(i);
			// Only direct children of the root element are examined, names are matched
			// case-insensitively, and unknown elements are ignored.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equalsIgnoreCase(ADDRESS)) {
					readClient(node);
				} else if (node.getNodeName().equalsIgnoreCase(TEST_CASE)) {
					readTestCase(node);
				}
			}
		}
	}

	/**
	 * parse the server address configuration.
	 * 
	 * @param node
	 */
	private void readClient(Node node) {
		NodeList nlist = node.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			Node item = nlist.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				String key = item.getNodeName();
				// Text is trimmed, so surrounding whitespace or newlines in the XML do not reach
				// the values.
				String value = item.getTextContent().trim();
				if (key.equalsIgnoreCase(SERVER_IP)) {
					serverIp = value;
				} else if (key.equalsIgnoreCase(SERVER_PORT)) {
					// A non-numeric port throws NumberFormatException, which aborts the rest of
					// the parse but keeps fields already set.
					serverPort = Integer.parseInt(value);
				} else if (key.equalsIgnoreCase(USE_LOCAL)) {
					// Boolean.valueOf yields true only for "true" in any case; any other text,
					// such as "yes", gives false.
					useLocal = Boolean.valueOf(value);
				}
			}
		}
	}

	/**
	 * parse the test case configuration.
	 * 
	 * @param node
	 */
	private void readTestCase(Node node) {
		NodeList nlist = node.getChildNodes();
		for (int i = 0; i < nlist.getLength(); i++) {
			Node item = nlist.item(i);
			// A repeated element overwrites the earlier value, because each match simply calls the
			// setter again.
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				String key = item.getNodeName();
				String value = item.getTextContent().trim();
				if (key.equalsIgnoreCase("JNDIContextFactory")) {
					testCase.setJndiContextFactory(value);
				} else if (key.equalsIgnoreCase("ProviderURL")) {
					testCase.setProviderURL(value);
				} else if (key.equalsIgnoreCase("QueueConnectionFactory")) {
					testCase.setQueueConnectionFactory(value);
				} else if (key.equalsIgnoreCase("QueueName")) {
					testCase.setQueueName(value);
				} else if (key.equalsIgnoreCase("SenderCount")) {
					// This and the other numeric settings use Integer.parseInt, so "10" gives 10,
					// while "10s" throws and stops parsing.
					testCase.setSenderCount(Integer.parseInt(value));
				} else if (key.equalsIgnoreCase("ReceiverCount")) {
					testCase.setReceiverCount(Integer.parseInt(value));
				} else if (key.equalsIgnoreCase("SendSecond")) {
					testCase.setSendSecond(Integer.parseInt(value));
				} else if (key.equalsIgnoreCase("MessageSize")) {
					testCase.setMessageSize(Integer.parseInt(value));
				} else if (key.equalsIgnoreCase("PrintInterval")) {
					testCase.setPrintInterval(Integer.parseInt(value));
				} else if (key.equalsIgnoreCase("PropertyCount")) {
					testCase.setPropertyCount(Integer.parseInt(value));
				} else if (key.equalsIgnoreCase("PropertyBaseKey")) {
					testCase.setPropertyBaseKey(value);
				} else if (key.equalsIgnoreCase("PropertyValue")) {
					testCase.setPropertyValue(value);
				} else if (key.equalsIgnoreCase("DeliveryMode")) {
					// Only the value "persistent", in any case, sets the flag. Any other value
					// leaves the bean's existing setting unchanged rather than clearing it.
					if (value.equalsIgnoreCase("persistent")) {
						testCase.setPersistent(true);
					}
				}
			}
		}
	}
}
