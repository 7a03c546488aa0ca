package com.dc.messageserver.core.interfaces.manager;

import com.dc.messageserver.core.interfaces.IService;

/**
 * @desc  ManagerServer accept manager client connection
 * 
 * 
 *
 */
public interface IManagerServer extends IService {
	
	void setServerTransportListener(AcceptListener listener);

}
