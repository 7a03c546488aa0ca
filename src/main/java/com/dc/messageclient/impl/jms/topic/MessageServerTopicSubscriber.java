/*
 * Adapts a client topic subscriber to the JMS TopicSubscriber interface. The receive methods pass
 * straight through to the client subscriber. setMessageListener wraps the JMS listener in a
 * ReceiverListener so that messages the client pushes reach it. close does nothing, so the client
 * subscriber stays active after the JMS consumer is closed.
 */
package com.dc.messageclient.impl.jms.topic;

import com.dc.messageclient.impl.jms.UnSupportedJmsOperationException;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageclient.interfaces.ReceiverListener;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class MessageServerTopicSubscriber implements TopicSubscriber
{
    private com.dc.messageclient.impl.topic.TopicSubscriber subscriber;

    private Topic topic;

    /**
     * Kept only so getMessageListener can return it; delivery goes through the ReceiverListener
     * registered on the client subscriber.
     */
    private MessageListener listener;

    public MessageServerTopicSubscriber(Topic topic,
        com.dc.messageclient.impl.topic.TopicSubscriber subscriber)
    {
        this.subscriber = subscriber;
        this.topic = topic;
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSubscriber#getNoLocal()
      */
    public boolean getNoLocal() throws JMSException
    {
        // Throws because noLocal is dropped when the session creates subscribers.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSubscriber#getTopic()
      */
    public Topic getTopic() throws JMSException
    {
        return topic;
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageConsumer#close()
      */
    public void close() throws JMSException
    {
        // don't close the subscriber
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageConsumer#getMessageListener()
      */
    public MessageListener getMessageListener() throws JMSException
    {
        return listener;
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageConsumer#getMessageSelector()
      */
    public String getMessageSelector() throws JMSException
    {
        // Always null, even for subscribers created with a selector, because the selector is not
        // stored here.
        return null;
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageConsumer#receive()
      */
    public Message receive() throws JMSException
    {
        // The blocking behaviour and the result come from the client subscriber.
        return subscriber.receive();
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageConsumer#receive(long)
      */
    public Message receive(long timeout) throws JMSException
    {
        return subscriber.receive(timeout);
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageConsumer#receiveNoWait()
      */
    public Message receiveNoWait() throws JMSException
    {
        return subscriber.receiveNoWait();
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageConsumer#setMessageListener(javax.jms.MessageListener)
      */
    public void setMessageListener(MessageListener listener)
        throws JMSException
    {
        this.listener = listener;
        // no listener: messages wait for receive()
        subscriber.setListener(listener == null ? null : new ReceiverListener()
        {
            @Override
            public void onMessage(MessageServerBytesMessage message)
            {
                // listener is the captured method parameter, not the field, so each
                // ReceiverListener stays bound to the JMS listener it was made for.
                listener.onMessage(message);
            }
        });
    }
}
