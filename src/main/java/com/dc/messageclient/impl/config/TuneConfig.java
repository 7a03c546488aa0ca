/*
 * Lazily created singleton that reads broker tuning from messageclient.xml on the context class
 * path. The constructor calls loadConfig, which opens the resource and passes it to loadClient.
 * loadClient parses it with external entities off, then walks the root's direct element children
 * and sends each element named broker, in any case, to loadBroker. loadBroker overwrites the
 * selector count and wait time only for the attributes present. Any load failure is logged and
 * swallowed, so defaults, or values already parsed before the failure, stay in effect.
 */
package com.dc.messageclient.impl.config;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TuneConfig {

	private static final String ATTR_SELECTORCOUNT = "selectorcount";
	private static final String ATTR_TIME_OUT = "waittime";

	public static final int CLIENT_MODE = 1;
	private static final String FILE_NAME = "messageclient.xml";
	private static TuneConfig instance = null;
	private static final Logger log = Logger.getLogger(TuneConfig.class);

	private static final String NODE_BROKER = "broker";
	public static final int SERVER_MODE = 0;
	/**
	 * The second null check inside the class lock stops a thread that waited on the lock from
	 * building another instance.
	 */
	public static TuneConfig getInstance(){
		if (instance == null) {
			synchronized (TuneConfig.class) {
				if (instance == null) {
					instance = new TuneConfig();
				}
			}
		}
		return instance;
	}

	/**
	 * Broker属性：队列＋消息选择器数量
	 */
	private int _selectors = 1;
	private Document document;
	/**
	 * Broker属性：客户端连接 超时时间（毫秒）
	 */
	private long waittime = 60000;
	private TuneConfig() {

		try {
			// Catching Throwable also covers a missing file, parse errors and
			// NumberFormatException from bad attribute text.
			loadConfig();
		} catch (Throwable e) {
			// 如果加载出错，忽略掉，系统将使用默认值。
			log.error("Load file 'messageclient.xml' failed. Sytem will use the default value.");
		}

	}
	public int getSelectors() {
		return _selectors;
	}

	public long getWaitTime() {
		return waittime;
	}

	private void loadBroker(Node item) {
		NamedNodeMap attrs = item.getAttributes();
		Node selectorCountItem = attrs.getNamedItem(ATTR_SELECTORCOUNT);
		Node waitTimeItem = attrs.getNamedItem(ATTR_TIME_OUT);
		if (selectorCountItem != null) {
			 // Surrounding spaces are trimmed, so " 4 " gives 4; non-numeric text throws and
			 // leaves the remaining attribute unread.
			 _selectors = Integer.parseInt(selectorCountItem.getNodeValue().trim());
		}
		if (waitTimeItem != null) {
			// Parsed as int and widened to long, so a value above Integer.MAX_VALUE fails to parse
			// rather than being stored.
			waittime = Integer.parseInt(waitTimeItem.getNodeValue().trim());
		}
	}

	

	private void loadClient(InputStream is) throws SAXException, IOException,
			ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		document = factory.newDocumentBuilder().parse(is);
		Element root = document.getDocumentElement();
		is.close();
		is = null;
		NodeList children = root.getChildNodes();
		// Only direct children are scanned; with several broker elements, a later one overrides
		// attributes set by an earlier one.
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE) {
				String nodeName = item.getNodeName();
				 if (nodeName.equalsIgnoreCase(NODE_BROKER)) {
					loadBroker(item);
				}
			}
		}
	}

	/**
	 * 加载配置信息<br/>
	 * 从xml文件中读入broker的配置信息
	 * 
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	private void loadConfig() throws IOException, SAXException,
			ParserConfigurationException {
		if (log.isInfoEnabled())
			log.info("Start to load 'messageclient.xml' configuration.");

		InputStream fis = null;
		try{
			// A missing resource yields null here, and the parser then rejects it, so the
			// constructor falls back to defaults.
			fis = Thread.currentThread().getContextClassLoader().getResourceAsStream(FILE_NAME);
			loadClient(fis);
		} finally {
			if (fis!=null)fis.close();
		}
		if (log.isInfoEnabled())
			log.info("Load 'messageclient.xml' configuration sucessfully.");
	}
	
	/**
	 * 设置选择器数量
	 * @param selectors
	 */
	public void setSelectors(int selectors) {
		// Overrides the parsed value for every user of the shared instance, with no range check.
		this._selectors = selectors;
	}
}
