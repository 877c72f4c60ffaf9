package org.valrilor.ui.editor.diagram.annotation.model;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Shows a point (such as the start or end of a line) as X and Y in the Properties view; edits
 * change a copy of the point, which {@link #getValue()} returns.
 */
public class LocationPropertySource implements IPropertySource
{
    /**
     * Property ids; getPropertyValue, isPropertySet and setPropertyValue recognize only these two.
     */
    private static final String ID_XPOS = "xPos"; //$NON-NLS-1$

    private static final String ID_YPOS = "yPos"; //$NON-NLS-1$

    /**
     * Shared by every instance and returned as is by getPropertyDescriptors.
     */
    private static final IPropertyDescriptor[] DESCRIPTORS = {
            new TextPropertyDescriptor(ID_XPOS, "X"), new TextPropertyDescriptor(ID_YPOS, "Y") }; //$NON-NLS-1$ //$NON-NLS-2$

    private final Point point;

    public LocationPropertySource(Point point)
    {
        // Copied so that edits in the Properties view never change the caller's point.
        this.point = point.getCopy();
    }

    public Point getValue()
    {
        // A fresh copy on each call, so callers cannot change the point being edited.
        return point.getCopy();
    }

    @Override
    public Object getEditableValue()
    {
        return this;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        return DESCRIPTORS;
    }

    @Override
    public Object getPropertyValue(Object id)
    {
        if (ID_XPOS.equals(id)) {
            return Integer.toString(point.x);
        }
        if (ID_YPOS.equals(id)) {
            return Integer.toString(point.y);
        }
        // Any other id has no value.
        return null;
    }

    @Override
    public boolean isPropertySet(Object id)
    {
        // Both ids always count as set; any other id does not.
        return ID_XPOS.equals(id) || ID_YPOS.equals(id);
    }

    @Override
    public void resetPropertyValue(Object id)
    {
    }

    /**
     * Sets X or Y from a string holding a decimal integer.
     */
    @Override
    public void setPropertyValue(Object id, Object value)
    {
        try {
            if (ID_XPOS.equals(id)) {
                // The value must be a String. The catch below handles only NumberFormatException.
                point.x = Integer.parseInt((String) value);
            } else if (ID_YPOS.equals(id)) {
                point.y = Integer.parseInt((String) value);
            }
        } catch (NumberFormatException e) {
            // not a decimal integer: keep the current value
        }
    }

    @Override
    public String toString()
    {
        return "(" + point.x + ", " + point.y + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
