/*
 * Applies new bounds to a legend box and fires a change event so listeners redraw it. Undo
 * reapplies the saved location, size and user-resized flag. setLegend and setLocation must be
 * called before execute.
 */
package org.valrilor.ui.legend.command;

import java.beans.PropertyChangeEvent;

import org.valrilor.ui.legend.model.AcmeLegend;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.commands.Command;

/**
 * Moves or resizes a legend box to the given bounds; a new size counts as the user's, which the
 * legend then keeps over its own measure.
 */
public class SetLegendConstraintCommand extends Command
{
    private AcmeLegend m_legend;

    private Rectangle m_bounds;

    private Point m_oldLocation;

    private Dimension m_oldSize;

    private boolean m_oldResized;

    public SetLegendConstraintCommand()
    {
        super("Move legend");
    }

    public void setLegend(AcmeLegend legend)
    {
        m_legend = legend;
    }

    public void setLocation(Rectangle bounds)
    {
        m_bounds = bounds;
    }

    @Override
    public void execute()
    {
        m_oldLocation = m_legend.getLocation();
        m_oldSize = m_legend.getSize();
        m_oldResized = m_legend.userResized();
        // A size counts as changed when none was set or when it differs. For example, moving a
        // 200x80 legend without resizing keeps 200x80 and leaves the flag as it was, while 200x80
        // to 240x80 sets the flag, and once set it stays set.
        boolean resized = m_oldSize == null || !m_oldSize.equals(m_bounds.getSize());
        apply(m_bounds.getLocation(), resized ? m_bounds.getSize() : m_oldSize, m_oldResized || resized);
    }

    @Override
    public void undo()
    {
        apply(m_oldLocation, m_oldSize, m_oldResized);
    }

    private void apply(Point location, Dimension size, boolean userResized)
    {
        m_legend.setLocation(location);
        m_legend.setSize(size);
        m_legend.setUserResized(userResized);
        m_legend.firePropertyChange(new PropertyChangeEvent(m_legend, "Legend dirty property", null, location));
    }
}
