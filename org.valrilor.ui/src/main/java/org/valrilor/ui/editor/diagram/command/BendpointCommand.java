package org.valrilor.ui.editor.diagram.command;

import org.valrilor.acme.element.IAcmeRole;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;

/**
 * A change to one bend point of a role: the role, the index of the bend point and its new
 * location. Subclasses change the role's bend points in execute and restore them in undo.
 */
public abstract class BendpointCommand extends Command
{
    private IAcmeRole m_role;

    /**
     * The setters do no checks. The index range is up to subclasses, and the location Point is
     * stored by reference, not copied.
     */
    private int m_index;

    private Point m_location;

    public IAcmeRole getRole()
    {
        return m_role;
    }

    public void setRole(IAcmeRole role)
    {
        m_role = role;
    }

    public int getIndex()
    {
        return m_index;
    }

    public void setIndex(int index)
    {
        m_index = index;
    }

    public Point getLocation()
    {
        return m_location;
    }

    public void setLocation(Point location)
    {
        m_location = location;
    }
}
