package org.valrilor.ui.widget;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * An editable combo box cell editor that applies its value as soon as an entry is picked from the
 * list, instead of waiting for Enter or focus loss. Text typed in that matches no entry reads as
 * index -1.
 */
public class AutoApplyEditableComboBoxCellEditor extends ComboBoxCellEditor {

    public AutoApplyEditableComboBoxCellEditor(Composite parent, String[] items) {
        super(parent, items);
    }

    @Override
    protected Control createControl(Composite parent) {
        CCombo combo = (CCombo) super.createControl(parent);
        combo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Marking the editor dirty first means listeners that check isDirty during the
                // apply see a change.
                markDirty();
                fireApplyEditorValue();
            }
        });
        return combo;
    }

    @Override
    protected Object doGetValue() {
        // The combo's own selection, not the one kept at the last apply, so typed text reads as -1.
        CCombo combo = (CCombo) getControl();
        // indexOf needs an exact match with an item, so text that differs in any character, case
        // included, gives -1.
        int index = combo.indexOf(combo.getText());
        return Integer.valueOf(index);
    }
}
