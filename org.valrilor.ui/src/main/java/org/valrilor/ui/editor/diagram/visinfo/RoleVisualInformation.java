package org.valrilor.ui.editor.diagram.visinfo;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RoleVisualInformation extends VisualInformation {

	
	/**
	 * Any bendPoints that should appear
	 */
	PointList _bendPoints;
	
	/**
	 * creating a new RoleVisualInformation object
	 */
	public RoleVisualInformation(VisualInformation vis) {
		// A null argument leaves the defaults; only size and position are copied.
		if(vis != null) {
			this.setHeight(vis.getHeight());
			this.setWidth(vis.getWidth());
			this.setX(vis.getX());
			this.setY(vis.getY());
		}
	}
	
	/**
	 * retrieves the bendpoints of this role
	 * 
	 * @return the pointlist of the bendpoints.
	 */
	public PointList getBendPoints() {
		// Null means no bend points; otherwise a copy is returned, so changes to it are not
		// stored.
		if(_bendPoints == null) return null;
		return _bendPoints.getCopy();
	}
	
	/**
	 * sets the bendpoints of this role.
	 * 
	 * @param bendPoints - the list of bend points to set.
	 */
	public void setBendPoints(PointList bendPoints) {
		setChanged();
		
		//if the given points are empty or null, set the points to null
		if(bendPoints == null || bendPoints.size() == 0) {
			// An empty list is kept as null, so getBendPoints returns null and export writes no
			// bendpoints element.
			_bendPoints = null;
			return;
		}
		
		_bendPoints = bendPoints.getCopy();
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
		
		// The ROLE type attribute is written only when bend points exist.
		if(_bendPoints != null) {
			elem.setAttribute("type","ROLE");
			Element bendpointElem = doc.createElement("bendpoints");
			for(int i = 0; i < _bendPoints.size(); i++) {
				Point bp = _bendPoints.getPoint(i);
				Element pointElem = doc.createElement("point");
				pointElem.setAttribute("x",Integer.toString(bp.x));
				pointElem.setAttribute("y",Integer.toString(bp.y));
				bendpointElem.appendChild(pointElem);
			}
			elem.appendChild(bendpointElem);
			return elem;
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
		NodeList bps = element.getElementsByTagName("bendpoints");
		// Only the first bendpoints element is read. A missing x or y stays 0, and an empty
		// bendpoints element gives an empty list rather than null.
		if(bps.getLength() > 0) {
			_bendPoints = new PointList();
			Element bpE = (Element)bps.item(0);
			NodeList points = bpE.getElementsByTagName("point");
			for(int i = 0; i < points.getLength(); i++) {
				Element point = (Element)points.item(i);
				String x = point.getAttribute("x");
				String y = point.getAttribute("y");
				Point p = new Point();
				if(!x.isEmpty()) {
					p.x = Integer.parseInt(x);
				}
				if(!y.isEmpty()) {
					p.y = Integer.parseInt(y);
				}
				_bendPoints.addPoint(p);
			}
		}
	}
}
