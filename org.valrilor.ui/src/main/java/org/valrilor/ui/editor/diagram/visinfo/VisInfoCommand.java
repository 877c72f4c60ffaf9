/*
 * Implements the ACME command interface without touching any model: each can-check answers true,
 * while execute, undo and redo do nothing and return null.
 */
package org.valrilor.ui.editor.diagram.visinfo;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.model.command.IAcmeCommand;

/**
 *
 * A command for ACME Studio visual information.
 * 
 */
public class VisInfoCommand implements IAcmeCommand {

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public boolean canRedo() {
		return true;
	}

	@Override
	public boolean canUndo() {
		return true;
	}

	@Override
	public Object execute() throws IllegalStateException, AcmeException {
		return null;
	}

	/**
	 * Callers that show a command's label get null here, not text.
	 */
	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public Object redo() throws AcmeException, IllegalStateException {
		return null;
	}

	@Override
	public Object undo() throws AcmeException, IllegalStateException {
		return null;
	}

	/**
	 * No command factory is tied to this command, so null comes back.
	 */
	@Override
	public IAcmeCommandFactory getCommandFactory() {
		return null;
	}

}
