/*
 * Holds one message queue's settings as a Swing tree node, so a console tree can show a queue with
 * its properties. Settings arrive as name/value string pairs through setProperties, which converts
 * each value to its field's type and hands it to the matching setter. The plain getters and
 * setters read and write those same fields. The node's parent and child links come from
 * DefaultMutableTreeNode.
 */
package com.dc.messageserver.console;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * 消息队列节点，树状图节点
 *
 */
   public class QueueNode extends DefaultMutableTreeNode {
   
	private static final long serialVersionUID = -8800927912132105268L;
	
	/**
	 * The keys are compared ignoring case, so "MESSAGECOUNT" and "messagecount" both reach
	 * messageCount; the key for isPersistent is "Persistent", not the field name.
	 */
	private static final String MAXMESSAGELENGTH = "maxMessageLength";
    private static final String MESSAGECOUNT = "messageCount";
    private static final String QUEUEDEPETH = "queueDepeth";
    private static final String QUEUENAME = "queueName";
    private static final String TRANSFERTHREADPOOLSIZE = "transferThreadPoolSize";
    private static final String ISPERSISTENT = "Persistent";
    private static final String QUEUEPROTOCAL = "QueueProtocal";
    private static final String QUEUEHOST = "queueHost";
    private static final String QUEUEPORT = "queuePort";
    private static final String CONNECTORNAME = "connectorName";
    private static final String PERSISTENTNAME = "persistentName";
	
    /**
     * Until set, fields keep Java defaults (0, false or null), so a node read before any
     * setProperties call reports those values.
     */
    private long maxMessageLength;
    private int messageCount;
    private long queueDepeth;
    private String queueName;
    private int transferThreadPoolSize;
	private boolean isPersistent;
    private String queueProtocal;
    private String queueHost;
	private int queuePort;
    private String connectorName;
    private String persistentName;
    
    /**
     * 根据属性名称设置属性值
     * @param name
     * @param value
     */
    public void setProperties(String name,String value){
    	// name must not be null, since equalsIgnoreCase is called on it. The checks run in order
    	// and stop at the first match; a name matching no key is ignored, with no error and no
    	// field changed.
    	if(name.equalsIgnoreCase(QueueNode.MAXMESSAGELENGTH)){
    	   // Numeric keys parse with Long.valueOf or Integer.valueOf, so "1024" sets 1024, while a
    	   // null or non-numeric value such as "10k" throws NumberFormatException and leaves the
    	   // field unchanged.
    	   this.setMaxMessageLength(Long.valueOf(value));
    	}else if(name.equalsIgnoreCase(QueueNode.MESSAGECOUNT)){
    	  this.setMessageCount(Integer.valueOf(value));
    	}else if(name.equalsIgnoreCase(QueueNode.QUEUEDEPETH)){
    	  this.setQueueDepeth(Long.valueOf(value));
    	}else if(name.equalsIgnoreCase(QueueNode.QUEUENAME)){
    	  this.setQueueName(value);
    	}else if(name.equalsIgnoreCase(QueueNode.TRANSFERTHREADPOOLSIZE)){
    	  this.setTransferThreadPoolSize(Integer.valueOf(value));
    	}else if(name.equalsIgnoreCase(QueueNode.ISPERSISTENT)){
    	  // Boolean.valueOf never throws: "true" in any case gives true, while "yes", "1" or null
    	  // all give false.
    	  this.setPersistent(Boolean.valueOf(value));
    	}else if(name.equalsIgnoreCase(QueueNode.QUEUEPROTOCAL)){
    	  this.setQueueProtocal(value);
    	}else if(name.equalsIgnoreCase(QueueNode.QUEUEHOST)){
    	  this.setQueueHost(value);
    	}else if(name.equalsIgnoreCase(QueueNode.QUEUEPORT)){
    	  // The port parses as an int, so "8080" gives 8080, and a number beyond int range throws
    	  // NumberFormatException.
    	  this.setQueuePort(Integer.valueOf(value));
    	}else if(name.equalsIgnoreCase(QueueNode.CONNECTORNAME)){
    	  this.setConnectorName(value);
    	}else if(name.equalsIgnoreCase(QueueNode.PERSISTENTNAME)){
    	   this.setPersistentName(value);
    	}
    }
	public String getConnectorName() {
		return connectorName;
	}
	public void setConnectorName(String connectorName) {
		this.connectorName = connectorName;
	}
	public boolean isPersistent() {
		return isPersistent;
	}
	public void setPersistent(boolean isPersistent) {
		this.isPersistent = isPersistent;
	}
	public long getMaxMessageLength() {
		return maxMessageLength;
	}
	public void setMaxMessageLength(long maxMessageLength) {
		this.maxMessageLength = maxMessageLength;
	}
	public int getMessageCount() {
		return messageCount;
	}
	public void setMessageCount(int messageCount) {
		this.messageCount = messageCount;
	}
	public String getPersistentName() {
		return persistentName;
	}
	public void setPersistentName(String persistentName) {
		this.persistentName = persistentName;
	}
	public long getQueueDepeth() {
		return queueDepeth;
	}
	public void setQueueDepeth(long queueDepeth) {
		this.queueDepeth = queueDepeth;
	}
	public String getQueueHost() {
		return queueHost;
	}
	public void setQueueHost(String queueHost) {
		this.queueHost = queueHost;
	}
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	public int getQueuePort() {
		return queuePort;
	}
	public void setQueuePort(int queuePort) {
		this.queuePort = queuePort;
	}
	public String getQueueProtocal() {
		return queueProtocal;
	}
	public void setQueueProtocal(String queueProtocal) {
		this.queueProtocal = queueProtocal;
	}
	public int getTransferThreadPoolSize() {
		return transferThreadPoolSize;
	}
	public void setTransferThreadPoolSize(int transferThreadPoolSize) {
		this.transferThreadPoolSize = transferThreadPoolSize;
	}
    
    
}
