/*
 * Strategy that changes a given Receiver's message selector, optionally with a reset selector,
 * returning a boolean result.
 */
package com.dc.messageclient.interfaces;

public interface SelectorModifier {

	public boolean modifySelector(Receiver receiver, String newSelector);

	public boolean modifySelectorAndReset(Receiver receiver,
			String newSelector, String resetSelector);

}
