/*
 * Loads code-to-message pairs from errorcode.xml, validated against errorcode.xsd, and turns them
 * into fixed-size error answers. getInstance loads once through the context class loader.
 * getErrorInfo then formats a code and its message into a 70-byte block.
 */
package com.dc.messageserver.core.impl.config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.config.IErrorCodeConfig;
import com.dc.messageserver.util.SchemaValidation;

/**
 * The error codes the server answers a sender with (errorcode.xml).
 */
public class ErrorCodeConfig implements IErrorCodeConfig {

	private static final String FILENAME = "errorcode.xml";
	private static final String SCHEMANAME = "errorcode.xsd";
	private static final int CODE_LENGTH = 6;
	private static final int MSG_LENGTH = 64;

	private static Logger log = Logger.getLogger(ErrorCodeConfig.class);

	private static ErrorCodeConfig instance;

	private Map<String, String> messages = new HashMap<String, String>();

	private ErrorCodeConfig() {
	}

	/**
	 * A failed load throws before instance is assigned, so the next call tries again.
	 */
	public static synchronized ErrorCodeConfig getInstance() throws ConfigurationException {
		if (instance == null) {
			ErrorCodeConfig config = new ErrorCodeConfig();
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			config.reload(loader.getResourceAsStream(FILENAME), loader.getResourceAsStream(SCHEMANAME));
			instance = config;
		}
		return instance;
	}

	/**
	 * Creates the singleton without loading any file, so until reload runs, every code has an
	 * empty message.
	 */
	public static synchronized ErrorCodeConfig instance() {
		if (instance == null) {
			instance = new ErrorCodeConfig();
		}
		return instance;
	}

	public void reload(InputStream xml, InputStream schema) throws ConfigurationException {
		try (xml; schema) {
			// The XML is copied into memory because it is read twice, once for validation and once
			// for parsing. Both streams are closed when the block exits.
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			xml.transferTo(copy);
			SchemaValidation.validate(new ByteArrayInputStream(copy.toByteArray()), schema);
			NodeList infos = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(copy.toByteArray())).getElementsByTagName(NODE_ERRORINFO);
			Map<String, String> loaded = new HashMap<String, String>();
			for (int i = 0; i < infos.getLength(); i++) {
				Element info = (Element) infos.item(i);
				loaded.put(info.getAttribute(ATTR_CODE), info.getAttribute(ATTR_MSG));
			}
			// The map is swapped in only after every entry is read, so a failing reload keeps the
			// previous codes.
			messages = loaded;
		} catch (Exception e) {
			log.error("Load file '" + FILENAME + "' failed.", e);
			throw new ConfigurationException(String.valueOf(e.getMessage()),
					"Load file '" + FILENAME + "' failed. Please check the file.", e);
		}
	}

	/**
	 * @return the 6-character code followed by its message for the broker and
	 *         the queue or topic, padded or cut to 64 bytes
	 */
	public byte[] getErrorInfo(String code, String broker, String queueOrTopic) {
		// An unknown code gives an empty message, so the text is just the bracketed broker and
		// destination, such as " [b1/queue1]".
		String msg = messages.getOrDefault(code, "") + " [" + broker + "/" + queueOrTopic + "]";
		byte[] info = new byte[CODE_LENGTH + MSG_LENGTH];
		// The result is CODE_LENGTH + MSG_LENGTH = 70 bytes pre-filled with spaces. A 3-byte code
		// leaves bytes 3-5 blank, and text over 64 bytes is cut, possibly inside a multi-byte
		// UTF-8 character.
		Arrays.fill(info, (byte) ' ');
		byte[] codeBytes = code.getBytes(StandardCharsets.UTF_8);
		byte[] msgBytes = msg.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(codeBytes, 0, info, 0, Math.min(codeBytes.length, CODE_LENGTH));
		System.arraycopy(msgBytes, 0, info, CODE_LENGTH, Math.min(msgBytes.length, MSG_LENGTH));
		return info;
	}

}
