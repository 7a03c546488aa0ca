/*
 * Holds a message selector of the form property='value' and splits it into property and value when
 * built and again on reset, when the stored reset selector replaces it.
 */
package com.dc.messageserver.core.impl.processor;

public class MessageSelector {
	private String selector;

	private String property;
	private String value;
	
	private boolean resetAfterSend;

	private static final String DefaultResetSelector="CTX_KEY='NULL'";	
	private String resetSelector="";
	
	public MessageSelector(String messageSelector){
		this(messageSelector,false);
	}
	
	public MessageSelector(String messageSelector,boolean resetAfterSend) {
		this(messageSelector,resetAfterSend,DefaultResetSelector);
	}

	public MessageSelector(String messageSelector,boolean resetAfterSend,String resetSelector) {
		this.selector = messageSelector;
		parse();
		this.resetAfterSend = resetAfterSend;
		this.resetSelector = resetSelector;
	}
	
	public void reset() {
		// With the two-argument constructor this becomes CTX_KEY='NULL', giving property CTX_KEY
		// and value NULL.
		selector = resetSelector;
		parse();
	}

	public boolean isResetAfterSend() {
		return resetAfterSend;
	}

	public String getResetSelector() {
		return resetSelector;
	}

	private void parse() {
		String[] temp = new String[2];
		// Splitting on =' yields the property name and the value with its closing quote; without
		// =' there is no second element and temp[1] throws.
		temp = selector.split("='");

		this.property = temp[0];
		// Drops the final character, assumed to be the closing quote.
		this.value = temp[1].substring(0, temp[1].length() - 1);
	}

	public String getValue() {
		return value;
	}

	public String getProperty() {
		return property;
	}

	public String toString() {
		return this.property + "='" + this.value + "'";
	}

	public String getSelector() {
		return this.selector;
	}
}
