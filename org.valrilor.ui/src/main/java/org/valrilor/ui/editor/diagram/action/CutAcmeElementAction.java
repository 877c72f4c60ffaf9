/*
 * Cuts the selected diagram elements: one command first copies them to the clipboard through
 * CopyElementCommand, then deletes each element instance with a generated delete command. Undo
 * undoes the deletions in reverse order and then undoes the copy; redo repeats the copy and then
 * the deletions in their original order. The action is enabled for any non-empty selection.
 */
package org.valrilor.ui.editor.diagram.action;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.valrilor.acme.CommandHelper;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.command.CopyElementCommand;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.actions.ActionFactory;

public class CutAcmeElementAction extends SelectionAction {

	/**
	 * Takes the workbench's standard cut id.
	 */
	public static final String ID = ActionFactory.CUT.getId();
	
	public CutAcmeElementAction(DiagramEditor part) {
		super(part);
	}

	@Override
	protected boolean calculateEnabled() {
		return ! getSelectedObjects().isEmpty();
	}

	@Override
	public void run() {
		execute(getCutCommand());
	}
	
	protected Command getCutCommand() {
		return new CutAcmeElementsCommand(getSelectedObjects());
	}

	class CutAcmeElementsCommand extends Command {
		private CopyElementCommand m_copy2ClipboardCmd;
		private final List<IAcmeElementInstance> m_selectedObjects;
		private ArrayList<IAcmeCommand> m_deleteCmds;

		public CutAcmeElementsCommand(List selectedObjects) {
			m_copy2ClipboardCmd = new CopyElementCommand(selectedObjects);
			// The elements come from the copy command and are reversed in place, so they are
			// deleted from last to first in the order CopyElementCommand gives.
			m_selectedObjects = m_copy2ClipboardCmd.getAcmeElements();
			Collections.reverse(m_selectedObjects);
		}

		@Override
		public void execute() {
			// A new list on each execute; only deletions that succeeded are recorded, so undo and
			// redo skip the ones that failed, which are only logged.
			m_deleteCmds = new ArrayList<IAcmeCommand>();
			m_copy2ClipboardCmd.execute();
			for (IAcmeElementInstance instance : m_selectedObjects) {
				IAcmeCommand cmd = CommandHelper.generateDeleteInstanceCommand(instance);
				try {
					cmd.execute();
					m_deleteCmds.add(cmd);
				} catch (IllegalStateException e) {
					Debug.errorln(e);
				} catch (AcmeException e) {
					Debug.errorln(e);
				}
			}
			
		}

		@Override
		public void undo() {
			// Deletions are undone newest first, so each element is restored in the state its own
			// delete left it in.
			for(int i = m_deleteCmds.size() - 1; i >= 0 ; i--) {
				try {
					m_deleteCmds.get(i).undo();
				} catch (IllegalStateException e) {
					Debug.errorln(e);
				} catch (AcmeException e) {
					Debug.errorln(e);
				}
			}
			m_copy2ClipboardCmd.undo();
		}

		@Override
		public void redo() {
			// The copy is redone before the deletions, mirroring execute.
			m_copy2ClipboardCmd.redo();
			for(int i = 0; i < m_deleteCmds.size() ; i++) {
				try {
					m_deleteCmds.get(i).redo();
				} catch (IllegalStateException e) {
					Debug.errorln(e);
				} catch (AcmeException e) {
					Debug.errorln(e);
				}
			}
		}
		
	}

}
