package org.valrilor.ui.legend.part;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A simple cell editor for legend item labels used by direct
 * edit manager(s).
 * @see LegendLabelEditManager
 *
 */
public class LegendLabelCellEditor extends TextCellEditor
{
    /**
     * Creates an instance of LegendLabelCellEditor.
     * @param parent the composite.
     */
    public LegendLabelCellEditor( Composite parent)
    {
        // MULTI and WRAP allow multi-line descriptions; carriage returns they produce are stripped
        // by the change command.
        super(parent , SWT.MULTI | SWT.WRAP);
    }
}
