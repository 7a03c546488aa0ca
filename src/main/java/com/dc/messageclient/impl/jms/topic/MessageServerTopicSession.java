/*
 * Adapts a client topic session to the JMS TopicSession interface. The publisher and subscriber
 * factories pass the JMS topic's name to the client session, wrap the result in
 * MessageServerTopicPublisher or MessageServerTopicSubscriber, and turn any exception into a
 * JMSException with the cause's text appended. The only message type it creates is
 * MessageServerBytesMessage, the one type the publisher sends. Transactions, acknowledgement,
 * queues, browsers, generic consumers and producers, other message types and session listeners are
 * unsupported and throw; close and run do nothing.
 */
package com.dc.messageclient.impl.jms.topic;

import com.dc.messageclient.impl.jms.JMSExceptionSupport;
import com.dc.messageclient.impl.jms.UnSupportedJmsOperationException;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;

import java.io.Serializable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class MessageServerTopicSession implements TopicSession
{
    /**
     * The client session made by MessageServerTopicConnection.createTopicSession; that connection
     * stops it on close, and this wrapper never does.
     */
    private com.dc.messageclient.impl.topic.TopicSession session;

    public MessageServerTopicSession(
        com.dc.messageclient.impl.topic.TopicSession session)
    {
        this.session = session;

    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic, java.lang.String)
      */
    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic, String name)
        throws JMSException
    {

        // Left null only while the call below runs; on failure the method throws instead of
        // returning a wrapper around null.
        com.dc.messageclient.impl.topic.TopicSubscriber subscriber = null;
        try
        {
            // The two-argument client call takes the topic name, then the subscription name.
            // getTopicName runs inside the try, so a JMSException from it, or a
            // NullPointerException for a null topic, is caught and wrapped too.
            subscriber = session.createDurableSubscriber(topic.getTopicName(),
                name);
        }
        catch (Exception e)
        {
            throw JMSExceptionSupport.create("Could not create durable subscriber. Reason: "
                + e, e);
        }

        return new MessageServerTopicSubscriber(topic, subscriber);
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSession#createDurableSubscriber(javax.jms.Topic, java.lang.String, java.lang.String, boolean)
      */
    @Override
    public TopicSubscriber createDurableSubscriber(Topic topic,
        String name,
        String messageSelector,
        boolean noLocal) throws JMSException
    {
        // noLocal is not kept: the topic API has no such flag
        com.dc.messageclient.impl.topic.TopicSubscriber subscriber = null;
        try
        {
            // The argument order differs from the JMS signature: the client call takes topic name,
            // selector, then subscription name.
            subscriber = session.createDurableSubscriber(topic.getTopicName(),
                messageSelector, name);
        }
        catch (Exception e)
        {
            // The cause's toString is appended to the text, so the exception class and its message
            // both appear.
            throw JMSExceptionSupport.create("Could not create durable subscriber. Reason: "
                + e, e);
        }

        return new MessageServerTopicSubscriber(topic, subscriber);
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSession#createPublisher(javax.jms.Topic)
      */
    @Override
    public TopicPublisher createPublisher(Topic topic) throws JMSException
    {
        com.dc.messageclient.impl.topic.TopicPublisher publisher = null;
        try
        {
            // Each call makes a new client publisher; nothing is cached per topic here.
            publisher = session.createTopicPublisher(topic.getTopicName());
        }
        catch (Exception e)
        {
            throw JMSExceptionSupport.create("Could not create topic publisher. Reason: "
                + e, e);
        }

        return new MessageServerTopicPublisher(topic, publisher);
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic)
      */
    @Override
    public TopicSubscriber createSubscriber(Topic topic) throws JMSException
    {
        com.dc.messageclient.impl.topic.TopicSubscriber subscriber = null;
        try
        {
            // Non-durable subscription by topic name only, with no selector.
            subscriber = session.createSubscriber(topic.getTopicName());
        }
        catch (Exception e)
        {
            throw JMSExceptionSupport.create("Could not create topic subscriber. Reason: "
                + e, e);
        }

        return new MessageServerTopicSubscriber(topic, subscriber);
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSession#createSubscriber(javax.jms.Topic, java.lang.String, boolean)
      */
    @Override
    public TopicSubscriber createSubscriber(Topic topic,
        String messageSelector,
        boolean noLocal) throws JMSException
    {
        com.dc.messageclient.impl.topic.TopicSubscriber subscriber = null;
        try
        {
            // noLocal is dropped; only the selector reaches the client session.
            subscriber = session.createSubscriber(topic.getTopicName(),
                messageSelector);
        }
        catch (Exception e)
        {
            throw JMSExceptionSupport.create("Could not create topic subscriber. Reason: "
                + e, e);
        }

        return new MessageServerTopicSubscriber(topic, subscriber);
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSession#createTemporaryTopic()
      */
    @Override
    public TemporaryTopic createTemporaryTopic() throws JMSException
    {
        // Temporary topics are not supported.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSession#createTopic(java.lang.String)
      */
    @Override
    public Topic createTopic(String topicName) throws JMSException
    {
        // Create methods later read the name back from this object through getTopicName.
        return new MessageServerTopic(topicName);
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicSession#unsubscribe(java.lang.String)
      */
    @Override
    public void unsubscribe(String name) throws JMSException
    {
        // The JMS form, which takes only a subscription name, is rejected; the overload below also
        // takes the topic name.
        throw new UnSupportedJmsOperationException();
    }

    /**
     * Not part of the JMS interface, so callers need a MessageServerTopicSession reference to
     * reach it.
     */
    public void unsubscribe(String topicName, String name) throws JMSException
    {
        // Unlike the create methods there is no try/catch, so whatever the client call throws
        // reaches the caller unchanged.
        session.unsubscribe(topicName, name);
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#close()
      */
    @Override
    public void close() throws JMSException
    {
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#commit()
      */
    @Override
    public void commit() throws JMSException
    {
        // commit and rollback both throw, and createTopicSession ignores the transacted flag, so
        // transacted use is not possible.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createBrowser(javax.jms.Queue)
      */
    @Override
    public QueueBrowser createBrowser(Queue queue) throws JMSException
    {
        // Browsers need queues, which this topic-only session does not support.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createBrowser(javax.jms.Queue, java.lang.String)
      */
    @Override
    public QueueBrowser createBrowser(Queue queue, String messageSelector)
        throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createBytesMessage()
      */
    @Override
    public BytesMessage createBytesMessage() throws JMSException
    {
        // A fresh instance on each call; it is the only message type
        // MessageServerTopicPublisher.send accepts.
        MessageServerBytesMessage message = new MessageServerBytesMessage();
        return message;
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createConsumer(javax.jms.Destination)
      */
    @Override
    public MessageConsumer createConsumer(Destination destination) throws JMSException
    {
        // Generic consumers are rejected; createSubscriber is the supported route.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createConsumer(javax.jms.Destination, java.lang.String)
      */
    @Override
    public MessageConsumer createConsumer(Destination destination, String messageSelector)
        throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createConsumer(javax.jms.Destination, java.lang.String, boolean)
      */
    @Override
    public MessageConsumer createConsumer(Destination destination,
        String messageSelector,
        boolean noLocal) throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createMapMessage()
      */
    @Override
    public MapMessage createMapMessage() throws JMSException
    {
        // Every message type other than bytes is rejected, to match what the publisher sends.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createMessage()
      */
    @Override
    public Message createMessage() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createObjectMessage()
      */
    @Override
    public ObjectMessage createObjectMessage() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createObjectMessage(java.io.Serializable)
      */
    @Override
    public ObjectMessage createObjectMessage(Serializable object)
        throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createProducer(javax.jms.Destination)
      */
    @Override
    public MessageProducer createProducer(Destination destination)
        throws JMSException
    {
        // Generic producers are rejected; createPublisher is the supported route.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createQueue(java.lang.String)
      */
    @Override
    public Queue createQueue(String queueName) throws JMSException
    {
        // Queues are not supported.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createStreamMessage()
      */
    @Override
    public StreamMessage createStreamMessage() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createTemporaryQueue()
      */
    @Override
    public TemporaryQueue createTemporaryQueue() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createTextMessage()
      */
    @Override
    public TextMessage createTextMessage() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#createTextMessage(java.lang.String)
      */
    @Override
    public TextMessage createTextMessage(String text) throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#getAcknowledgeMode()
      */
    @Override
    public int getAcknowledgeMode() throws JMSException
    {
        // Throws because the mode passed to createTopicSession is not kept anywhere.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#getMessageListener()
      */
    @Override
    public MessageListener getMessageListener() throws JMSException
    {
        // Session-level listeners are not supported; listeners are set on each subscriber.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#getTransacted()
      */
    @Override
    public boolean getTransacted() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#recover()
      */
    @Override
    public void recover() throws JMSException
    {
        // Redelivery control is not supported.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#rollback()
      */
    @Override
    public void rollback() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#run()
      */
    @Override
    public void run()
    {
    }

    /* (non-Javadoc)
      * @see javax.jms.Session#setMessageListener(javax.jms.MessageListener)
      */
    @Override
    public void setMessageListener(MessageListener listener)
        throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }
}
