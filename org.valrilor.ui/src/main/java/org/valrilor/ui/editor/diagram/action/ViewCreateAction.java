/*
 * Adds a new view to a system. The action is enabled only when exactly one SystemEditPart is
 * selected and its system's parent is not a view. Run takes a view-create command from the
 * system's command factory, using the next free name with the "view" prefix, and executes it.
 */
package org.valrilor.ui.editor.diagram.action;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class ViewCreateAction extends SelectionAction {

	public static final String CREATE_VIEW = "CREATE_VIEW";
	
	public ViewCreateAction(IWorkbenchPart part, int style) {
		super(part, style);
		setText("Add View...");
	}
	
	public ViewCreateAction(IWorkbenchPart part) {
		super(part);
		setText("Add View...");
	}

	@Override
	protected boolean calculateEnabled() {
		if(getSelectedObjects().size()!=1)
			return false;
		Object o = getSelectedObjects().get(0);
		if(o instanceof SystemEditPart) {
			SystemEditPart part = (SystemEditPart) o;
			// Systems whose parent is a view are excluded; ViewPropertyAction enables in exactly
			// that case.
			if(((IAcmeSystem)part.getModel()).getParent() instanceof IAcmeView)
				return false;
			return true; 
		}
		return false;
	}



	@Override
	public void run() {
		if(getSelectedObjects().size()!=1)
			return;
		Object o = getSelectedObjects().get(0);
		if(o instanceof SystemEditPart) {
			SystemEditPart part = (SystemEditPart) o;
			IAcmeSystem sys = (IAcmeSystem) part.getModel();
			IAcmeCommand command;
			try {
				// The command's own execute is called rather than SelectionAction.execute. Any
				// failure is rethrown unchecked.
				command = sys.getCommandFactory().viewCreateCommand(sys, ModelHelper.nextAvailableName(sys, "view"), "view");
				command.execute();
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
			
		}
		
	}
	
}
