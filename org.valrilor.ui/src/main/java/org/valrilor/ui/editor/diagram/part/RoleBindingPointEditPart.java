/*
 * A binding point edit part for roles whose only target connection is its point's outer element.
 * It accepts only RoleBindingPointConnectionEditPart connections, anchored on its own figure.
 */
package org.valrilor.ui.editor.diagram.part;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.gef.ConnectionEditPart;

public class RoleBindingPointEditPart extends BindingPointEditPart
{
    protected List getModelTargetConnections()
    {
        List targets = new ArrayList();
        BindingPointModel bpm = (BindingPointModel) this.getModel(); 
        // The outer element itself serves as the connection model, so GEF creates or reuses a
        // connection part for that object.
        targets.add(bpm.getOuter());
        return targets;
    }
    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.gef.NodeEditPart#getTargetConnectionAnchor(org.eclipse.gef.ConnectionEditPart)
     */
    @Override
    public ConnectionAnchor getTargetConnectionAnchor(final ConnectionEditPart connection)
    {
        if (connection instanceof RoleBindingPointConnectionEditPart)
        {
            return new ChopboxAnchor(this.getFigure());
        }
        // Any other kind of connection gets no anchor here.
        return null;
    }
}
