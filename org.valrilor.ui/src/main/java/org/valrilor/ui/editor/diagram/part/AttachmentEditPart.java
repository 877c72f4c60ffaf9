package org.valrilor.ui.editor.diagram.part;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.swt.SWT;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * An attachment: a dotted line from the port (its source) to the end of the attached role (its
 * target); it shows how a role end left beside its port is joined to it.
 */
public class AttachmentEditPart extends AbstractConnectionEditPart {

    @Override
    protected void createEditPolicies() {
        // An attachment is changed by dragging the role end, not through this line.
    }

    @Override
    protected IFigure createFigure() {
        // No decoration at either end, so the line shows no direction; its two ends come from the
        // anchors of the port's and the role end's parts.
        PolylineConnection connection = new PolylineConnection();
        connection.setLineStyle(SWT.LINE_DOT);
        connection.setForegroundColor(ColorConstants.gray);
        return connection;
    }
}
