/*
 * Converts a system's legend user data to and from an XML element. Writing puts the flags,
 * z-order, optional bounds and one item element per entry on the element. Reading builds a fresh
 * AcmeLegend from the same attributes. The key, resource type and version are what this class
 * reports through IAcmePersistentXMLData.
 */
package org.valrilor.ui.legend.data;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.resource.datapersistence.IAcmePersistentXMLData;
import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.valrilor.ui.legend.model.ILegendModel;
import org.valrilor.ui.legend.part.LegendElementFactory;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Saves a system's legend (its "acme-legend" user data) with the design: whether the user sized it,
 * its position preference, its z-order, its bounds and its items in their order, each as the name
 * of its element (or "") and of its type with its description and the width it wraps at. A legend
 * read back holds its items as entries (AcmeLegend.addElementItem) until LegendElementFactory gives
 * it its system and syncs it.
 */
public class LegendXMLPersistor implements IAcmePersistentXMLData
{
    public String getUserDataKey()
    {
        return LegendElementFactory.LEGEND_KEY;
    }

    public String getResourceType()
    {
        return "mtd";
    }

    public int getPersistorVersion()
    {
        return 1;
    }

    public IAcmeElementExtension updateUserDataFromXML(IAcmeElementExtension userData, Element xmlElement, int version)
    {
        AcmeLegend legend = new AcmeLegend();
        // In DOM a missing attribute reads as an empty string. A missing userResized then parses
        // as false, a missing position becomes an empty preference, and a missing zOrder or width
        // makes parseInt throw NumberFormatException.
        legend.setUserResized(Boolean.parseBoolean(xmlElement.getAttribute("userResized")));
        legend.setLocationPref(xmlElement.getAttribute("position"));
        legend.setZOrder(Integer.parseInt(xmlElement.getAttribute("zOrder")));
        // Only the first bounds element is used; without one, location and size stay as the new
        // legend has them.
        NodeList bounds = xmlElement.getElementsByTagName("bounds");
        if (bounds.getLength() > 0) {
            Element box = (Element) bounds.item(0);
            legend.setLocation(new Point(Integer.parseInt(box.getAttribute("x")), Integer.parseInt(box.getAttribute("y"))));
            legend.setSize(new Dimension(Integer.parseInt(box.getAttribute("width")),
                    Integer.parseInt(box.getAttribute("height"))));
        }
        // getElementsByTagName matches item elements at any depth in document order, so items come
        // back in the order they were written.
        NodeList items = xmlElement.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            // Items are kept as pending entries by name. An empty name stands for an item that had
            // no element.
            legend.addElementItem(item.getAttribute("name"), item.getAttribute("type"), item.getAttribute("description"),
                    Integer.parseInt(item.getAttribute("width")));
        }
        return legend;
    }

    public void updateXMLFromUserData(IAcmeElementExtension userData, Element xmlElement)
    {
        AcmeLegend legend = (AcmeLegend) userData;
        xmlElement.setAttribute("userResized", Boolean.toString(legend.userResized()));
        // A null preference writes no position attribute, which reads back as an empty string.
        if (legend.getLocationPref() != null) {
            xmlElement.setAttribute("position", legend.getLocationPref());
        }
        xmlElement.setAttribute("zOrder", Integer.toString(legend.getZOrder()));
        // Bounds are written only when both location and size exist, to match the optional read
        // above.
        if (legend.getLocation() != null && legend.getSize() != null) {
            Element bounds = xmlElement.getOwnerDocument().createElement("bounds");
            bounds.setAttribute("x", Integer.toString(legend.getLocation().x));
            bounds.setAttribute("y", Integer.toString(legend.getLocation().y));
            bounds.setAttribute("width", Integer.toString(legend.getSize().width));
            bounds.setAttribute("height", Integer.toString(legend.getSize().height));
            xmlElement.appendChild(bounds);
        }
        for (ILegendModel item : legend.getItems()) {
            if (item instanceof AcmeLegendItemDescription) {
                AcmeLegendItemDescription description = (AcmeLegendItemDescription) item;
                // Shown items are written from their descriptions only, because each description
                // holds the type, text and width of its item. A missing element or type is written
                // as an empty name.
                addItem(xmlElement, description.getElement() == null ? "" : description.getElement().getName(),
                        description.getType() == null ? "" : description.getType().getName(),
                        description.getDescription(), description.getWidth());
            }
        }
        // The entries of a legend read back but not yet shown
        for (AcmeLegend.ElementItemData entry : legend.getElementItems()) {
            // These are written after the shown items, so on reading they come after them.
            addItem(xmlElement, entry.m_name, entry.m_type, entry.m_desc, entry.m_width);
        }
    }

    private static void addItem(Element xmlElement, String name, String type, String description, int width)
    {
        Element item = xmlElement.getOwnerDocument().createElement("item");
        item.setAttribute("name", name);
        item.setAttribute("type", type);
        item.setAttribute("description", description);
        item.setAttribute("width", Integer.toString(width));
        xmlElement.appendChild(item);
    }
}
