/*
 * Carries an admin command for a topic connection. The command string given to the constructor
 * decides which is* test answers true, and the setters add the topic name, selector, durable key
 * and port that the command uses.
 */
package com.dc.messageserver.core.impl.command;

/**
 * The admin command of a topic connection. It answers to the same command
 * strings as the queue's admin commands.
 */
public class TopicCommand extends RegisterCommand {

	private static final long serialVersionUID = 1L;

	/**
	 * Compared case-insensitively by the is* tests below, so MODIFY_SELECTOR and modify_selector
	 * match alike.
	 */
	private String command;
	private String topicName;
	private String resetSelector;
	private String durableKey;
	private int actionPort;

	public TopicCommand(String command) {
		super(command);
		this.command = command;
	}

	public String getTopicName() {
		return topicName;
	}

	public void setTopicName(String topicName) {
		this.topicName = topicName;
	}

	public String getResetSelector() {
		return resetSelector;
	}

	public void setResetSelector(String resetSelector) {
		this.resetSelector = resetSelector;
	}

	public String getDurableKey() {
		return durableKey;
	}

	public void setDurableKey(String durableKey) {
		this.durableKey = durableKey;
	}

	public int getActionPort() {
		return actionPort;
	}

	public void setActionPort(int port) {
		this.actionPort = port;
	}

	/**
	 * Reuses RegisterCommand's queue test, so the same command string that looks up a queue looks
	 * up a topic.
	 */
	public boolean isLookupTopic() {
		return isLookupQueue();
	}

	/**
	 * Likewise answers to the queue-full query string.
	 */
	public boolean isQueryTopicFull() {
		return isQueryQueueFull();
	}

	public boolean isModifySelector() {
		return command.equalsIgnoreCase("modify_selector");
	}

	public boolean isUnSubscriber() {
		return command.equalsIgnoreCase("unsubscriber");
	}

}
