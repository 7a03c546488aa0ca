/*
 * Adapts a client topic publisher to the JMS TopicPublisher interface for one fixed topic.
 * publish(Message) and send(Message) share one path: the message must be a
 * MessageServerBytesMessage, onSend is called on it, and it goes to the client publisher, with any
 * failure wrapped in a JMSException. Per-call destinations, delivery modes, priorities and
 * time-to-live values are not supported and throw UnSupportedJmsOperationException, as do the
 * producer property getters and setters. close stops the client publisher.
 */
package com.dc.messageclient.impl.jms.topic;

import com.dc.messageclient.impl.jms.JMSExceptionSupport;
import com.dc.messageclient.impl.jms.UnSupportedJmsOperationException;
import com.dc.messageclient.impl.jms.command.MessageServerBytesMessage;
import com.dc.messageserver.core.interfaces.ServerException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

public class MessageServerTopicPublisher implements TopicPublisher
{
    private com.dc.messageclient.impl.topic.TopicPublisher publisher;

    /**
     * Only getTopic reads this; the client publisher was created from the topic's name by the
     * session.
     */
    private Topic topic;

    public MessageServerTopicPublisher(Topic topic,
        com.dc.messageclient.impl.topic.TopicPublisher publisher)
    {
        this.publisher = publisher;
        this.topic = topic;
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicPublisher#getTopic()
      */
    public Topic getTopic() throws JMSException
    {
        return topic;
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicPublisher#publish(javax.jms.Message)
      */
    public void publish(Message message) throws JMSException
    {
        // Same path as send(Message).
        send(message);
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicPublisher#publish(javax.jms.Topic, javax.jms.Message)
      */
    public void publish(Topic topic, Message message) throws JMSException
    {
        // Rejected; only the topic this publisher was created for can be used.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicPublisher#publish(javax.jms.Message, int, int, long)
      */
    public void publish(Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        // Per-message delivery options are rejected, not ignored.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicPublisher#publish(javax.jms.Topic, javax.jms.Message, int, int, long)
      */
    public void publish(Topic topic,
        Message message,
        int deliveryMode,
        int priority,
        long timeToLive) throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#close()
      */
    public void close() throws JMSException
    {
        try
        {
            publisher.stop();
        }
        catch (ServerException e)
        {
            // A ServerException from stopping the client publisher becomes a JMSException.
            throw JMSExceptionSupport.create("close publisher failed.", e);
        }

    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#getDeliveryMode()
      */
    public int getDeliveryMode() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#getDestination()
      */
    public Destination getDestination() throws JMSException
    {
        // getDestination throws even though getTopic returns the same topic.
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#getDisableMessageID()
      */
    public boolean getDisableMessageID() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#getDisableMessageTimestamp()
      */
    public boolean getDisableMessageTimestamp() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#getPriority()
      */
    public int getPriority() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#getTimeToLive()
      */
    public long getTimeToLive() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#send(javax.jms.Message)
      */
    public void send(Message message) throws JMSException
    {
        // Only MessageServerBytesMessage instances, such as those made by
        // MessageServerTopicSession.createBytesMessage, are accepted; any other message, and null,
        // ends in a JMSException.
        if (message instanceof MessageServerBytesMessage)
        {
            MessageServerBytesMessage msg = (MessageServerBytesMessage)message;
            // onSend runs before the send attempt, so it has already run when the send fails.
            msg.onSend();

            try
            {
                // Any exception from the client publisher, checked or runtime, is caught below.
                publisher.send(msg);
            }
            catch (Exception e)
            {

                // An exception with a null message is reported as a broken pipe, e.g. the text
                // becomes "Send message failed. Detail :Pipe has been broken.".
                String errorMsg =
                    e.getMessage() == null ? "Pipe has been broken."
                        : e.getMessage();

                throw JMSExceptionSupport.create("Send message failed. Detail :"
                    + errorMsg, e);
            }
        }
        else
        {
            throw JMSExceptionSupport.create(new Exception("Unsupport JMS Message Type"));
        }
    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#send(javax.jms.Destination, javax.jms.Message)
      */
    public void send(Destination destination, Message message) throws JMSException
    {
        // Sending to a different destination is rejected.
        throw new UnSupportedJmsOperationException();

    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#send(javax.jms.Message, int, int, long)
      */
    public void send(Message message, int deliveryMode, int priority, long timeToLive)
        throws JMSException
    {
        // Per-message delivery mode, priority and time-to-live are rejected rather than ignored.
        throw new UnSupportedJmsOperationException();

    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#send(javax.jms.Destination, javax.jms.Message, int, int, long)
      */
    public void send(Destination destination,
        Message message,
        int deliveryMode,
        int priority,
        long timeToLive) throws JMSException
    {
        throw new UnSupportedJmsOperationException();

    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#setDeliveryMode(int)
      */
    public void setDeliveryMode(int deliveryMode) throws JMSException
    {
        // Producer defaults cannot be changed; each of the setters below throws as well.
        throw new UnSupportedJmsOperationException();

    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#setDisableMessageID(boolean)
      */
    public void setDisableMessageID(boolean disableMessageId) throws JMSException
    {
        throw new UnSupportedJmsOperationException();

    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#setDisableMessageTimestamp(boolean)
      */
    public void setDisableMessageTimestamp(boolean disableMessageTimestamp) throws JMSException
    {
        throw new UnSupportedJmsOperationException();

    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#setPriority(int)
      */
    public void setPriority(int priority) throws JMSException
    {
        throw new UnSupportedJmsOperationException();

    }

    /* (non-Javadoc)
      * @see javax.jms.MessageProducer#setTimeToLive(long)
      */
    public void setTimeToLive(long timeToLive) throws JMSException
    {
        throw new UnSupportedJmsOperationException();

    }
}
