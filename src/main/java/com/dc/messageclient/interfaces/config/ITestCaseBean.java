/*
 * Property key names for a test case configuration, covering JNDI lookup, queue identity, sender
 * and receiver counts, run length, message size, print interval, message properties and delivery
 * mode.
 */
package com.dc.messageclient.interfaces.config;

public interface ITestCaseBean {

    String JNDICONTEXTFACTORY = "JNDIContextFactory";
    String PROVIDERURL = "ProviderURL";
    String QUEUECONNECTIONFACTORY = "QueueConnectionFactory";
    String QUEUENAME = "QueueName";
    String SENDER_COUNT = "SenderCount";
    String RECEIVER_COUNT = "ReceiverCount";
    String SEND_SECOND = "SendSecond";
    String MESSAGE_SIZE = "MessageSize";
    String PRINTINTERVAL = "PrintInterval";

    /**
     * These three keys describe message properties as a count, a base key and a value.
     */
    String PROPERTYCOUNT = "PropertyCount";
    String PROPERTYBASEKEY = "PropertyBaseKey";
    String PROPERTYVALUE = "PropertyValue";

    String DELIVERYMODE = "DeliveryMode";
}
