/*
 * Provides actions that add representations to a selected component or connector or remove
 * representations from it. One instance is built per RepCommandT kind, and buildMenu() can spawn
 * removal actions preset to a single representation and its bearer. Selection, the preset fields
 * m_representation and m_bearer, and the request kind decide enablement and which dialog
 * getCommand shows. run() wraps the resulting model command, executes it, and for additions may
 * open the new representation's system.
 */
package org.valrilor.ui.editor.diagram.action;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBearer;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.util.AcmeCompoundCommand;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.Debug;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.diagram.dialog.AddRepresentationDialog;
import org.valrilor.ui.editor.diagram.part.ComponentEditPart;
import org.valrilor.ui.editor.diagram.part.ConnectorEditPart;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;
import org.valrilor.ui.editor.diagram.util.Constants;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ListSelectionDialog;

public class RepresentationAction extends SelectionAction implements
        IAcmeMenuBuilder {
    public enum RepCommandT {
        ADD_REP, REMOVE_REP;

        /**
         * These strings become action ids, so other code can find each action in the registry by
         * "$AddRep$" or "$DelRep$".
         */
        public String id() {
            switch (this) {
                case ADD_REP:
                    return "$AddRep$"; //$NON-NLS-1$
                case REMOVE_REP:
                    return "$DelRep$"; //$NON-NLS-1$
                default:
                    return null;
            }
        }
    }

    /**
     * Feeds the removal dialog: a representation bearer becomes an array of its representation
     * names, and any other input becomes the shared empty array.
     */
    IStructuredContentProvider m_repNameProvider = new IStructuredContentProvider() {

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

        }

        @Override
        public void dispose() {

        }

        @Override
        public Object[] getElements(Object o) {
            Object[] elements = Constants.EMPTY_ELEMENTS;
            if (o instanceof IAcmeRepresentationBearer) {
                IAcmeRepresentationBearer bearer = (IAcmeRepresentationBearer) o;
                // The array is sized by getNumberOfReps and filled from getRepresentations, so
                // both must report the same count for every slot to be filled.
                elements = new Object[bearer.getNumberOfReps()];
                int index = 0;

                for (IAcmeRepresentation rep : bearer.getRepresentations()) {
                    elements[index++] = rep.getName();
                }

                return elements;
            }
            return elements;
        }
    };
    /**
     * Elements are already names, so the label is the string itself.
     */
    LabelProvider m_repLabelProvider = new LabelProvider() {

        @Override
        public String getText(Object element) {
            return (String) element;
        }
    };
    private Request m_request;
    /**
     * When both are set, this action removes one known representation without asking the user;
     * specialize sets them.
     */
    private IAcmeRepresentation m_representation;
    private IAcmeRepresentationBearer m_bearer;

    public RepresentationAction(RepCommandT type, IWorkbenchPart part) {
        super(part);
        switch (type) {
            case ADD_REP:
                this.setText("Add Representation");
                break;
            case REMOVE_REP:
                this.setText("Remove Representation");
                break;
            default:
                break;
        }

        this.setId(type.id());
        // The enum constant itself is the request type, which is why later checks compare it with
        // ==.
        m_request = new Request(type);
    }

    /**
     * Builds a removal action fixed to one representation of one bearer, labelled with the
     * representation's name, for use as a submenu entry.
     */
    protected RepresentationAction specialize(IAcmeRepresentation rep,
            IAcmeRepresentationBearer target) {
        RepresentationAction action = new RepresentationAction(
                RepCommandT.REMOVE_REP, this.getWorkbenchPart());
        action.setRepresentation(rep);
        action.setTarget(target);
        action.setText(rep.getName());
        return action;
    }

    @Override
    protected boolean calculateEnabled() {
        // if the representation to remove is specifically chosen and we have
        // its target
        if (m_representation != null && m_bearer != null) {
            return true;
        }

        // otherwise, check the request type

        if (this.getSelectedObjects().size() != 1) {
            return false;
        }
        Object o = this.getSelectedObjects().get(0);
        // Otherwise exactly one component or connector must be selected.
        boolean validSelection = o instanceof ComponentEditPart
                || o instanceof ConnectorEditPart;

        // we check to see if there are any representations to get even listed
        // before representation removal
        if (validSelection && m_request.getType() == RepCommandT.REMOVE_REP) {
            // Removal also needs at least one representation on the selected element, for example
            // a component with none disables "Remove Representation".
            ElementEditPart ep = (ElementEditPart) o;

            boolean canDelete = ((IAcmeElementInstance) ep.getModel())
                    .getRepresentations().size() != 0;

            validSelection = validSelection && canDelete;
        }
        return validSelection;
    }

    @Override
    public IMenuManager buildMenu() {
        // The submenu takes this action's text as its title. It gets one preset removal entry per
        // representation of the selected element's model, and stays empty when nothing is selected
        // or the model bears no representations.
        MenuManager manager = new MenuManager(this.getText());

        if (this.getSelectedObjects().isEmpty()) {

        } else if (this.getSelectedObjects().get(0) instanceof ElementEditPart) {

            ElementEditPart ep = (ElementEditPart) this.getSelectedObjects()
                    .get(0);

            if (ep.getModel() instanceof IAcmeRepresentationBearer) {
                IAcmeRepresentationBearer bearer = (IAcmeRepresentationBearer) ep
                        .getModel();

                Set<? extends IAcmeRepresentation> representations = bearer
                        .getRepresentations();

                for (IAcmeRepresentation representation : representations) {
                    manager.add(specialize(representation, bearer));
                }
                return manager;
            }

        }

        return manager;
    }

    @Override
    public void run() {
        // getCommand returns null when a dialog is cancelled or nothing is chosen, and run stops
        // there.
        IAcmeCommand cmd = getCommand();

        if (cmd == null) {
            return;
        }

        WrapperCommand command = new WrapperCommand(cmd, getText());
        if (command != null) {
            try {
                command.execute();
                // checkError follows execute so that a failure recorded by the command is raised
                // into the catch block below.
                command.checkError();

                // After an addition, and only when the "DiagramEditor.AutoOpenRepresentations"
                // preference is on, the editor switches to the new representation's system and
                // runs the diagram action registered as "$ZoomTF$".
                if (m_request.getType() == RepCommandT.ADD_REP
                        && AcmeUIPlugin
                                .getDefault()
                                .getPreferenceStore()
                                .getBoolean(
                                        "DiagramEditor.AutoOpenRepresentations")) {
                    ValriLorMultiPageEditor mpe = EclipseHelper
                            .getCurrentAcmeEditor();
                    if (mpe != null) {
                        IAcmeRepresentation result = (IAcmeRepresentation) command
                                .getResult();
                        EclipseHelper.getCurrentAcmeEditor().switchToSystem(
                                result.getSystem());

                        EclipseHelper.getCurrentDiagramEditor()
                                .getActionRegistry()
                                .getAction("$ZoomTF$").run();
                    }
                }
            } catch (Exception e) {
                // Failures are both reported through the command and logged, and the exception
                // does not propagate.
                command.reportException(e);
                Debug.errorln(e);
            }
        }
    }

    protected IAcmeCommand getCommand() {
        // get the bearer of the representation
        IAcmeRepresentationBearer bearer = null;
        // With no selection, for example for a preset action from buildMenu, the stored target is
        // used. Otherwise the selected model replaces it, because the removal dialog below takes
        // m_bearer as its input.
        if (this.getSelectedObjects().isEmpty()) {
            bearer = m_bearer;
        } else {
            EditPart o = (EditPart) this.getSelectedObjects().get(0);
            bearer = (IAcmeRepresentationBearer) o.getModel();
            m_bearer = bearer;
        }
        IAcmeCommand command = null;

        if (m_request.getType() == RepCommandT.ADD_REP) {

            AddRepresentationDialog dialog = new AddRepresentationDialog(
                    Display.getDefault().getActiveShell(), bearer);

            // get family values from dialog.
            if (dialog.open() == Window.OK) {

                String repName = dialog.getRepName();
                List<String> repFamily = dialog.getSelectedFamilies();

                command = ((IAcmeElement) bearer).getCommandFactory()
                        .representationCreateCommand((IAcmeElementInstance) bearer, repName,
                                repFamily, repFamily);

            }
        } else if (m_request.getType() == RepCommandT.REMOVE_REP) {

            // no representation chosen in advance: let the user pick them
            if (m_representation == null) {

                ListSelectionDialog dialog = new ListSelectionDialog(Display
                        .getDefault().getActiveShell(), m_bearer,
                        m_repNameProvider, m_repLabelProvider,
                        "Choose representations to remove");

                if (dialog.open() == Window.OK) {
                    Object[] selections = dialog.getResult();
                    // get remove command from command factory
                    IAcmeRepresentation rep;

                    // Names chosen in the dialog are looked up on the bearer. One name gives a
                    // single delete command, several give a compound, for example two chosen names
                    // yield an AcmeCompoundCommand of two deletes, and an empty choice leaves
                    // null.
                    if (selections.length == 1) {

                        rep = bearer.getRepresentation((String) selections[0]);

                        command = ((IAcmeElement) bearer).getCommandFactory()
                                .representationDeleteCommand(rep);

                    } else if (selections.length > 1) {
                        List<IAcmeCommand<?>> commands = new LinkedList<IAcmeCommand<?>>();
                        for (Object repName : selections) {

                            rep = bearer.getRepresentation((String) repName);
                            commands.add(((IAcmeElement) bearer)
                                    .getCommandFactory().representationDeleteCommand(rep));

                        }
                        return new AcmeCompoundCommand(commands);
                    }
                }

            }

            // the representation to remove was set on this action
            else {
                // Preset case from specialize: the stored bearer's factory deletes the stored
                // representation directly.
                command = ((IAcmeElement) m_bearer).getCommandFactory()
                        .representationDeleteCommand(m_representation);
            }
        }
        return command;
    }

    public IAcmeRepresentationBearer getTarget() {
        return m_bearer;
    }

    public void setTarget(IAcmeRepresentationBearer bearer) {
        m_bearer = bearer;
    }

    public IAcmeRepresentation getRepresentation() {
        return m_representation;
    }

    public void setRepresentation(IAcmeRepresentation representation) {
        m_representation = representation;
    }

}
