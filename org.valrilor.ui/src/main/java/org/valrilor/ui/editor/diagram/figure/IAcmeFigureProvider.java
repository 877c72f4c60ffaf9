package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;

/**
 * Makes the figures of the elements of a diagram (handed to ElementEditPartFactory by the
 * diagram editor).
 */
public interface IAcmeFigureProvider {

    /**
     * @param element the element to draw
     * @param editPart the edit part that shows it, whose attributes the figure draws with
     * @return a new figure for element
     */
    IAcmeElementFigure getFigure(IAcmeElement element, ElementEditPart editPart);
}
