package org.valrilor.ui.editor.diagram.part;

import org.valrilor.ui.editor.diagram.figure.IAcmeElementFigure;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Chopbox anchor that, for element figures, clips connections at the drawn shape instead of the
 * full figure bounds.
 */
public class ElementChopboxAnchor extends ChopboxAnchor  implements
        ConnectionAnchor {
    
    public ElementChopboxAnchor(IFigure figure) {
        super(figure);
    }
    
    /**
     * get the bounds relative to the owner figure. If the owner is an
     * element figure, return bounding info according to the figure shape,
     * otherwise return bounding info from the owner figure.
     * 
     * @see org.eclipse.draw2d.ChopboxAnchor#getBox()
     */
    @Override
    protected Rectangle getBox() {
        if (getOwner() instanceof IAcmeElementFigure) {
            IAcmeElementFigure f = (IAcmeElementFigure)getOwner();
            return f.getShapeBounds();
        }
        return super.getBox();
    }
    

}
