package org.valrilor.ui.editor.family;

import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.ui.util.EventUpdateAdapter;
import org.eclipse.ui.forms.editor.FormPage;

/**
 * A page of the {@link FamilyEditor}: shows part of the family the editor edits.
 */
public abstract class FamilyEditorPage extends FormPage {

    private IAcmeFamily m_family;

    /**
     * A page whose family is given later through {@link #setFamily(IAcmeFamily)}, and whose editor
     * through {@link #initialize(org.eclipse.ui.forms.editor.FormEditor)}.
     */
    public FamilyEditorPage() {
        // Pages made this way all take the class name as id and have an empty title.
        super(FamilyEditorPage.class.getName(), "");
    }

    public FamilyEditorPage(FamilyEditor editor, String id, String title) {
        super(editor, id, title);
        // Read once here, so the editor's family must be set first. init sets it before addPages
        // runs.
        m_family = editor.getFamily();
    }

    public IAcmeFamily getFamily() {
        return m_family;
    }

    public void setFamily(IAcmeFamily family) {
        m_family = family;
    }

    public FamilyEditor getFamilyEditor() {
        // Throws ClassCastException if the page sits in another kind of editor.
        return (FamilyEditor) getEditor();
    }

    /**
     * Adds the model event types on which the page refreshes to the adapter.
     */
    protected abstract void addEventListenTypes(EventUpdateAdapter eventUpdater);

    /**
     * Binds the page's keys; the editor calls it once its pages are added.
     */
    public abstract void registerKeyBindings();
}
