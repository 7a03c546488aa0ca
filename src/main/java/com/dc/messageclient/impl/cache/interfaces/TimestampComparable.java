/*
 * Exposes a long timestamp so implementers can be ordered by it.
 */
package com.dc.messageclient.impl.cache.interfaces;

public interface TimestampComparable {
	
	long getTimestamp();

}
