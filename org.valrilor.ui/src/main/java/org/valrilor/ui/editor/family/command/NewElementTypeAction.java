/*
 * Offers an action that creates a new type of one Acme category inside a family. The constructor
 * picks the label and small icon from the category and uses the category name as the action id.
 * The action is enabled only when a family was given. When run, it collects the family's suitable
 * types for the category, drops the default ones, and lets a wizard build the new type from the
 * rest. On OK it gets the family's copy-element command for that type, wraps it in a
 * WrapperCommand, and executes it through EclipseHelper.
 */
package org.valrilor.ui.editor.family.command;

import java.util.HashSet;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.editor.family.wizard.NewElementTypeWizard;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class NewElementTypeAction extends SelectionAction implements IWorkbenchWindowActionDelegate
{
    /**
     * Family the new type is added to; a null family leaves the action disabled.
     */
    IAcmeFamily m_family;
    
    /**
     * Category fixed at construction; it drives the label, icon, id, the candidate types and the
     * wizard.
     */
    AcmeCategory m_category; 
    
    public NewElementTypeAction(IEditorPart editor, AcmeCategory type, IAcmeFamily context)
    {
        super(editor);
        m_family = context;
        // Only the five listed categories get a label and icon. Any other category falls to
        // default and leaves both unset, though the id below is still set.
        switch(type) {
        case ACME_ELEMENT_TYPE:
            setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_ELEMENT_TYPE"));
            setText("New Element Type");
            break;
        case ACME_COMPONENT_TYPE:
            setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_COMP_TYPE"));
            setText("New Component Type");
            break;
        case ACME_CONNECTOR_TYPE:
            setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_CONN_TYPE"));
            setText("New Connector Type");
            break;
        case ACME_PORT_TYPE:
            setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_PORT_TYPE"));
            setText("New Port Type");
            break;
        case ACME_ROLE_TYPE:
            setImageDescriptor(ImageManager.getSmallImageDescriptor("ID_ROLE_TYPE"));
            setText("New Role Type");
            break;
        default:
            break;
        }

        // The id is the category's toString(), so each category yields its own action id.
        setId(type.toString());
        m_category = type;
    }
    
    @Override
    protected boolean calculateEnabled() {
        if(m_family != null) return true;
        return false;
    }
    
    public void run()
    {
        // Gather all "suitable" types in the context
        Set<? extends IAcmeElementType> suitableTypes = ModelHelper.gatherSuitableTypes(m_family, m_category);
        
        // remove any "default" types from the list
        Set<IAcmeElementType> availableTypes = new HashSet<IAcmeElementType>();
        // Types ModelHelper counts as default are kept out, so the wizard offers only the rest.
        for(IAcmeElementType type: suitableTypes) {
            if(!ModelHelper.isDefaultType(type)) {
                availableTypes.add(type);
            }
        }
        
        NewElementTypeWizard wizard = new NewElementTypeWizard(m_family, m_category, availableTypes);
        // The dialog is subclassed so that each Next press first notifies the wizard, letting it
        // act on the current page before super moves to the next one.
        WizardDialog dialog = new WizardDialog(Display.getDefault().getActiveShell(), wizard) {
            @Override
            protected void nextPressed() {
                ((NewElementTypeWizard)getWizard()).nextPressed();
                super.nextPressed();
            }
        };
        // create() builds the shell and wizard pages; open() then blocks until the dialog closes
        // and returns its code.
        dialog.create();
        
        int result = dialog.open();

        if (result == Window.OK)
        {
            IAcmeElementType newType = wizard.getNewType();
            // Cancel changes nothing. On OK the new type is added through the family's copy
            // command rather than set directly, labelled with the type's name, such as "Add Foo"
            // for a type named Foo.
            IAcmeCommand command = (IAcmeCommand) m_family.getCommandFactory().copyElementCommand(m_family, newType);
            WrapperCommand cmd = new WrapperCommand(command, "Add " + newType.getName());
            EclipseHelper.execute(cmd);
        }
    }
    
    /**
     * The delegate callbacks are empty; all the work is in the no-argument run().
     */
    public void init(IWorkbenchWindow window)
    {
    }
    
    public void run(IAction action)
    {
    }
    
    public void selectionChanged(IAction action, ISelection selection)
    {
    }
    
}
