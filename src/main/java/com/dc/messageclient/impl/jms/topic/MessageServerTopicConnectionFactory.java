/*
 * Implements the JMS topic connection factory over one client topic connection supplied at
 * construction. Every create method, with or without credentials, returns a new
 * MessageServerTopicConnection wrapping that same connection, and user name and password are
 * ignored. Because the wrappers share it, the client connection is stopped only when the last of
 * them closes.
 */
package com.dc.messageclient.impl.jms.topic;

import com.dc.messageclient.impl.topic.TopicConnection;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnectionFactory;

public class MessageServerTopicConnectionFactory implements
    TopicConnectionFactory
{
    private TopicConnection topicConnection;

    public MessageServerTopicConnectionFactory(
        TopicConnection topicConnection)
    {
        super();
        this.topicConnection = topicConnection;
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicConnectionFactory#createTopicConnection()
      */
    @Override
    public javax.jms.TopicConnection createTopicConnection()
        throws JMSException
    {
        // Each call adds another wrapper that takes over the shared transport's exception listener
        // and passes errors on to the listener installed before it.
        return new MessageServerTopicConnection(topicConnection);
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicConnectionFactory#createTopicConnection(java.lang.String, java.lang.String)
      */
    @Override
    public javax.jms.TopicConnection createTopicConnection(String userName,
        String password) throws JMSException
    {
        // The credentials are discarded.
        return new MessageServerTopicConnection(topicConnection);
    }

    /* (non-Javadoc)
      * @see javax.jms.ConnectionFactory#createConnection()
      */
    @Override
    public Connection createConnection() throws JMSException
    {
        return new MessageServerTopicConnection(topicConnection);
    }

    /* (non-Javadoc)
      * @see javax.jms.ConnectionFactory#createConnection(java.lang.String, java.lang.String)
      */
    @Override
    public Connection createConnection(String userName, String password)
        throws JMSException
    {
        return new MessageServerTopicConnection(topicConnection);
    }
}
