package org.valrilor.ui.editor.diagram.visinfo;

import org.eclipse.draw2d.geometry.Point;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class used to hold and store visual information about an ACME port element.
 */
public class PortVisualInformation extends VisualInformation {

	/**
	 * The order of this port
	 */
	int _order = -1;
	public static final String PARENT_RELATIVE_POSITION = "PARENT_RELATIVE_POSITION";
	public static final String PARENT_RELATIVE_POSITION_USER_SET = "PARENT_RELATIVE_POSITION_USER_SET";

	Point m_parent_relative_position = new Point(0,0);
	boolean m_locationManagedByParent = true;
	
	/**
	 * creates a new PortVisualInformation from a general visualInformation if
	 * provided.
	 * 
	 * @param vis - the visual information to be copied
	 */
	public PortVisualInformation(VisualInformation vis) {
		// A null argument leaves the defaults; only size and position are copied, so the order
		// stays -1.
		if(vis != null) {
			this.setHeight(vis.getHeight());
			this.setWidth(vis.getWidth());
			this.setX(vis.getX());
			this.setY(vis.getY());
		}
	}
	
	/**
	 * returns the order of this port in the parent element
	 * 
	 * @return
	 */
	public int getOrder() {
		return _order;
	}
	
	/**
	 * sets the order of this port in the parent element
	 * 
	 * @param value
	 */
	public void setOrder(int value) {
		this._order = value;
	}
	
	/**
	 * Exports this visual information as an XML element.
	 * 
	 * @param doc
	 * 
	 * @return Element of the visual information.
	 */
	public Element exportAsXMLElement(Document doc) {
		Element elem = super.exportAsXMLElement(doc);
		// -1 means no order; then neither the type nor the componentManaged attribute is written,
		// and the managed flag is not saved.
		if(_order != -1) {
			elem.setAttribute("order", Integer.toString(_order));
			elem.setAttribute("type","PORT");
			elem.setAttribute("componentManaged", Boolean.toString(m_locationManagedByParent));
		}
		return elem;
	}
	
	/**
	 * imports visual information from an XML element
	 * 
	 * @param element - the element that represents this
	 *             visual information
	 */
	public void importFromXML(Element element){
		super.importFromXML(element);
		String order = element.getAttribute("order");
		// A missing attribute reads as an empty string and leaves the order unchanged; non-numeric
		// text makes parseInt throw NumberFormatException.
		if(order != null && !order.isEmpty()) {
			this.setOrder(Integer.parseInt(order));
		}
		String managed = element.getAttribute("componentManaged");
		// A missing attribute also reads as an empty string and leaves the flag unchanged.
		if(managed != null && !managed.isEmpty()) {
			this.setLocationManagedByParent(Boolean.valueOf(managed));
		}
	}
	
	public Point getParentRelativePosition() {
		// Both getter and setter copy the point, so callers can never alter the stored position in
		// place.
		return new Point(m_parent_relative_position);
	}

	public void setParentRelativePosition(Point point) {
		// Only marks this object changed; callers such as VisInfoManager then call
		// notifyObservers.
		setChanged();
		this.m_parent_relative_position = new Point(point);
	}

	/**
	 * @return the location_managed_by_parent
	 */
	public boolean isLocationManagedByParent() {
		return m_locationManagedByParent;
	}

	/**
	 * @param locationManagedByParent the location_managed_by_parent to set
	 */
	public void setLocationManagedByParent(boolean locationManagedByParent) {
		this.m_locationManagedByParent = locationManagedByParent;
	}

	public void setLocation(Point location) {
		super.setLocation(location);
	}
	
}
