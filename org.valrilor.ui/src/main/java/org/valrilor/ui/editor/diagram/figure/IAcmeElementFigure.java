package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The figure of an Acme element in the diagram.
 */
public interface IAcmeElementFigure extends IFigure {

    /**
     * @return the unrotated bounds of the drawn shape (the figure's bounds also hold a rotated
     *         shape, its decorations and its label)
     */
    Rectangle getShapeBounds();

    /**
     * @return the style the element is drawn with
     */
    ElementVisualization getVisualization();

    /**
     * @return the element drawn
     */
    IAcmeElement getModel();
}
