package org.valrilor.ui.editor.diagram.policy;

import org.valrilor.acme.core.globals.AcmeLanguageConfig;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * Turns a name typed into the diagram's cell editor into a rename command on the element.
 */
public class ElementDirectEditPolicy extends DirectEditPolicy {

    /**
     * @see org.eclipse.gef.editpolicies.DirectEditPolicy#getDirectEditCommand(org.eclipse.gef.requests.DirectEditRequest)
     */
    @Override
    protected Command getDirectEditCommand (DirectEditRequest request) {
        // retrieve name from user interaction
        String newName = (String) request.getCellEditor ().getValue ();
        // The host must be an ElementEditPart, and its model an IAcmeElement.
        ElementEditPart part = (ElementEditPart) getHost ();
        IAcmeElement element = (IAcmeElement) part.getModel ();

        // A top system has no parent: its name is looked up in the model, as the rename command checks it;
        // a view's system, named as its view, in the view's parent system.
        Object taken = element.getParent() == null ? element.getContext().getModel().lookupName(newName)
                : (element.getParent() instanceof IAcmeView ? element.getParent().getParent() : element.getParent())
                        .lookupName(newName, false);
        // if value is different from current name, non-empty and not already used in the parent.
        if (!newName.equals(element.getName()) && !newName.equals("") && taken==null) {
            // if value isn't a keyword, send rename command
            if (newName.length() == 0 ||
                    AcmeLanguageConfig.isArmaniKeyword(newName) || AcmeLanguageConfig.isAcmeKeyword(newName)) {
                // Keywords cannot be names. Returning null means no command runs, so the element
                // keeps its old name.
                return null;
            } else {
                // The Acme rename command is wrapped as a GEF Command so it can be returned from
                // this policy.
                return new WrapperCommand((IAcmeCommand) element.getCommandFactory().elementRenameCommand(element, newName));
            }
        } else {
            // Also covers an unchanged name, an empty name, and a name another element in the same
            // parent already uses.
            return null;
        }
    }

    /**
     * @see org.eclipse.gef.editpolicies.DirectEditPolicy#showCurrentEditValue(org.eclipse.gef.requests.DirectEditRequest)
     */
    @Override
    protected void showCurrentEditValue (DirectEditRequest request) {
        String value = (String) request.getCellEditor ().getValue ();
        // Repaints immediately so the figure keeps up while the user types.
        getHostFigure ().getUpdateManager ().performUpdate ();
    }

}
