/*
 * Provides a diagram action that creates one new component, connector, port or role in the model
 * shown by a DiagramEditor. The constructor turns a type string into a GEF Request, and the
 * request's type string drives every later branch. calculateEnabled checks the current selection
 * against that kind. run() then builds the create command through a naming dialog and passes it to
 * the inherited execute.
 */
package org.valrilor.ui.editor.diagram.action;

import java.util.List;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.diagram.dialog.NewElementDialog;
import org.valrilor.ui.editor.diagram.part.ComponentEditPart;
import org.valrilor.ui.editor.diagram.part.ConnectorEditPart;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class NewElementAction extends SelectionAction implements
		IWorkbenchWindowActionDelegate {
	
	/**
	 * Internal request type strings; each branch compares against these rather than against the
	 * public names below, even though the text is the same.
	 */
	private static final String NEW_COMPONENT_REQUEST = "New Component"; //$NON-NLS-1$
	private static final String NEW_CONNECTOR_REQUEST = "New Connector"; //$NON-NLS-1$
	private static final String NEW_PORT_REQUEST = "New Port"; //$NON-NLS-1$
	private static final String NEW_ROLE_REQUEST = "New Role"; //$NON-NLS-1$
	
	/**
	 * Public names callers pass to the constructor; they also become the action's text and id, so
	 * at most one action of each kind can be registered per id.
	 */
	public static final String NEW_COMPONENT = "New Component";
	public static final String NEW_CONNECTOR = "New Connector";
	public static final String NEW_PORT = "New Port";
	public static final String NEW_ROLE = "New Role";
	
	/**
	 * Set once in the constructor; its type string selects the branch taken in canPerformAction
	 * and getCommand.
	 */
	Request request;
	
	/**
	 * The type must be one of the four public constants; the match picks both the request type and
	 * the small icon shown for the action.
	 */
	public NewElementAction(IEditorPart editor, String type) {
		super(editor);
		if(type.equals(NEW_COMPONENT)) {
			request = new Request(NEW_COMPONENT_REQUEST);
			setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_COMP"));
		} else if(type.equals(NEW_CONNECTOR)) {
			request = new Request(NEW_CONNECTOR_REQUEST);
			setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_CONN"));
		} else if(type.equals(NEW_PORT)) {
			request = new Request(NEW_PORT_REQUEST);
			setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_PORT"));
		} else if(type.equals(NEW_ROLE)) {
			request = new Request(NEW_ROLE_REQUEST);
			setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_ROLE"));
		}
		
		// Using the type string as the id means a registry lookup by, for example, "New Port"
		// finds this action.
		this.setText(type);
		this.setId(type);
	}
	
	/**
	 * Indicates that there has been a change in the selection. This method is
	 * called to recalculate the enablement state for an action.
	 */

	 protected boolean calculateEnabled() { 
		 return canPerformAction();
	 }

	 
	 private boolean canPerformAction() {
		 // Every kind needs exactly one selected object; an empty or multiple selection disables
		 // the action.
		 if (this.getSelectedObjects().size() != 1) {
			 return false;
		 }
		 // Components and connectors are created in the root system, so for them any single
		 // selected object enables the action; only ports and roles look at what is selected.
		 if(!(request.getType().equals(NEW_COMPONENT_REQUEST) || 
				 request.getType().equals(NEW_CONNECTOR_REQUEST))) { 	 
			 	List parts = this.getSelectedObjects();
				Object o = parts.get(0);
				if (!(o instanceof EditPart)) {
					return false;
				}
				EditPart part = (EditPart) o;

				// A port needs a selected component, and a role needs a selected connector;
				// getCommand relies on this when it casts the first selected object.
				if(request.getType().equals(NEW_PORT_REQUEST)) {
					if (!(part instanceof ComponentEditPart)) {
						return false;
					}
					return true;
				} else if(request.getType().equals(NEW_ROLE_REQUEST)) { 
					if (!(part instanceof ConnectorEditPart)) {
						return false;
					}
					return true;
				} 
				return false;
		 }
		 else {
			 return true;
		 }
	 }
	 
	 
	 
	 

	/**
	 * Returns a WrapperCommand that wraps the model's create command, or null when the user
	 * cancels the dialog; nothing is changed in the model until the command is executed.
	 */
	private Command getCommand() {
		WrapperCommand createCommand=null;
		
		// The workbench part is assumed to be a DiagramEditor; its root edit part's model is the
		// system that supplies the command factory for all four kinds.
		DiagramEditor editor = (DiagramEditor)this.getWorkbenchPart();
        SystemEditPart rootPart = editor.getRootSystemEditPart();
		Shell shell = Display.getDefault().getActiveShell();

		IAcmeSystem system = (IAcmeSystem)rootPart.getModel();

        
        // Component and connector dialogs get the system as parent and list only the component or
        // connector types that ModelHelper finds suitable for it.
        if(request.getType().equals(NEW_COMPONENT_REQUEST)) {
        	Set<? extends IAcmeElementType> availableTypes =
        			ModelHelper.gatherSuitableTypes(system, AcmeCategory.ACME_COMPONENT_TYPE);
        	NewElementDialog dialog = new NewElementDialog(shell, availableTypes, 
        			AcmeCategory.ACME_COMPONENT, system);

			// A cancelled dialog ends here with null, so no command is created.
			if(dialog.open() != Window.OK) return null;
		
		
			IAcmeCommand cmd = system.getCommandFactory().componentCreateCommand(
				system, dialog.getNewName(), dialog.getSuperTypes(), dialog.getSuperTypes());

			// The wrapper's label is the kind plus the chosen name, for example "New Component
			// Server".
			createCommand = new WrapperCommand(cmd, NEW_COMPONENT + " " + dialog.getNewName());
        	
        } 
        else if(request.getType().equals(NEW_CONNECTOR_REQUEST)) {
        	Set<? extends IAcmeElementType> availableTypes =
        			ModelHelper.gatherSuitableTypes(system, AcmeCategory.ACME_CONNECTOR_TYPE);
        	
        	NewElementDialog dialog = new NewElementDialog(shell, availableTypes, 
        			AcmeCategory.ACME_CONNECTOR, system);
			
			if(dialog.open() != Window.OK) return null;
			
			IAcmeCommand cmd = system.getCommandFactory().connectorCreateCommand(
					system, dialog.getNewName(), dialog.getSuperTypes(), dialog.getSuperTypes());
				
			createCommand = new WrapperCommand(cmd, NEW_CONNECTOR + " " + dialog.getNewName());
        }
        else if(request.getType().equals(NEW_PORT_REQUEST)) {
        	Set<? extends IAcmeElementType> availableTypes =
        			ModelHelper.gatherSuitableTypes(system, AcmeCategory.ACME_PORT_TYPE);
        	
			// Ports hang off the selected component, not the system; the cast is valid because
			// calculateEnabled only enables port creation when a ComponentEditPart is selected.
			List parts = this.getSelectedObjects();
			ComponentEditPart compPart = (ComponentEditPart)parts.get(0);
			IAcmeComponent parentComp = (IAcmeComponent)compPart.getModel();

        	NewElementDialog dialog = new NewElementDialog(shell, availableTypes, AcmeCategory.ACME_PORT, parentComp);

			if(dialog.open() != Window.OK) return null;
						
			// The command still comes from the system's command factory, but it targets the parent
			// component.
			IAcmeCommand cmd = system.getCommandFactory().portCreateCommand(
					parentComp, dialog.getNewName(), dialog.getSuperTypes(), dialog.getSuperTypes());

			createCommand = new WrapperCommand(cmd, NEW_PORT + " " + dialog.getNewName());
			
        } else if(request.getType().equals(NEW_ROLE_REQUEST)) {
        	Set<? extends IAcmeElementType> availableTypes =
        		ModelHelper.gatherSuitableTypes(system, AcmeCategory.ACME_ROLE_TYPE);

			List parts = this.getSelectedObjects();
			// Same pattern as ports: the selected ConnectorEditPart's model becomes the parent of
			// the new role.
			ConnectorEditPart connPart = (ConnectorEditPart)parts.get(0);
			IAcmeConnector parentConn = (IAcmeConnector)connPart.getModel();

			NewElementDialog dialog = new NewElementDialog(shell, availableTypes, AcmeCategory.ACME_ROLE, parentConn);

			if(dialog.open() != Window.OK) return null;
			
			
			IAcmeCommand cmd = system.getCommandFactory().roleCreateCommand(
					parentConn, dialog.getNewName(), dialog.getSuperTypes(), dialog.getSuperTypes());

			createCommand = new WrapperCommand(cmd, NEW_ROLE + " " + dialog.getNewName());
        }
		return createCommand;
	}
	
	/**
	 * The cast works for both a WrapperCommand and null, the result after a cancelled dialog.
	 */
	public void run() {
		WrapperCommand command = (WrapperCommand) this.getCommand();
		this.execute(command);
	}

	/**
	 * The window-delegate callbacks are left empty; the action does its work through the
	 * SelectionAction run() above.
	 */
	public void init(IWorkbenchWindow window) {
		//Nothing to do here.
		
	}

	public void run(IAction action) {
		//Nothing to do here
		
	}

	public void selectionChanged(IAction action, ISelection selection) {
		//Nothing to do here.
		
	}
}
