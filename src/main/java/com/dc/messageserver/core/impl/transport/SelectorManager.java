/*
 * Keeps one lazily created instance that opens a set number of selectors, each driven by its own
 * started SelectorThread, and hands them out in turn. The thread class is chosen per JDK vendor,
 * and close stops every thread and empties the list.
 */
package com.dc.messageserver.core.impl.transport;

import com.dc.messageclient.impl.config.TuneConfig;
import com.dc.messageserver.core.interfaces.ServerException;

import java.io.IOException;
import java.nio.channels.Selector;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * <p>
 * selector管理器
 * </p>
 * 
 */
public class SelectorManager {

	private static Logger logger = Logger.getLogger(SelectorManager.class);
	
	private static SelectorManager selectorManager = null;
	private static final int DEFAULT_SELECTOR_COUNT = 1;
	
	private int selectorSize = DEFAULT_SELECTOR_COUNT;
	private int position = 0;

	private ArrayList selectors = new ArrayList();

	/**
	 * 
	 * @throws IOException
	 * @throws ServerException
	 */
	private SelectorManager(int size) throws IOException, ServerException {
		// A count of zero or less keeps the default of one selector.
		if(size > 0){
			selectorSize = size;
		}
		init();
	}

	private void init() throws IOException, ServerException {
		String jdkVendor = System.getProperty("java.vendor");
		for (int i = 0; i < selectorSize; i++) {
			Selector selector = Selector.open();
			SelectorThread selectorThread = null;
			// The vendor is matched case-insensitively, so "IBM Corporation" selects
			// IBMSelectorThread.
			if (jdkVendor.toUpperCase().contains("IBM")) {
				selectorThread = new IBMSelectorThread(selector);
			} else {
				selectorThread = new SUNSelectorThread(selector);
			}
			// Each thread is started before it is added, so getSelector only returns running
			// threads.
			selectorThread.start();
			selectors.add(selectorThread);
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug("Selector manager has " + selectorSize + " selector.");
		}
	}

	public static SelectorManager getInstance() throws IOException {
		// The count is read on every call but used only by the call that creates the instance.
		int size = TuneConfig.getInstance().getSelectors();
		if (selectorManager == null) {
			synchronized (SelectorManager.class) {
				if (selectorManager == null) {
					try {
						selectorManager = new SelectorManager(size);
					} catch (ServerException e) {
						// The ServerException is rethrown as an IOException carrying only its
						// message.
						throw new IOException(e.getMessage());
					}
				}
			}
		}
		return selectorManager;
	}

	public synchronized SelectorThread getSelector() {
		// Round robin over the list: with 3 selectors, successive calls return indexes 0, 1, 2,
		// then 0 again.
		if (position >= selectors.size())
			position = 0;
		return (SelectorThread) selectors.get(position++);
	}

	public void close() throws ServerException {
		for (int i = 0; i < selectors.size(); i++) {
			((SelectorThread) selectors.get(i)).stop();
		}
		selectors.clear();
	}

}
