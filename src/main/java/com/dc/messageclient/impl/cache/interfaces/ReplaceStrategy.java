/*
 * Contract for putting a resource into a map cache, possibly evicting others.
 */
package com.dc.messageclient.impl.cache.interfaces;

import java.util.Map;

public interface ReplaceStrategy {
	
	public void replace(Map cache, Object resource);

}
