/*
 * Builds a diagram menu action that replaces or extends the selection in the editor's graphical
 * viewer with edit parts chosen by element category. The constructor binds one SelectCategory
 * value, and its pretty string becomes the menu text. run dispatches on that value, either to a
 * scan of the diagram's top-level edit parts or to a walk from selected components or connectors
 * to their ports or roles. runWithEvent records whether SHIFT was held before delegating, so the
 * run that follows knows whether to keep the current selection. Enablement is recomputed from the
 * current selection, and the two child-selecting categories need a selected element of the parent
 * category.
 */
package org.valrilor.ui.editor.diagram.action;

import java.util.LinkedList;
import java.util.List;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPart;

public class SelectAllByCategoryAction extends SelectionAction
{
    /**
     * Fixed at construction; it drives the menu label, the branch taken in run and the enablement
     * rule.
     */
    private final SelectCategory m_category;

    /**
     * Set from the triggering event's modifier keys just before each run; when true, the new edit
     * parts are added after the existing selection instead of replacing it. A run invoked without
     * an event sees whatever value the last event left here.
     */
    private boolean m_appendSelection;

    public SelectAllByCategoryAction (IWorkbenchPart part, SelectCategory category)
    {
        super (part);
        m_category = category;
        // The label is derived from the enum name, e.g. ALL_COMPONENTS is shown as "All
        // components".
        setText (m_category.toPrettyString ());
        setToolTipText ("(Press SHIFT key to append to current selection)");
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.action.Action#run()
     */
    @Override
    public void run ()
    {
        // The four diagram-wide categories map to a scan for that element category, while the two
        // "in selected" categories pass the parent category whose children are wanted.
        switch (m_category)
        {
        case ALL_COMPONENTS:
            selectByCategory (AcmeCategory.ACME_COMPONENT);
            break;
        case ALL_CONNECTORS:
            selectByCategory (AcmeCategory.ACME_CONNECTOR);
            break;
        case ALL_PORTS:
            selectByCategory (AcmeCategory.ACME_PORT);
            break;
        case ALL_ROLES:
            selectByCategory (AcmeCategory.ACME_ROLE);
            break;
        case ALL_PORTS_IN_SELECTED_COMPONENTS:
            selectChildren (AcmeCategory.ACME_COMPONENT);
            break;
        case ALL_ROLES_IN_SELECTED_CONNECTORS:
            selectChildren (AcmeCategory.ACME_CONNECTOR);
            break;
        case ALL_UNATTACHED_PORTS:
            selectUnattachedPorts ();
            break;
        }
    }

    @Override
    public void runWithEvent (Event event)
    {
        // This must happen before super.runWithEvent, which leads to run and to the selection code
        // that reads this flag. SHIFT is tested as a single bit of the state mask, so other held
        // modifiers do not change the result.
        m_appendSelection = (event.stateMask & SWT.SHIFT) != 0;
        super.runWithEvent (event);
    }

    private void selectUnattachedPorts ()
    {
        // TODO add code to select unattached ports (i.e. not attached to any connection)
    }

    /**
     * Collects the ports of each selected component or the roles of each selected connector,
     * matching only selected element edit parts whose model category equals parentCategory; all
     * other selected parts are ignored.
     */
    private void selectChildren (AcmeCategory parentCategory)
    {
        GraphicalViewer viewer = getWorkbenchPart ().getAdapter (GraphicalViewer.class);
        if (viewer != null)
        {
            List<?> selectedEditParts = viewer.getSelectedEditParts ();
            List<Object> newSelections = new LinkedList<Object> ();
            // With SHIFT the original selection, parents included, comes first in the list;
            // without it the parents are dropped and only their children end up selected.
            if (m_appendSelection)
            {
                newSelections.addAll(selectedEditParts);
            }

            for (Object selection : selectedEditParts)
            {
                if (selection instanceof ElementEditPart)
                {
                    ElementEditPart part = (ElementEditPart) selection;
                    if (part.getModel () instanceof IAcmeElementInstance)
                    {
                        IAcmeElementInstance instance = (IAcmeElementInstance) part.getModel ();
                        if (instance.getCategory () == parentCategory)
                        {
                            switch (parentCategory)
                            {
                            case ACME_COMPONENT:
                                for (IAcmePort child : ((IAcmeComponent) instance).getPorts ())
                                {
                                    // The viewer's registry maps model objects to their edit
                                    // parts; a child with no registered edit part yields null and
                                    // is skipped.
                                    EditPart editPart = (EditPart) viewer.getEditPartRegistry ().get (child);
                                    if (editPart != null)
                                    {
                                        newSelections.add (editPart);
                                    }
                                }
                                break;
                            case ACME_CONNECTOR:
                                for (IAcmeRole child : ((IAcmeConnector) instance).getRoles ())
                                {
                                    EditPart editPart = (EditPart) viewer.getEditPartRegistry ().get (child);
                                    if (editPart != null)
                                    {
                                        newSelections.add (editPart);
                                    }
                                }
                                break;
                            default:
                                break;
                            }
                        }
                    }
                }
            }

            // This is set even when the list is empty, which clears the viewer's selection; e.g.
            // without SHIFT, selecting components that have no ports leaves nothing selected.
            viewer.setSelection (new StructuredSelection (newSelections));
        }
    }

    /**
     * Only the direct children of the viewer's contents edit part are scanned, so a matching
     * element whose edit part sits deeper in the edit part tree is not picked up.
     */
    private void selectByCategory (AcmeCategory category)
    {
        GraphicalViewer viewer = getWorkbenchPart ().getAdapter (GraphicalViewer.class);
        if (viewer != null)
        {
            List<?> children = viewer.getContents ().getChildren ();
            List<Object> selections = new LinkedList<Object>();
            if (m_appendSelection)
            {
                selections.addAll(viewer.getSelectedEditParts ());
            }

            for (Object child : children)
            {
                if (child instanceof ElementEditPart)
                {
                    ElementEditPart part = (ElementEditPart) child;
                    if (part.getModel () instanceof IAcmeElementInstance)
                    {
                        IAcmeElementInstance element = (IAcmeElementInstance) part.getModel ();
                        if (element.getCategory () == category)
                        {
                            selections.add (part);
                        }
                    }
                }
            }

            // Unlike selectChildren, an empty result leaves the current selection untouched.
            if (!selections.isEmpty ())
            {
                viewer.setSelection (new StructuredSelection (selections));
            }
        }

    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#calculateEnabled()
     */
    @Override
    protected boolean calculateEnabled ()
    {
        // The diagram-wide categories and ALL_UNATTACHED_PORTS always report enabled; the two
        // child-selecting categories depend on the live selection. The trailing false is reached
        // only if m_category matches no case.
        switch (m_category)
        {
        case ALL_COMPONENTS:
            return true;
        case ALL_CONNECTORS:
            return true;
        case ALL_PORTS:
            return true;
        case ALL_ROLES:
            return true;
        case ALL_PORTS_IN_SELECTED_COMPONENTS:
            return selectionContainsCategory (AcmeCategory.ACME_COMPONENT);
        case ALL_ROLES_IN_SELECTED_CONNECTORS:
            return selectionContainsCategory (AcmeCategory.ACME_CONNECTOR);
        case ALL_UNATTACHED_PORTS:
            return true;
        }
        return false;
    }

    /**
     * Returns true at the first selected element edit part whose model has the given category. It
     * returns false when no viewer is available, when nothing is selected, or when no selected
     * part matches.
     */
    private boolean selectionContainsCategory (AcmeCategory category)
    {
        GraphicalViewer viewer = getWorkbenchPart ().getAdapter (GraphicalViewer.class);
        if (viewer != null)
        {
            List<?> selectedEditParts = viewer.getSelectedEditParts ();
            for (Object selection : selectedEditParts)
            {
                if (selection instanceof ElementEditPart)
                {
                    ElementEditPart ep = (ElementEditPart) selection;
                    if (ep.getModel () instanceof IAcmeElementInstance)
                    {
                        IAcmeElementInstance instance = (IAcmeElementInstance) ep.getModel ();
                        if (instance.getCategory () == category)
                        {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * The set of all possible categories that this action may be bound to.
     *
     */
    public enum SelectCategory
    {
        /**
         * Selects all the components on the diagram.
         */
        ALL_COMPONENTS,
        /**
         * Selects all the connectors on the diagram.
         */
        ALL_CONNECTORS,
        /**
         * Selects all the ports on the diagram.
         */
        ALL_PORTS,
        /**
         * Selects all the roles on the diagram.
         */
        ALL_ROLES,
        /**
         * For every component in the current selection, selects all the ports that component possesses.
         */
        ALL_PORTS_IN_SELECTED_COMPONENTS,
        /**
         * For every connector in the current selection, selects all the roles that connector possesses.
         */
        ALL_ROLES_IN_SELECTED_CONNECTORS,
        /**
         * Meant for ports that are not contained by an attachment; selecting them is not implemented yet.
         */
        ALL_UNATTACHED_PORTS;

        public String toPrettyString ()
        {
            // Index 0 is left as written, so the first letter of the constant stays upper case.
            StringBuffer name = new StringBuffer (this.toString ());
            // Every later character is replaced in place by exactly one character, so the length
            // never changes and i stays aligned. For example, ALL_ROLES becomes "All roles".
            for (int i = 1; i < name.length (); i++)
            {
                if (name.charAt (i) == '_')
                {
                    name.replace (i, i + 1, " ");
                }
                else
                {
                    name.replace (i, i + 1, Character.toLowerCase (name.charAt (i)) + "");
                }
            }
            return name.toString ();
        }
    }
}
