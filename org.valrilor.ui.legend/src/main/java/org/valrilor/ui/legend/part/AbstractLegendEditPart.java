package org.valrilor.ui.legend.part;

import java.beans.PropertyChangeListener;
import java.util.Observer;

import org.valrilor.ui.util.IUpdate;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The edit part of a legend item (icon or description): it follows its item's changes and hears
 * the moves of its own figure while it is active. Its accessible part, if a subclass creates one,
 * is created once and kept, so that the viewer registers and unregisters the same one.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractLegendEditPart extends AbstractGraphicalEditPart
    implements PropertyChangeListener, FigureListener, IUpdate, Observer
{
    private AccessibleEditPart m_accessible;

    @Override
    protected AccessibleEditPart getAccessibleEditPart()
    {
        // The part is created on first use and cached. While createAccessible returns null, it is
        // asked again on every call.
        if (m_accessible == null) {
            m_accessible = createAccessible();
        }
        return m_accessible;
    }

    /**
     * @return the accessible part describing this part, or null for none
     */
    protected AccessibleEditPart createAccessible()
    {
        return null;
    }

    @Override
    public void activate()
    {
        super.activate();
        // The figure listener is added after activation and removed before deactivation, so figure
        // moves are heard only while active.
        getFigure().addFigureListener(this);
    }

    @Override
    public void deactivate()
    {
        getFigure().removeFigureListener(this);
        super.deactivate();
    }
}
