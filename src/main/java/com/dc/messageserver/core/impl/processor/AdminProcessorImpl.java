/*
 * Handles admin requests from message server clients and answers each one by marshalling the same
 * command object back, now carrying a port, a status string or a queue-full flag. A request whose
 * first byte is '_' is a one-way order that changes a queue receiver's selector and gets no reply.
 * Any other request is unmarshalled and sent to the topic or queue branch by its runtime type.
 * Registration and selector changes find the client's Transport in the shared TransportMap by its
 * sole id and attach a MessageSelector to it, so that transport must already be mapped. Queues and
 * topics are reached through the ServerManager singleton.
 */
package com.dc.messageserver.core.impl.processor;

import com.dc.messageserver.core.impl.MessageWithSenderInfo;
import com.dc.messageserver.core.impl.Queue;
import com.dc.messageserver.core.impl.QueueRegister;
import com.dc.messageserver.core.impl.ServerManager;
import com.dc.messageserver.core.impl.SubscriberObject;
import com.dc.messageserver.core.impl.Topic;
import com.dc.messageserver.core.impl.TopicRegister;
import com.dc.messageserver.core.impl.command.ModifySelectorCommand;
import com.dc.messageserver.core.impl.command.ModifySelectorOrder;
import com.dc.messageserver.core.impl.command.TopicCommand;
import com.dc.messageserver.core.impl.config.ConnectorBean;
import com.dc.messageserver.core.interfaces.CommandProcessor;
import com.dc.messageserver.core.interfaces.ConfigurationException;
import com.dc.messageserver.core.interfaces.command.AdminCommand;
import com.dc.messageserver.core.interfaces.command.Command;
import com.dc.messageserver.core.interfaces.transport.Transport;
import com.dc.messageserver.util.Transform;
import com.dc.messageserver.util.TransportMap;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class AdminProcessorImpl implements CommandProcessor {
	
	private static Logger log = Logger.getLogger(AdminProcessorImpl.class);
	private ServerManager manager;
	/**
	 * Volatile so the double-checked locking in newInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile CommandProcessor processor = null;
	
	/**
	 * If ServerManager.instance() throws, the error is only logged or printed and manager stays
	 * null.
	 */
	private AdminProcessorImpl() {
		try {
			manager = ServerManager.instance();
		} catch (ConfigurationException e) {
			log.error(e.getErrorLog(), e);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Double-checked lazy singleton. An instance whose manager is null is returned but not cached,
	 * so a later call builds a new one and tries ServerManager again.
	 */
	public static CommandProcessor newInstance() {

		if (processor == null) {
			synchronized (AdminProcessorImpl.class) {
				if (processor == null) {

					AdminProcessorImpl admin = new AdminProcessorImpl();
					if (admin.manager == null)
						return admin;
					processor = admin;
				}
			}

		}
		return processor;
	}
	/**
	 * Returns null for '_' orders. Otherwise it returns the marshalled reply; if the command is
	 * neither a TopicCommand nor an AdminCommand, adminCommand stays null and that null is what
	 * gets marshalled.
	 */
	public byte[] process(MessageWithSenderInfo cmd)
			throws IOException {
		if(log.isDebugEnabled())
			log.debug("begin adminProcessor ... ");
		
		Command adminCommand = null;
		
		byte[] reqcommand = cmd.getCommand();
		
		// Reads the first byte, so the request must be at least one byte long.
		if (reqcommand[0] == '_') {
			ModifySelectorOrder order = new ModifySelectorOrder(reqcommand);
			order.decode();
			if (log.isDebugEnabled())
				log.debug("receive modify selector order " + order);
			// A non-empty reset selector picks the variant that builds the selector with the reset
			// flag. An empty or null one uses the plain selector.
			if(order.getResetSelector() != null && order.getResetSelector().length() > 0) {
				modifySelectorAndReset(order);
			}else {
				modifySelector(order);
			}
			return null; // oneway command
		}
		
		Command command = (Command) Transform.unmarshal(reqcommand);

		// TopicCommand is tested first, so an object of both types is handled as a topic command.
		if (command instanceof TopicCommand) {
			adminCommand = topicCommandProcess(command);
		} else if (command instanceof AdminCommand) {
			adminCommand = queueCommandProcess(command);
		} 
		
		if(log.isDebugEnabled())
			log.debug("end adminProcessor ... ");
		
		return Transform.marshal(adminCommand);
	}

	/**
	 * Flags are tested in order and only the first match acts. The reply is the same command
	 * object, changed in place.
	 */
	private Command topicCommandProcess(Command command) {

		TopicCommand topicCommand = (TopicCommand)command;
		
		if (topicCommand.isAskPort()) {

			String topicName = topicCommand.getTopicName();

			ConnectorBean connector = ServerManager.getBrokerBean()
					.getConnectorByTopicName(topicName);
			// A topic with no configured connector is answered with port -1.
			int actionPort = connector == null ? -1 : connector.getPort();

			topicCommand.setActionPort(actionPort);

		} else if (topicCommand.isAskRegist()
				&& topicCommand.getRegistSole().equalsIgnoreCase("receiver")) {
			// Registration only runs for the "receiver" role, in any case. An ask-regist command
			// with another role falls through to the later checks.
			registSubscriber(topicCommand);
		} else if (topicCommand.isLookupTopic()) {
			String topicName = topicCommand.getTopicName();

			String result = "failed";

			if (ServerManager.getBrokerBean().getTopics()
					.containsKey(topicName))
				result = "success";

			// The body is cleared first so the reply carries only the result text.
			topicCommand.clearBody();
			topicCommand.setBody(result.getBytes());
		}else if (topicCommand.isQueryTopicFull()) {
			String topicName = topicCommand.getTopicName();

			String result = "N";

			if (manager.getTopic(topicName).isQueueFull()) {
				result = "Y";
			}

			topicCommand.clearBody();
			topicCommand.setBody(result.getBytes());
		}else if(topicCommand.isModifySelector()){
			
			modifyTopicSubscriberSelector(topicCommand);
		} else if(topicCommand.isUnSubscriber()){
			
			unSubscriber(topicCommand);
			
		}else {

			log.error("unsupport...");
			// A request that matches no flag gets "failed" in its body.
			topicCommand.setBody("failed".getBytes());
		}
		return topicCommand;
	}

	/**
	 * Removes the subscription stored under the command's durable key and always answers
	 * "success".
	 */
	private void unSubscriber(TopicCommand topicCommand) {
		TopicRegister registerInfo = manager.getTopic(topicCommand.getTopicName()).getTopicRegisterInfo();
		
		String durableKey = topicCommand.getDurableKey();
		
		registerInfo.unsubscribe(durableKey);
		
		topicCommand.clearBody();
		topicCommand.setBody("success".getBytes());
	}

	/**
	 * Sets a new selector on the subscriber's transport, then passes a fresh SubscriberObject for
	 * that transport to the topic processor's oldMessageProcessor.
	 */
	private void modifyTopicSubscriberSelector(TopicCommand topicCommand) {
		String soleID = topicCommand.getSoleID();

		String topicName = topicCommand.getTopicName();

		Transport transport = TransportMap.getInstance().getTransport(soleID);

		Topic topic = null;
		try {
			topic = ServerManager.instance().getTopic(topicName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String newSelector = topicCommand.getSelector();
		
		String resetSelector = topicCommand.getResetSelector();
		
		MessageSelector selector = null;
		
		// A null or blank selector leaves the transport's current selector in place, but the
		// old-message step below still runs.
		if (newSelector != null && !newSelector.trim().equals("")) {
			
			if(resetSelector != null && resetSelector.length() > 0) {
				selector = new MessageSelector(newSelector, true, resetSelector);
			}else {
				selector = new MessageSelector(newSelector);
			}

			transport.setSelector(selector);
		}
		
		// Any exception here, including one from a null topic or transport, is printed and not
		// rethrown, so the caller still gets a reply.
		try {
			SubscriberObject subscriber = new SubscriberObject(soleID, transport, topicCommand.getDurableKey());
			topic.getProcessor().oldMessageProcessor(subscriber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (log.isDebugEnabled())
			log.debug("modify messageselector of receiver with sole id " + soleID + " finish.");
	}

	/**
	 * Queue counterpart of topicCommandProcess, with the same first-match order and replies. In
	 * the ask-port branch, port -1 means the queue has no connector.
	 */
	private AdminCommand queueCommandProcess(Command command) {

		AdminCommand adminCommand = (AdminCommand)command;
		
		
		if (adminCommand.isAskPort()) {

			String queueName = adminCommand.getQueueName();

			ConnectorBean connector = ServerManager.getBrokerBean()
					.getConnectorByQueueName(queueName);
			int actionPort = connector == null ? -1 : connector.getPort();

			adminCommand.setActionPort(actionPort);

		} else if (adminCommand.isAskRegist()
				&& adminCommand.getRegistSole().equalsIgnoreCase("receiver")) {
			registReceiver(adminCommand);
		} else if (adminCommand.isLookupQueue()) {
			String queueName = adminCommand.getQueueName();

			String result = "failed";

			if (ServerManager.getBrokerBean().getQueues()
					.containsKey(queueName))
				result = "success";

			adminCommand.clearBody();
			adminCommand.setBody(result.getBytes());
		}else if (adminCommand.isQueryQueueFull()) {
			String queueName = adminCommand.getQueueName();

			String result = "N";
			if (manager.getQueue(queueName).isQueueFull()) {
				result = "Y";
			}
			adminCommand.clearBody();
			adminCommand.setBody(result.getBytes());
		} 
		else if (!(adminCommand instanceof ModifySelectorCommand)) {
			log.error("unsupport...");
			adminCommand.setBody("failed".getBytes());
		}
		
		return adminCommand;
	}

	/**
	 * Builds the new selector with the reset flag and the order's reset selector, sets it on the
	 * transport, then sets that transport as the receiver of the queue's old-message processor.
	 * Lookup failures are printed, not thrown.
	 */
	private void modifySelectorAndReset(ModifySelectorOrder order) throws IOException {

		String soleID = order.getSoleid();
		
		String queueName = order.getQname();

		Transport transport = TransportMap.getInstance().getTransport(soleID);

		Queue queue = null;
		try {
			queue = ServerManager.instance().getQueue(queueName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String newSelector = order.getSelector();
		
		MessageSelector selector = null;
		
		if (newSelector != null && !newSelector.trim().equals("")) {
			
			selector = new MessageSelector(newSelector,true, order.getResetSelector());

			transport.setSelector(selector);
		}
		
		try {
			queue.getProcessor().getOldMessageProcessor().setReceiver(transport);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		if (log.isDebugEnabled())
			log.debug("modify messageselector of receiver with sole id " + soleID + " finish.");
	}
	
	/**
	 * Same steps as modifySelectorAndReset, but builds a plain selector with no reset information.
	 */
	private void modifySelector(ModifySelectorOrder order) throws IOException {

		String soleID = order.getSoleid();
		
		String queueName = order.getQname();

		Transport transport = TransportMap.getInstance().getTransport(soleID);

		Queue queue = null;
		try {
			queue = ServerManager.instance().getQueue(queueName);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		String newSelector = order.getSelector();
		
		MessageSelector selector = null;
		
		if (newSelector != null && !newSelector.trim().equals("")) {
			
			selector = new MessageSelector(newSelector);

			transport.setSelector(selector);
		}
		
		try {
			queue.getProcessor().getOldMessageProcessor().setReceiver(transport);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (log.isDebugEnabled())
			log.debug("modify messageselector of receiver with sole id " + soleID + " finish.");
	}

	/**
	 * Collects the messages whose selector property equals the selector's value in a first pass,
	 * then removes them from the queue's list in a second pass, so the list is never changed while
	 * it is being iterated. Example: property values red, blue, red with selector value red give
	 * the two red messages, in queue order. A null selector gives an empty list.
	 */
	private LinkedList<MessageWithSenderInfo> getMessageSuitable(Queue queue,
			MessageSelector selector) {

		LinkedList<MessageWithSenderInfo> finalMsgs = new LinkedList<MessageWithSenderInfo>();

		LinkedList<MessageWithSenderInfo> suitableMsgs = new LinkedList<MessageWithSenderInfo>();

		java.util.Queue<MessageWithSenderInfo> msgs = queue.getProcessor()
				.getQueueMessageList();

		Iterator<MessageWithSenderInfo> it = msgs.iterator();

		while (it.hasNext()) {
			MessageWithSenderInfo msg = it.next();

			String msg_prop_value = null;

			if (selector != null) {
				String property = selector.getProperty();
				try {
					// If reading the property fails, the value stays null and the message is
					// skipped.
					msg_prop_value = msg.getProperty(property);
				} catch (IOException e) {
					log.error("get messageSelector " + property + " error");
				}

				if (msg_prop_value != null
						&& msg_prop_value.equals(selector.getValue())) {
					suitableMsgs.add(msg);
				}
			}

		}

		for (int i = 0; i < suitableMsgs.size(); i++) {
			MessageWithSenderInfo msg = suitableMsgs.get(i);

			// Only messages still present and actually removed are returned.
			if (msgs.remove(msg)) {
				finalMsgs.add(msg);
			}
		}

		return finalMsgs;
	}

	/**
	 * Attaches a non-blank selector to the receiver's transport before registering it with the
	 * queue, then answers "success".
	 */
	private void registReceiver(AdminCommand adminCommand) {
		
		QueueRegister queueRegisterInfo = manager.getQueue(adminCommand.getQueueName()).getQueueRegisterInfo();

		String soleID = adminCommand.getSoleID();

		Transport transport = TransportMap.getInstance().getTransport(soleID);

		String messageSelector = adminCommand.getSelector();

		if (log.isDebugEnabled())
			log.debug("message selector is " + messageSelector);

		if (messageSelector != null && !messageSelector.trim().equals("")) {
			MessageSelector selector = new MessageSelector(messageSelector);

			transport.setSelector(selector);
		}

		// The transport is registered under its sole id after its selector is set.
		queueRegisterInfo.addReceiver(transport, soleID);
		adminCommand.clearBody();
		adminCommand.setBody("success".getBytes());
	}
	
	/**
	 * Topic counterpart of registReceiver. The subscriber is wrapped together with its durable
	 * key, which unSubscriber later uses to remove it.
	 */
	private void registSubscriber(TopicCommand adminCommand) {
		
		TopicRegister registerInfo = manager.getTopic(adminCommand.getTopicName()).getTopicRegisterInfo();
		
		String soleID = adminCommand.getSoleID();
		
		Transport transport = TransportMap.getInstance().getTransport(soleID);

		String messageSelector = adminCommand.getSelector();
		
		if(log.isDebugEnabled())
    		log.debug("message selector is " + messageSelector);
    	
    	if(messageSelector != null && !messageSelector.trim().equals("")){
    		MessageSelector selector = new MessageSelector(messageSelector);
    		
        	transport.setSelector(selector);
    	}
    	
    	SubscriberObject subscriber = new SubscriberObject(soleID,transport,adminCommand.getDurableKey());
		
		registerInfo.registerSubscriber(subscriber);
		
		adminCommand.clearBody();
		adminCommand.setBody("success".getBytes());
	}
}
