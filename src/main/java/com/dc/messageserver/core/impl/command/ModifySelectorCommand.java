/*
 * A register command built from a command string that adds no behavior of its own.
 */
package com.dc.messageserver.core.impl.command;

public class ModifySelectorCommand extends RegisterCommand {
	private static final long serialVersionUID = 1L;

	public ModifySelectorCommand(String command) {
		super(command);
	}

}
