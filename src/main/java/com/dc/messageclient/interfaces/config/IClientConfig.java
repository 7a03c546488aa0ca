/*
 * Client settings: server host and port, a local-use flag, a test case bean, and a server URI
 * whose construction may throw URISyntaxException.
 */
package com.dc.messageclient.interfaces.config;

import com.dc.messageclient.impl.config.TestCaseBean;

import java.net.URI;
import java.net.URISyntaxException;

public interface IClientConfig {

    String getServerIp();

    int getServerPort();

    boolean isUseLocal();

    URI getServerURI() throws URISyntaxException;

    TestCaseBean getTestCase();
}
