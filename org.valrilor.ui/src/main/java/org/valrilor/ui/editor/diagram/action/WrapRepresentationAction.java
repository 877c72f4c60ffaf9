/*
 * Wraps or unwraps selected elements' representations through a WrapRepresentationCommand, whose
 * label is the action's text. The id passed in decides that text.
 */
package org.valrilor.ui.editor.diagram.action;

import java.util.Iterator;
import java.util.List;

import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.command.WrapRepresentationCommand;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;

public class WrapRepresentationAction extends SelectionAction {

	/**
	 * Elements to act on; getCommand prunes this list in place.
	 */
	protected List<IAcmeElementInstance> _selection;

	public static final String WRAPREP_ID = "$WrapRep$";

	public static final String UNWRAPREP_ID = "$UnWrapRep$";

	@Override
	public void run() {
		// After execution the root system edit part is refreshed, so the diagram redraws from the
		// changed model.
		EclipseHelper.execute(getCommand());
		((DiagramEditor) getWorkbenchPart()).getRootSystemEditPart().refresh();
	}

	/**
	 * Roles, ports and bindings are removed from _selection itself through the iterator, so anyone
	 * holding that list also sees them gone. The pruned list becomes the command's targets.
	 */
	public Command getCommand() {
		WrapRepresentationCommand command = new WrapRepresentationCommand(this.getText());
		// cannot wrap role, port, and binding
		for(Iterator<IAcmeElementInstance> i = _selection.iterator(); i.hasNext();) {
			IAcmeElementInstance element = i.next();
			if((element instanceof IAcmeRole) || (element instanceof IAcmePort)
			|| (element instanceof IAcmeRepresentationBinding))
				i.remove();
		}
		command.setTargetElements(_selection);
		return command;
	}

	/**
	 * An id other than the two constants leaves the text unset, and getCommand then labels its
	 * command with that unset text.
	 */
	public WrapRepresentationAction(IEditorPart editor, String id) {

		super(editor);

		setId(id);
		if(id.equals(WRAPREP_ID))
			setText("Encapsulate as component");
		else if(id.equals(UNWRAPREP_ID))
			setText("Pull representation up");
	}

	@Override
	protected boolean calculateEnabled() {
		return false;
	}

	public void init(IWorkbenchWindow window) {
		// nothing
	}

	public void run(IAction action) {
		

	}

	public void selectionChanged(IAction action, ISelection selection) {
		
	}


}
