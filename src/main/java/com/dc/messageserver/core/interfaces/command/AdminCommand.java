/*
 * Admin request carried as a Command: its setters and getters hold the values each request kind
 * needs, such as role, queue name, port and selector, and the isAskRegist, isAskPort,
 * isQueryQueueFull and isLookupQueue predicates tell a handler which kind of request it is.
 */
package com.dc.messageserver.core.interfaces.command;

public interface AdminCommand extends Command {
	
	/*
	 * 1、注册sender或receiver；
	 * 每次连接之后必须发送一条SOLE类型消息来告诉前置机它们属于哪种类型，
	 * 注册的值必须是 sender 或 receiver
	 */
	public final static String RECEIVER = "receiver";
	
	public final static String SENDER = "sender";
	
	/*
	 * 前置机如果想要连接某个队列的端口以及想要对某个消息队列的消息做相关的操作，需要通过客户端向nio服务器发送消息来指定当前前置机只操作对应的消息队列。
	 */
	public void setRegistSole(String registSole);
	
	
	public String getRegistSole();
	
	/*
	 * 2、发送一条询问消息获取某个指定的队列的连接信息（ip，端口），nio服务器向客户端返回消息。
	 */
	public void setQueueName(String queueName);
	
	
	public String getQueueName();
	
	
	/**
	 * Port value that goes with the queue name in an ask-port exchange.
	 */
	public void setActionPort(int actionPort);
	
	
	public int getActionPort();
	
	
	
	/*
	 * 3、发送消息来告诉nio服务器，前置机只处理符合指定selector表达式的消息，不符合条件的消息由nio服务器发送给其它前置机处理交易。
	 */
	public void setSelector(String selector);
	
	
	public String getSelector();
	
	
	/*
	 * 1、注册sender或receiver；
	 */
	public boolean isAskRegist();
	
	
	/*
	 * 2、发送一条询问消息获取某个指定的队列的连接信息（ip，端口），nio服务器向客户端返回消息。
	 */
	public boolean isAskPort();
	
	
	/*
	 * 4、向nio服务器询问消息队列中的消息数目，nio服务器向客户端返回相关数据信息。
	 */
	public boolean isQueryQueueFull();
	
	/*
	 * 5、动态查找nio服务器配置队列。
	 */
	public boolean isLookupQueue();
	
	
	public String getSoleID();
	
	public void setSoleID(String receiver);

}
