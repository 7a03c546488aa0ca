/*
 * Callback contract that receives each delivered message as a raw byte array.
 */
package com.dc.messageclient.interfaces;

public interface Listener {

	public void onMessage(byte[] msg);
}
