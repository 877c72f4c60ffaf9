package org.valrilor.ui.widget;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A text cell editor that applies what was typed when its text loses focus, as it does on Enter.
 * Being a subclass, it listens for the focus loss itself (TextCellEditor leaves that to the viewer
 * only for its own class), so the value is applied also where no viewer editor listens, e.g. when
 * a dialog's OK button takes the focus.
 */
public class AutoApplyTextCellEditor extends TextCellEditor {

    /**
     * This class adds no behaviour of its own. The focus-loss apply depends only on this being a
     * subclass, so it must not be replaced by a plain TextCellEditor.
     */
    public AutoApplyTextCellEditor(Composite parent) {
        super(parent);
    }
}
