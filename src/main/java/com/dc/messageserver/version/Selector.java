/*
 * Exposes a single public constant, level, fixed at zero.
 */
package com.dc.messageserver.version;

public class Selector {
	
	public final static int level = 0;
}
