/*
 * Adapts the message client's topic connection to the JMS TopicConnection interface. The
 * constructor makes this object the transport's exception listener, keeps the listener it replaced
 * so each error is passed on to it, and records itself in a static list of open wrappers. Sessions
 * created here wrap new client sessions and are remembered so that close can stop them. close
 * stops the client connection only when no other open wrapper shares it, so several JMS
 * connections made by one factory can use one client connection. Most optional JMS features throw
 * UnSupportedJmsOperationException.
 */
package com.dc.messageclient.impl.jms.topic;

import com.dc.messageclient.impl.jms.JMSExceptionSupport;
import com.dc.messageclient.impl.jms.UnSupportedJmsOperationException;
import com.dc.messageclient.impl.topic.TopicSession;
import com.dc.messageserver.core.interfaces.ServerException;
import com.dc.messageserver.core.interfaces.transport.TransportExceptionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;

import org.apache.log4j.Logger;

public class MessageServerTopicConnection implements TopicConnection,
    TransportExceptionListener
{
    private static final Logger log =
        Logger.getLogger(MessageServerTopicConnection.class);

    /**
     * The client topic connection, which other wrappers from the same factory may share; close
     * compares it by identity to find other users.
     */
    private com.dc.messageclient.impl.topic.TopicConnection connection;

    /**
     * The session created most recently; close works through the sessions list instead.
     */
    private TopicSession session;

    /**
     * A Vector, so adds from createTopicSession are synchronized; entries are never removed, so
     * close stops every session this wrapper has created.
     */
    private List<TopicSession> sessions = new Vector<TopicSession>();

    private ExceptionListener exceptionListener;

    // the listener this connection replaced on the shared transport: it is told every error too
    private TransportExceptionListener previousListener;

    // the open JMS connections: a factory gives all of its connections the same topic connection
    private static final List<MessageServerTopicConnection> opened =
        new ArrayList<MessageServerTopicConnection>();

    /**
     * Set while an async error is being delivered, so errors that arrive from other threads during
     * that delivery are dropped rather than reported twice.
     */
    private boolean block = false;

    public MessageServerTopicConnection(
        com.dc.messageclient.impl.topic.TopicConnection connection)
    {
        this.connection = connection;
        // Must be read before the next step replaces it, otherwise the link to the earlier
        // listener is lost and it never hears of errors again.
        this.previousListener =
            this.connection.getTransport().getTransportExceptionListener();
        this.connection.getTransport().setTransportExceptionListener(this);
        // The list is static and shared by every wrapper, so each change to it is made under its
        // lock.
        synchronized (opened)
        {
            opened.add(this);
        }
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicConnection#createConnectionConsumer(javax.jms.Topic, java.lang.String, javax.jms.ServerSessionPool, int)
      */
    @Override
    public ConnectionConsumer createConnectionConsumer(Topic topic,
        String messageSelector,
        ServerSessionPool sessionPool,
        int maxMessages) throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicConnection#createDurableConnectionConsumer(javax.jms.Topic, java.lang.String, java.lang.String, javax.jms.ServerSessionPool, int)
      */
    @Override
    public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
        String subscriptionName,
        String messageSelector,
        ServerSessionPool sessionPool,
        int maxMessages) throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.TopicConnection#createTopicSession(boolean, int)
      */
    @Override
    public javax.jms.TopicSession createTopicSession(boolean transacted,
        int acknowledgeMode) throws JMSException
    {
        // transacted and acknowledgeMode are ignored; each call opens a fresh client session and
        // records it for close.
        session = connection.createSession();
        sessions.add(session);
        return new MessageServerTopicSession(session);
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#close()
      */
    @Override
    public void close() throws JMSException
    {
        try
        {
            // Sessions are stopped first, even when this wrapper was already closed or the client
            // connection stays up for other wrappers.
            for (TopicSession topicSession : sessions)
            {
                topicSession.stop();
            }
            synchronized (opened)
            {
                // the topic connection stops with the last JMS connection over it
                if (!opened.remove(this))
                {
                    // A repeated close finds this wrapper already removed and returns, so one
                    // wrapper cannot stop the shared connection twice.
                    return;
                }
                exceptionListener = null;
                // Example: wrappers A and B share connection C; closing A leaves B in the list, so
                // C keeps running; closing B then finds no other user and stops C.
                for (MessageServerTopicConnection other : opened)
                {
                    if (other.connection == connection)
                    {
                        return;
                    }
                }
            }
            // Reached only when no remaining open wrapper uses this connection; the stop happens
            // outside the lock.
            connection.stop();
        }
        catch (ServerException e)
        {
            // A ServerException from stopping a session or the connection is turned into a
            // JMSException.
            throw JMSExceptionSupport.create("close connection failed.", e);
        }
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#createConnectionConsumer(javax.jms.Destination, java.lang.String, javax.jms.ServerSessionPool, int)
      */
    @Override
    public ConnectionConsumer createConnectionConsumer(Destination destination,
        String messageSelector,
        ServerSessionPool sessionPool,
        int maxMessages) throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#createSession(boolean, int)
      */
    @Override
    public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#getClientID()
      */
    @Override
    public String getClientID() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#getExceptionListener()
      */
    @Override
    public ExceptionListener getExceptionListener() throws JMSException
    {
        return exceptionListener;
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#getMetaData()
      */
    @Override
    public ConnectionMetaData getMetaData() throws JMSException
    {
        throw new UnSupportedJmsOperationException();
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#setClientID(java.lang.String)
      */
    @Override
    public void setClientID(String clientID) throws JMSException
    {
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#setExceptionListener(javax.jms.ExceptionListener)
      */
    @Override
    public void setExceptionListener(ExceptionListener listener)
        throws JMSException
    {
        // Errors from onAsyncException go to this listener; close sets it back to null, and after
        // that this wrapper only logs errors and passes them on to the previous listener.
        exceptionListener = listener;
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#start()
      */
    @Override
    public void start() throws JMSException
    {
        // Only logs; nothing is started on the client connection, which is used as the factory
        // handed it in.
        if (log.isInfoEnabled())
        {
            log.info("Start Connection.");
        }
    }

    /* (non-Javadoc)
      * @see javax.jms.Connection#stop()
      */
    @Override
    public void stop() throws JMSException
    {
        try
        {
            // Unlike close, this stops the client connection at once, even while other wrappers
            // still use it, and leaves this wrapper in the open list.
            connection.stop();
        }
        catch (ServerException e)
        {
            throw JMSExceptionSupport.create("stop connection failed.", e);
        }
    }

    /* (non-Javadoc)
      * @see com.dc.messageserver.core.interfaces.transport.TransportExceptionListener#onAsyncException(java.lang.Throwable)
      */
    public void onAsyncException(Throwable error)
    {
        // Prevent multiple exception events.
        if (block)
        {
            return;
        }

        // The unsynchronized check above is a fast path; repeating it under the lock ensures only
        // one thread sets block and goes on.
        synchronized (this)
        {
            if (block)
            {
                return;
            }

            block = true;
        }

        if (exceptionListener != null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("trigger JMS connection exception listener.");
            }

            // Errors that are not JMS exceptions are wrapped, so the listener always gets a
            // JMSException; the previous listener later receives this wrapped error too.
            if (!(error instanceof JMSException))
            {
                error = JMSExceptionSupport.create(error);
            }

            JMSException e = (JMSException)error;
            // Only a RuntimeException from the listener is caught and logged, so in that case
            // block is still reset and the previous listener still runs.
            try
            {
                exceptionListener.onException(e);
            }
            catch (RuntimeException re)
            {
                log.error("JMS connection exception listener failed.", re);
            }
        }
        else
        {
            if (log.isInfoEnabled())
            {
                log.info("Async exception with no exception listener: "
                    + error, error);
            }
        }

        // block is cleared before the previous listener is called, so that call runs outside the
        // guard.
        synchronized (this)
        {
            block = false;
        }

        // Errors are passed on whether or not a JMS exception listener is set.
        if (previousListener != null)
        {
            previousListener.onAsyncException(error);
        }
    }
}
