/*
 * Reloads the shared Config from a one-broker XML document checked against messageserver.xsd and
 * asserts three outcomes: a valid broker exposes its admin connector, a connector host that is not
 * an IP is refused with an error naming that host, and a broker without brokername fails.
 */
package com.dc.messageserver;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.interfaces.ConfigurationException;

public class ConfigTest {

	/**
	 * The first %s is a whole attribute or nothing, the second the connector host; passing an
	 * empty first argument leaves brokername out.
	 */
	private static final String BROKER = "<messageserver><broker %s manageconnector=\"admin\">"
			+ "<connectors><connector name=\"admin\" protocol=\"tcp\" host=\"%s\" port=\"19100\"/></connectors>"
			+ "</broker></messageserver>";

	private void reload(String brokerName, String host) throws ConfigurationException {
		InputStream schema = getClass().getClassLoader().getResourceAsStream("messageserver.xsd");
		String xml = String.format(BROKER, brokerName, host);
		Config.instance().reload(new ByteArrayInputStream(xml.getBytes()), schema);
	}

	@Test
	public void validBrokerLoads() throws Exception {
		reload("brokername=\"b\"", "127.0.0.1");
		assertTrue(Config.instance().getBrokerByName("b").getConnectors().containsKey("admin"));
	}

	@Test
	public void connectorHostThatIsNotAnIpIsRefused() {
		try {
			reload("brokername=\"b\"", "not-an-ip");
			fail("host accepted");
		} catch (ConfigurationException e) {
			assertTrue(e.getMessage().contains("not-an-ip"));
		}
	}

	@Test(expected = ConfigurationException.class)
	public void schemaRefusesBrokerWithoutBrokername() throws Exception {
		reload("", "127.0.0.1");
	}

}
