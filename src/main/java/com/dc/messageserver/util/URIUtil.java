package com.dc.messageserver.util;

import java.net.URI;
import java.net.URISyntaxException;

public class URIUtil {
	public static URI createURI(String protocol, String host, int port)
            throws URISyntaxException {
        // Malformed host text, such as spaces, makes this throw URISyntaxException.
        return new URI(protocol + "://" + host + ":" + port);
    }
	
	public static URI createTcpURI(String host, int port)
            throws URISyntaxException {
        return new URI("tcp" + "://" + host + ":" + port);
    }
}
