/*
 * Adapts a messageclient Connection to the JMS connection factory interfaces so that JMS code can
 * get connections from it. The no-argument and credential variants of createConnection and
 * createQueueConnection all end in createMessageServerConnection(String, String). That method
 * wraps the one smartConnection given at construction in a new MessageServerConnection. Topic
 * connections are refused with UnSupportedJmsOperationException.
 */
package com.dc.messageclient.impl.jms;

import com.dc.messageclient.interfaces.Connection;

import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

public class MessageServerConnectionFactory implements ConnectionFactory, QueueConnectionFactory, TopicConnectionFactory {
	
	private String userName;
	private String password;
	/**
	 * Every connection this factory creates wraps this same instance.
	 */
	private Connection smartConnection;

	public MessageServerConnectionFactory(Connection smartConnection) {
		this.smartConnection = smartConnection;
	}

	public javax.jms.Connection createConnection() throws JMSException {
	
		return this.createMessageServerConnection();
		
	}

	public javax.jms.Connection createConnection(String userName, String password) throws JMSException {

		return this.createMessageServerConnection(userName, password);
		
	}

	public QueueConnection createQueueConnection() throws JMSException {
		
		return this.createMessageServerConnection();
		
	}

	public QueueConnection createQueueConnection(String userName,
			String password) throws JMSException {
		return this.createMessageServerConnection(userName, password);
	}

	public TopicConnection createTopicConnection() throws JMSException {
		// Only queue-style connections are offered; both topic variants throw.
		throw new UnSupportedJmsOperationException();
	}

	public TopicConnection createTopicConnection(String userName,
			String password) throws JMSException {
		throw new UnSupportedJmsOperationException();
	}

	protected MessageServerConnection createMessageServerConnection()
			throws JMSException {
		// Uses the user name and password set through the setters, which stay null until they are
		// set.
		return createMessageServerConnection(userName, password);
	}
	

	protected MessageServerConnection createMessageServerConnection(
			String userName, String password) throws JMSException {

		// The credentials passed in do not take part in building the result; it depends only on
		// smartConnection.
		return new MessageServerConnection(this.smartConnection);
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
