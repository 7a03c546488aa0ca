/*
 * Reads a queue's file persistence settings, the number of data files and the per-file message
 * limit, from the broker configuration. Both getters go through loadConf, which follows broker
 * name to the queue's persistence name to its persistence bean, and casts it to a file bean only
 * when its type is "file", returning null otherwise.
 */
package com.dc.messageserver.persistent.impls.file;

import com.dc.messageserver.core.impl.config.BrokerBean;
import com.dc.messageserver.core.impl.config.Config;
import com.dc.messageserver.core.impl.config.FilePersistenceBean;
import com.dc.messageserver.core.impl.config.PersistenceBean;
import com.dc.messageserver.core.interfaces.ConfigurationException;

/**
 * domain independence of Conf file
 * @see Config
 *
 */
class PersistentConf {

	public static int getFileCount(String brokerName,String queueName) throws ConfigurationException{
		FilePersistenceBean fPersistent = loadConf(brokerName, queueName);
		return fPersistent.getFiles();
	}
	
	public static long getMessageLimit(String brokerName,String queueName) throws ConfigurationException{
		FilePersistenceBean fPersistent= loadConf(brokerName,queueName);
		return fPersistent.getMessageNumber();
	}
	
	private static FilePersistenceBean loadConf(String brokerName,String queueName) throws ConfigurationException{
		BrokerBean broker = Config.getInstance().getBrokerByName(brokerName);
		PersistenceBean persistent = broker.getPersistenceByName((broker.getQueueByName(queueName)).getPersistenceName());
		FilePersistenceBean fPersistent = null;
		if(persistent.getType().equalsIgnoreCase("file")){
			fPersistent = (FilePersistenceBean) persistent;
		}
		return fPersistent;
		
	}
	
}
