/*
 * Models the icon half of a legend item, for either an element type or a single element instance,
 * paired with its description half through setItemDescription. Its column comes from the kind of
 * its type or element. ReorderLegendItemCommand uses that column to keep moves within one column.
 */
package org.valrilor.ui.legend.model;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * The picture of a legend item: the look of an element type (or of one element), drawn to the
 * left of the item's description.
 */
public class AcmeLegendItemIcon extends AbstractLegendModel
{
    private IAcmeElementType m_type;

    private IAcmeElementInstance m_element;

    /**
     * This is the paired description, null until set. ReorderLegendItemCommand reads it so that
     * the icon and its description move together.
     */
    private AcmeLegendItemDescription m_description;

    /**
     * Size and location are plain fields, and setting them fires no change event.
     */
    private Dimension m_size;

    private Point m_location;

    public AcmeLegendItemIcon(AcmeLegend legend, IAcmeElementType type)
    {
        m_type = type;
    }

    public AcmeLegendItemIcon(AcmeLegend legend, IAcmeElementInstance element)
    {
        m_element = element;
    }

    public IAcmeElementType getType()
    {
        return m_type;
    }

    public IAcmeElementInstance getElement()
    {
        return m_element;
    }

    public AcmeLegendItemDescription getItemDescription()
    {
        return m_description;
    }

    public void setItemDescription(AcmeLegendItemDescription description)
    {
        m_description = description;
    }

    /**
     * @return the legend column the item sits in, by the kind of its type or element
     */
    public int getColumn()
    {
        // The type and element are checked for component, then connector, then port. Anything
        // else, including an icon with neither set, falls to the role column. For example, an icon
        // for a port type returns PORT_COLUMN.
        if (m_type instanceof IAcmeComponentType || m_element instanceof IAcmeComponent) {
            return AcmeLegend.COMPONENT_COLUMN;
        }
        if (m_type instanceof IAcmeConnectorType || m_element instanceof IAcmeConnector) {
            return AcmeLegend.CONNECTOR_COLUMN;
        }
        if (m_type instanceof IAcmePortType || m_element instanceof IAcmePort) {
            return AcmeLegend.PORT_COLUMN;
        }
        return AcmeLegend.ROLE_COLUMN;
    }

    public Dimension getSize()
    {
        return m_size;
    }

    public void setSize(Dimension size)
    {
        m_size = size;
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
