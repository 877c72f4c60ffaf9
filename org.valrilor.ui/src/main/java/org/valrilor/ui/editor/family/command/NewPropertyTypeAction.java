/*
 * Offers an action that adds a new property type to a family. It is enabled only when a family was
 * given. run() opens NewPropertyTypeDialog in editable mode. On OK it asks the family's command
 * factory for a property-type create command with the entered name and type, wraps it under the
 * label "New property type", and executes it through EclipseHelper.
 */
package org.valrilor.ui.editor.family.command;

import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.command.IAcmePropertyTypeCommand;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.family.dialog.NewPropertyTypeDialog;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class NewPropertyTypeAction extends SelectionAction implements IWorkbenchWindowActionDelegate  {

    /**
     * Fixed id shared by every instance of this action.
     */
    public static final String ID = "NewPropType";

    /**
     * Family the property type is created in; null leaves the action disabled.
     */
    private final IAcmeFamily m_context;
    
    public NewPropertyTypeAction(IWorkbenchPart part, IAcmeFamily context) {
        super(part);
        m_context = context;
        setText("New Property Type");
        setId(NewPropertyTypeAction.ID);
    }
    
    @Override
    protected boolean calculateEnabled() {
        if(m_context != null) return true;
        return false;
    }

    /**
     * The delegate callbacks are empty; the work is done in the no-argument run().
     */
    public void init(IWorkbenchWindow window) {
    }

    public void run(IAction action) {
    }

    public void run() {
        NewPropertyTypeDialog dialog = new NewPropertyTypeDialog(Display.getDefault().getActiveShell(), m_context);
        dialog.setEditable(true);
        // Cancel leaves the family untouched. On OK the name and type are read from the dialog
        // after it has closed.
        if (dialog.open() == Window.OK)
        {
            IAcmePropertyTypeCommand command = m_context.getCommandFactory().propertyTypeCreateCommand(
                    m_context, 
                    dialog.getNewTypeName(), 
                    dialog.getNewType());
            WrapperCommand wrapper = new WrapperCommand((IAcmeCommand)command, "New property type");
            EclipseHelper.execute(wrapper);
        }
    }

    public void selectionChanged(IAction action, ISelection selection) {
    }

}
