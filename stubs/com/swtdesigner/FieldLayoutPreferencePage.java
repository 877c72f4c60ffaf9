/*
 * Stand-in for the outside library class com.swtdesigner.FieldLayoutPreferencePage, which no
 * package registry serves: a small working replacement with only the members ValriLor calls. A
 * preference page that lays out its field editors itself (createPageContents) and loads, stores
 * and resets them against the page's preference store.
 */
package com.swtdesigner;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public abstract class FieldLayoutPreferencePage extends PreferencePage {

    private final List<FieldEditor> fields = new ArrayList<FieldEditor>();

    protected abstract Control createPageContents(Composite parent);

    protected void addField(FieldEditor editor) {
        fields.add(editor);
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = createPageContents(parent);
        for (FieldEditor editor : fields) {
            editor.setPage(this);
            editor.setPreferenceStore(getPreferenceStore());
            editor.load();
        }
        return contents;
    }

    @Override
    protected void performDefaults() {
        for (FieldEditor editor : fields) {
            editor.loadDefault();
        }
        super.performDefaults();
    }

    @Override
    public boolean performOk() {
        for (FieldEditor editor : fields) {
            editor.store();
        }
        return true;
    }
}
