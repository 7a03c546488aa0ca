package com.dc.messageserver.core.interfaces;

public interface IService 
{
	/**
	 * 
	 * <p>Description:<p>启动服务
	 * @throws ServerException
	 */
	void start()throws ServerException;
	/**
	 * 
	 * <p>Description:<p>暂停服务
	 * @throws ServerException
	 */
	void stop()throws ServerException;
}
