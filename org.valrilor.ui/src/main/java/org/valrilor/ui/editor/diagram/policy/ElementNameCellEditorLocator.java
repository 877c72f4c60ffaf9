package org.valrilor.ui.editor.diagram.policy;

import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.editor.diagram.figure.IAcmeElementFigure;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * A locator for positioning the cell editor used to rename an element in the diagram. Puts the
 * cell editor over the element's label, with platform specific offsets for GTK, Mac and,
 * by default, Windows.
 */
public class ElementNameCellEditorLocator implements CellEditorLocator {

    private static int WIN_X_OFFSET = -4;
    private static int WIN_W_OFFSET = 5;
    private static int GTK_X_OFFSET = 0;
    private static int GTK_W_OFFSET = 0;
    private static int MAC_X_OFFSET = -3;
    private static int MAC_W_OFFSET = 9;
    private static int MAC_Y_OFFSET = -3;
    private static int MAC_H_OFFSET = 6;

    private IAcmeElementFigure _figure;

    /**
     * -1 means the label has not been measured yet. refreshSize measures it once, and the edit
     * manager may grow it through setSize.
     */
    private Point _size = new Point (-1, -1);

    /**
     * Create a locator for the given figure.
     */
    public ElementNameCellEditorLocator (IAcmeElementFigure figure) {
        _figure = figure;
    }

    /**
     * Place the cell editor over the label, overlapping it.
     */
    @Override
    public void relocate (CellEditor celleditor) {
        Text text = (Text) celleditor.getControl ();

        if (text == null) {
            return;
        }

        refreshSize (text);

        Point pref = text.computeSize (SWT.DEFAULT, SWT.DEFAULT);
        // Keeps the editor at least as wide as the measured name or the grown size.
        if (pref.x < _size.x) {
            pref.x = _size.x;
        }

        // If the visualization places the label itself (label source 2) then use its label bounds
        org.eclipse.draw2d.geometry.Point pos;
        ElementVisualization vis = _figure.getVisualization ();
        if (vis != null && vis.getLabelSource () == 2) {
            pos = vis.getLabelBounds (_figure.getModel (), _figure.getShapeBounds ()).getCopy ().getTopLeft ();
        }
        // Otherwise, we are hosting from middle of element
        else {
            pos = _figure.getShapeBounds ().getCenter ();
            // Shifts up and left by a quarter of the editor size. For example, an 80x20 editor
            // moves by (-20, -5).
            pos = pos.translate (-pref.x / 4, -pref.y / 4);
        }
        // Converted to absolute coordinates so zoom and scrolling are applied before the Text
        // control is placed.
        _figure.translateToAbsolute (pos);

        // Slightly different offsets for GTK, Mac and Windows.

        // Windows offsets are used when neither GTK nor Mac applies
        int xOffset = 0, wOffset = 0, yOffset = 0, hOffset = 0;

        if (AcmeUIPlugin.GTK_PLATFORM) {
            xOffset = GTK_X_OFFSET;
            wOffset = GTK_W_OFFSET;
        } else if (AcmeUIPlugin.MAC_PLATFORM) {
            xOffset = MAC_X_OFFSET;
            yOffset = MAC_Y_OFFSET;
            wOffset = MAC_W_OFFSET;
            hOffset = MAC_H_OFFSET;
        } else {
            xOffset = WIN_X_OFFSET;
            wOffset = WIN_W_OFFSET;
        }

        // set the modified bounds
        text.setBounds (pos.x + xOffset, pos.y + yOffset, pref.x + wOffset, pref.y + hOffset);
    }

    /**
     * Measures the label value and sets the minimum cell editor size.
     */
    private void refreshSize (Text text) {
        // Measures only once. Later widths come from setSize.
        if (_size.x != -1) {
            return;
        }
        String origLabel = _figure.getModel().getName ();

        // With no name, the size stays -1 and the next relocate tries again.
        if (origLabel == null) {
            return;
        }

        GC gc = new GC (text);
        _size = gc.textExtent (origLabel);
        // The GC holds a native resource and must be disposed right after measuring.
        gc.dispose ();
    }

    public void setSize (Point size) {
        _size = size;
    }
}
