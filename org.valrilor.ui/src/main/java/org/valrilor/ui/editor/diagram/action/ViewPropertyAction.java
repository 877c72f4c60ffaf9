/*
 * Opens a dialog for a view's properties. The action is enabled only when exactly one
 * SystemEditPart is selected and its system's parent is a view. Run hands both the edit part and
 * that parent view to the dialog before opening it.
 */
package org.valrilor.ui.editor.diagram.action;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.ui.editor.diagram.dialog.InspectViewPropertiesDialog;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class ViewPropertyAction extends SelectionAction implements IAdaptable {

	/**
	 * Also serves as the menu text.
	 */
	public static final String INSPECT_VIEW_PROPERTIES = "Inspect View Properties";
	
	public ViewPropertyAction(IWorkbenchPart part, int style) {
		super(part, style);
		setText(INSPECT_VIEW_PROPERTIES);
	}
	
	public ViewPropertyAction(IWorkbenchPart part) {
		super(part);
		setText(INSPECT_VIEW_PROPERTIES);
	}

	@Override
	protected boolean calculateEnabled() {
		if(getSelectedObjects().size()!=1)
			return false;
		Object o = getSelectedObjects().get(0);
		if(o instanceof SystemEditPart) {
			SystemEditPart part = (SystemEditPart) o;
			if(((IAcmeSystem)part.getModel()).getParent() instanceof IAcmeView)
				return true; 
		}
		return false;
	}

	/**
	 * Returns null for every adapter class.
	 */
	public Object getAdapter(Class adapter) {
		return null;
	}

	/**
	 * Relies on the enablement check. The first selection is cast to SystemEditPart and its parent
	 * to IAcmeView, so any other selection throws ClassCastException.
	 */
	public void run() {
		InspectViewPropertiesDialog dialog = new InspectViewPropertiesDialog(getWorkbenchPart().getSite().getWorkbenchWindow().getShell());
		dialog.setEditPart((SystemEditPart)getSelectedObjects().get(0));
		dialog.setView((IAcmeView)((IAcmeElement)((SystemEditPart)getSelectedObjects().get(0)).getModel()).getParent());
		dialog.open();

	}
	
	
	
}
