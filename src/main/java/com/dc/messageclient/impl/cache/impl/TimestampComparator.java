package com.dc.messageclient.impl.cache.impl;

import java.util.Comparator;

import com.dc.messageclient.impl.cache.interfaces.TimestampComparable;

/**
 * Orders cached resources from the oldest to the newest.
 */
public class TimestampComparator implements Comparator<TimestampComparable> {

	public int compare(TimestampComparable o1, TimestampComparable o2) {
		return Long.compare(o1.getTimestamp(), o2.getTimestamp());
	}

}
