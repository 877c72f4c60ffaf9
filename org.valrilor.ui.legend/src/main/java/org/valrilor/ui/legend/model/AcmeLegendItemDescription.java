package org.valrilor.ui.legend.model;

import java.beans.PropertyChangeEvent;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.eclipse.draw2d.geometry.Point;

/**
 * The text of a legend item: a description of an element type (or of one element), shown to the
 * right of the item's icon. It starts as the type's (or element's) name.
 */
public class AcmeLegendItemDescription extends AbstractLegendModel
{
    private IAcmeElementType m_type;

    private IAcmeElementInstance m_element;

    private AcmeLegendItemIcon m_icon;

    private String m_description;

    /** The width the text wraps at; -1 while none is set (the text takes its natural width). */
    private int m_width = -1;

    private Point m_location;

    /**
     * A description of the given type, reading its name.
     */
    public AcmeLegendItemDescription(AcmeLegend legend, IAcmeElementType type)
    {
        // A null text, so the description starts as the type's name.
        this(legend, type, null);
    }

    /**
     * A description of the given type or element instance with the given text; a null text reads
     * the target's name.
     */
    public AcmeLegendItemDescription(AcmeLegend legend, IAcmeElement target, String description)
    {
        // The target must be a type or an element instance, and exactly one of m_type and
        // m_element gets set. Any other kind of target fails the cast below.
        if (target instanceof IAcmeElementType) {
            m_type = (IAcmeElementType) target;
        } else {
            m_element = (IAcmeElementInstance) target;
        }
        // A null description needs a non-null target, because the name is then read from it.
        m_description = description != null ? description : target.getName();
    }

    public IAcmeElementType getType()
    {
        return m_type;
    }

    public IAcmeElementInstance getElement()
    {
        return m_element;
    }

    public AcmeLegendItemIcon getItemIcon()
    {
        return m_icon;
    }

    /**
     * LegendEditPart reaches the icon through this link to choose the column, so it must be set
     * before the legend part lays out.
     */
    public void setItemIcon(AcmeLegendItemIcon icon)
    {
        m_icon = icon;
    }

    public String getDescription()
    {
        return m_description;
    }

    /**
     * Changes the text and announces it to the item's listeners (its edit part, the legend).
     */
    public void setDescription(String description)
    {
        String old = m_description;
        m_description = description;
        // Both setters fire this same property name. LegendItemDescriptionEditPart refreshes only
        // on this exact name, so renaming it here alone would stop the redraw.
        firePropertyChange(new PropertyChangeEvent(this, "Legend item dirty property", old, description));
    }

    public int getWidth()
    {
        return m_width;
    }

    /**
     * Sets the width the text wraps at and announces it, so that the item and its legend are laid
     * out again.
     */
    public void setWidthAnnounce(int width)
    {
        int old = m_width;
        m_width = width;
        firePropertyChange(new PropertyChangeEvent(this, "Legend item dirty property", old, width));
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
