/*
 * Shows the family's element types as five sections, one TypeList per category, in a form of at
 * most two columns. The constructor builds an EventUpdateAdapter that listens for the add and
 * remove events of those five kinds and then pushes the page's current family into every list
 * again. createFormContent makes and fills the lists, and only then registers the adapter on the
 * family; dispose unregisters it. The page passes itself to each list and forwards any selection
 * dispatched to it on to the family editor.
 */
package org.valrilor.ui.editor.family.part;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.editor.family.FamilyEditor;
import org.valrilor.ui.editor.family.FamilyEditorPage;
import org.valrilor.ui.editor.family.ISelectionDispatcher;
import org.valrilor.ui.util.EventUpdateAdapter;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ColumnLayout;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

/**
 * The family editor's page of element types: one {@link TypeList} per category (component,
 * connector, port, role and generic element types), refreshed when the family's types change.
 */
public class ElementTypesPage extends FamilyEditorPage implements ISelectionDispatcher {

    /**
     * The order of this array fixes the order of the sections on the page.
     */
    private static final AcmeCategory[] CATEGORIES = { AcmeCategory.ACME_COMPONENT_TYPE,
            AcmeCategory.ACME_CONNECTOR_TYPE, AcmeCategory.ACME_PORT_TYPE, AcmeCategory.ACME_ROLE_TYPE,
            AcmeCategory.ACME_ELEMENT_TYPE };

    /**
     * Filled only by createFormContent, so a setFamily call before the form exists only sets the
     * field.
     */
    private final List<TypeList> m_typeLists = new ArrayList<TypeList>();

    private final EventUpdateAdapter m_typeUpdateListener;

    public ElementTypesPage(FamilyEditor editor, String id, String title) {
        super(editor, id, title);
        // The event itself is ignored: any listened event refreshes all five lists, not only the
        // list of the changed category.
        m_typeUpdateListener = new EventUpdateAdapter(event -> setFamily(getFamily()));
        // The listened types are set here, before createFormContent registers the adapter on the
        // family.
        addEventListenTypes(m_typeUpdateListener);
    }

    @Override
    protected void createFormContent(IManagedForm managedForm) {
        FormToolkit toolkit = managedForm.getToolkit();
        ColumnLayout layout = new ColumnLayout();
        // Five sections in at most two columns.
        layout.maxNumColumns = 2;
        managedForm.getForm().getBody().setLayout(layout);
        for (AcmeCategory category : CATEGORIES) {
            Section section = toolkit.createSection(managedForm.getForm().getBody(), Section.EXPANDED | Section.TITLE_BAR);
            section.setText(category.toString() + "s");
            TypeList list = new TypeList(section, SWT.NONE, category, this, getFamilyEditor());
            section.setClient(list);
            m_typeLists.add(list);
        }
        // Fills the new lists with the family the constructor took from the editor.
        setFamily(getFamily());
        // Requires a non-null family; dispose removes this listener again.
        getFamily().addEventListener(m_typeUpdateListener);
    }

    @Override
    public void setFamily(IAcmeFamily family) {
        super.setFamily(family);
        for (TypeList list : m_typeLists) {
            // Lists disposed with the form may still be held here; they are skipped so that a late
            // event touches no disposed widget.
            if (!list.isDisposed()) {
                list.setFamily(family);
            }
        }
    }

    public void dispatchNewSelection(IStructuredSelection selection) {
        getFamilyEditor().dispatchNewSelection(selection);
    }

    @Override
    protected void addEventListenTypes(EventUpdateAdapter eventUpdater) {
        // One add and one remove event for each of the five categories in CATEGORIES.
        eventUpdater.addListenedType(AcmeModelEventType.ADD_COMPONENT_TYPE);
        eventUpdater.addListenedType(AcmeModelEventType.REMOVE_COMPONENT_TYPE);
        eventUpdater.addListenedType(AcmeModelEventType.ADD_CONNECTOR_TYPE);
        eventUpdater.addListenedType(AcmeModelEventType.REMOVE_CONNECTOR_TYPE);
        eventUpdater.addListenedType(AcmeModelEventType.ADD_PORT_TYPE);
        eventUpdater.addListenedType(AcmeModelEventType.REMOVE_PORT_TYPE);
        eventUpdater.addListenedType(AcmeModelEventType.ADD_ROLE_TYPE);
        eventUpdater.addListenedType(AcmeModelEventType.REMOVE_ROLE_TYPE);
        eventUpdater.addListenedType(AcmeModelEventType.ADD_ELEMENT_TYPE);
        eventUpdater.addListenedType(AcmeModelEventType.REMOVE_ELEMENT_TYPE);
    }

    /**
     * This page binds no keys.
     */
    @Override
    public void registerKeyBindings() {
    }

    @Override
    public void dispose() {
        // Skipped when no family is set; the adapter is removed before the form's widgets go.
        if (getFamily() != null) {
            getFamily().removeEventListener(m_typeUpdateListener);
        }
        super.dispose();
    }
}
