/*
 * Holds string constants naming the message header and property keys used by the JMS command
 * messages. Some use JMS header names such as JMSMessageID, and others, such as the timeout and
 * send timestamp keys, use the server's own prefixed names.
 */
package com.dc.messageclient.impl.jms.command;

public class MessageHeaderConstant
{
    public static final String CORRELATIONID = "correlationid";

    public static final String JMSMESSAGEID = "JMSMessageID";

    public static final String TIMESTAMP = "timestamp";

    /**
     * The delivery mode is kept under a server-specific key, not under a JMS-style header name
     * like its neighbours.
     */
    public static final String JMS_DELIVERY_MODE = "MESSAGESERVER_DELIVERY_MODE";

    public static final String JMS_REPLY_TO = "JMSReplyTo";

    public static final String JMS_PRIORITY = "JMSPriority";

    public static final String JMS_EXPIRATION = "JMSExpiration";

    public static final String JMS_TYPE = "JMSType";

    public static final String TIMEOUT = "MXSD_TIMEOUT";

    public static final String SEND_TIMESTAMP = "MXSD_SENDTIMESTAMP";

    public static final String DEFAULT_SELECTOR = "default_selector";
}
