/*
 * Implements the JMS Topic interface as a holder of a topic name set once at construction.
 */
package com.dc.messageclient.impl.jms.topic;

import javax.jms.JMSException;
import javax.jms.Topic;

public class MessageServerTopic implements Topic
{
    private String topicName;

    public MessageServerTopic(String topicName)
    {
        this.topicName = topicName;
    }

    /* (non-Javadoc)
      * @see javax.jms.Topic#getTopicName()
      */
    @Override
    public String getTopicName() throws JMSException
    {
        // Returns the stored name as given, never throwing despite the declared JMSException.
        return topicName;
    }
}
