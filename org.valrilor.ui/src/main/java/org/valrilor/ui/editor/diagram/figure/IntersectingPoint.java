package org.valrilor.ui.editor.diagram.figure;

import org.eclipse.draw2d.geometry.Point;

/**
 * The point where two lines cross (DiagramHelper.getIntersectingPoint).
 */
public class IntersectingPoint extends Point {

    /**
     * Point is Serializable; the version stays fixed, since this class adds no fields.
     */
    private static final long serialVersionUID = 1L;

    public IntersectingPoint(int x, int y) {
        super(x, y);
    }
}
