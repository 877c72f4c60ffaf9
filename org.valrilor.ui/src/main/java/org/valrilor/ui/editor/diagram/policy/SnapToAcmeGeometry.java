/*
 * Narrows the snap targets that the GEF geometry snapping offers to component and connector parts,
 * and measures each one by the shape its ACME figure draws, expressed in the container's
 * client-area coordinates. Parts with other figures keep the default bounds.
 */
package org.valrilor.ui.editor.diagram.policy;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.ui.editor.diagram.figure.IAcmeElementFigure;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.SnapToGeometry;

/**
 * Snaps moved and resized elements to the edges and centres of the components and connectors of
 * the system, as they are drawn (not to the ports and roles on them).
 */
public class SnapToAcmeGeometry extends SnapToGeometry
{
    public SnapToAcmeGeometry(SystemEditPart container)
    {
        super(container);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    protected List generateSnapPartsList(List exclusions)
    {
        List parts = new ArrayList();
        // Filters the superclass's list, so its exclusions, such as the parts being dragged, still
        // hold; ports and roles are dropped.
        for (Object part : super.generateSnapPartsList(exclusions)) {
            Object model = ((GraphicalEditPart) part).getModel();
            if (model instanceof IAcmeComponent || model instanceof IAcmeConnector) {
                parts.add(part);
            }
        }
        return parts;
    }

    @Override
    protected Rectangle getFigureBounds(GraphicalEditPart part)
    {
        if (part.getFigure() instanceof IAcmeElementFigure) {
            Rectangle bounds = ((IAcmeElementFigure) part.getFigure()).getShapeBounds().getCopy();
            part.getFigure().translateToAbsolute(bounds);
            container.getContentPane().translateToRelative(bounds);
            // The shape's copy goes to absolute, then into the content pane, then is shifted by
            // the client area's origin. For example, with the client area at (5,5), a shape at
            // (105,45) becomes (100,40).
            return bounds.translate(container.getContentPane().getClientArea().getLocation().negate());
        }
        return super.getFigureBounds(part);
    }
}
