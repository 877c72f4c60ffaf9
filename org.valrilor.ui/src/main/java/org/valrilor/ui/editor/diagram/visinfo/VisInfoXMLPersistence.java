/*
 * Reads and writes the layout of one diagram element as attributes and child elements of an XML
 * element, and hands the nested visualization to a VisualizationXMLPersistence.
 * updateUserDataFromXML builds the extension object when none is given, choosing a port, role or
 * plain kind from the category attribute. It then applies one block for each instanceof check the
 * object passes, so a single object can receive several blocks. updateXMLFromUserData runs the
 * same checks in the same order and writes the attributes back, including the category the reader
 * needs to pick the kind again on load.
 */
package org.valrilor.ui.editor.diagram.visinfo;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.core.resource.datapersistence.IAcmePersistentXMLData;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationXMLPersistence;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VisInfoXMLPersistence implements IAcmePersistentXMLData {
	/**
	 * Attribute whose value, PORT or ROLE, decides which kind of extension the reader creates; the
	 * writer sets it for those two kinds only.
	 */
	private static final String CATEGORY = "category";

	private static final String PORT = "port";
	
	private static final String ROLE = "role";

	public static final String VERSION_NUMBER = "3.0";
	
    VisualizationXMLPersistence m_visualization_persistence = new VisualizationXMLPersistence();
    
	/**
	 * When file is first loaded userData is null so create 
	 * new VisualInformation and then extend it with information stored in 
	 * MTD xml file. This hydrates the VisualInformation from disk. It also
	 * checks what kind of visual information this is, 
	 * for port or role, and then fills that in.
	 * 
	 * Returns an IAcmeElementExtension of type VisualInformation, 
	 * PortVisualInformation, or RoleVisualInformation for the element.
	 */
	public IAcmeElementExtension updateUserDataFromXML(IAcmeElementExtension userData, Element xmlElement, int version) {
		if(userData == null) {			
			//default is just to create a VisualInfo
			//needs to be replaced with port or role info if necessary
			String category = xmlElement.getAttribute(CATEGORY);
			
    		// DOM getAttribute returns an empty string rather than null for a missing attribute,
    		// so with no category neither match below fires and the plain VisualInformation
    		// fallback is used.
    		if (category != null) {  			
    			if (PORT.equals(category)) {    		
    				userData = VisInfoManager.getVisInfoForCategory(AcmeCategory.ACME_PORT);
    			} 
    			
    			if (ROLE.equals(category)) {
    				userData = VisInfoManager.getVisInfoForCategory(AcmeCategory.ACME_ROLE);
    			}
    			
    		}
    		
    		// Also reached if the manager call returns null for a category.
    		if (userData == null) {
    			userData = new VisualInformation();
    		}
		} 
		
		if(userData instanceof VisualInformation) {
			VisualInformation visInfo = (VisualInformation) userData;
			
			// get coords and dimensions as strings
			String width = xmlElement.getAttribute("width");
			String height = xmlElement.getAttribute("height");
			String x = xmlElement.getAttribute("x");
			String y = xmlElement.getAttribute("y");
			String zOrder = xmlElement.getAttribute("zOrder");
			String rotation = xmlElement.getAttribute("rotation");

			// if they are not null or the empty string then set them
			if(width != null && !width.equals("")) {   
				visInfo.setWidth(Integer.parseInt(width));
			}
			if(height != null && !height.equals("")) {   
				visInfo.setHeight(Integer.parseInt(height));
			}
			if(x != null && !x.equals("")) {   
				visInfo.setX(Integer.parseInt(x));  
			}
			if(y != null && !y.equals("")) {   
				visInfo.setY(Integer.parseInt(y));
			}
			if(zOrder != null && !zOrder.equals("")) {
			    visInfo.setZOrder(Integer.parseInt(zOrder));
			}
			if (rotation != null && !rotation.equals("")) {
			    visInfo.setRotation(Double.parseDouble(rotation));
			}
			// getElementsByTagName matches descendants at any depth, and only the first match in
			// document order is read.
			NodeList visNodes = xmlElement.getElementsByTagName("visualization");
			if (visNodes.getLength() > 0) {
			    Node node = visNodes.item(0);
			    if (node instanceof Element) 
			    {
			        Element vis = (Element)visNodes.item(0);
			        // Passes the current visualization (null on a fresh object) and version 1
			        // whatever version was passed in; the result goes through setVisualization,
			        // which stores a copy and listens to the returned object.
			        visInfo.setVisualization((ElementVisualization) m_visualization_persistence.updateUserDataFromXML(visInfo.getVisualization(), vis, 1));
			    }
			}
		}
		
		if(userData instanceof PortVisualInformation) {
			// A bad number here is logged through Debug and the order is left unchanged.
			String order = xmlElement.getAttribute("order");
			if(order!=null && order.length()>0) {
				try {
					((PortVisualInformation) userData).setOrder(Integer.parseInt(order));
				} catch (Exception e) {
					Debug.errorln(e);
				}
			}
			
			String relPosX = xmlElement.getAttribute("relPosX");
			String relPosY = xmlElement.getAttribute("relPosY");
			// Both coordinates must be present, so relPosX="5" with relPosY="" sets nothing, and a
			// parse failure of either is silently dropped, keeping the previous position.
			if(relPosX!=null && relPosY!=null && relPosX.length()>0 && relPosY.length()>0) {
				try {					
					((PortVisualInformation) userData).setParentRelativePosition(new Point(Integer.parseInt(relPosX), Integer.parseInt(relPosY)));
				} catch (Exception e) {
					//ignore
				}
			}
			
			xmlElement.getAttribute("userSetPRL");
		}
			
		if (userData instanceof RoleVisualInformation ) {
			// Each Element child named point adds one Point in document order; the list replaces
			// the stored bend points only when a bendpoints element exists, otherwise the old ones
			// are kept.
			NodeList bps = xmlElement.getElementsByTagName("bendpoints");
			if (bps.getLength() > 0) {
				PointList bendPoints = new PointList();
				Element bpE = (Element) bps.item(0);
				NodeList points = bpE.getElementsByTagName("point");
				for (int i = 0; i < points.getLength(); i++) {
			         Node node = points.item(i);
			            if (node instanceof Element) 
			            {
			                Element point = (Element)points.item(i);
							String x = point.getAttribute("x");
							String y = point.getAttribute("y");
							Point p = new Point();
							if (x != "")
								p.x = Integer.parseInt(x);
							if (y != "")
								p.y = Integer.parseInt(y);
							bendPoints.addPoint(p);
			            }
				}
				
				((RoleVisualInformation) userData).setBendPoints(bendPoints);
				return userData;
			}
		}
		
		return userData;
	}
	
	public void updateXMLFromUserData(
			IAcmeElementExtension userData, Element xmlElement) {
		// Writes only what the object holds: width and height when positive, x, y and zOrder when
		// not the Integer.MAX_VALUE unset marker, and rotation always, e.g. a fresh
		// VisualInformation yields just rotation="0.0".
		if(userData instanceof VisualInformation) {
			VisualInformation visInfo = (VisualInformation) userData;
			if(visInfo.getWidth() > 0)   { xmlElement.setAttribute("width",  Integer.toString(visInfo.getWidth()));  }
			if(visInfo.getHeight() > 0)  { xmlElement.setAttribute("height", Integer.toString(visInfo.getHeight())); }
			if(visInfo.getX() != Integer.MAX_VALUE)  { xmlElement.setAttribute("x",      Integer.toString(visInfo.getX()));      }
			if(visInfo.getY() != Integer.MAX_VALUE)  { xmlElement.setAttribute("y",      Integer.toString(visInfo.getY()));      }
			if(visInfo.getZOrder() != Integer.MAX_VALUE) { xmlElement.setAttribute("zOrder", Integer.toString(visInfo.getZOrder())); }
			xmlElement.setAttribute("rotation", Double.toString(visInfo.getRotation()));
			if(visInfo.getVisualization() != null) {
			    // The nested visualization goes into a new child element, which the reader finds
			    // by this tag name.
			    Element viz = xmlElement.getOwnerDocument().createElement("visualization");
			    xmlElement.appendChild(viz);
			    m_visualization_persistence.updateXMLFromUserData(visInfo.getVisualization(), viz);
			}
		}
		if(userData instanceof PortVisualInformation) {
			// Category is written here so that updateUserDataFromXML recreates a port object on
			// load.
			xmlElement.setAttribute(CATEGORY, PORT);
			int order = ((PortVisualInformation) userData).getOrder();
			// -1 means no order, and then the attribute is omitted.
			if(order!=-1) xmlElement.setAttribute("order",Integer.toString(order));
			Point relPos = ((PortVisualInformation) userData).getParentRelativePosition();
			xmlElement.setAttribute("relPosX", Integer.toString(relPos.x));
			xmlElement.setAttribute("relPosY", Integer.toString(relPos.y));
		}
		if(userData instanceof RoleVisualInformation) {
			xmlElement.setAttribute(CATEGORY, ROLE);
			
			PointList bendPoints = ((RoleVisualInformation) userData).getBendPoints();
			if (bendPoints != null) {
				// Each bend point becomes one point child with x and y, in list order, matching
				// what the reader rebuilds; a null list writes no bendpoints element, while an
				// empty list writes an empty one.
				Element bendpointElem = xmlElement.getOwnerDocument().createElement("bendpoints");
				for (int i = 0; i < bendPoints.size(); i++) {
					Point bp = bendPoints.getPoint(i);
					Element pointElem = xmlElement.getOwnerDocument().createElement("point");
					pointElem.setAttribute("x", Integer.toString(bp.x));
					pointElem.setAttribute("y", Integer.toString(bp.y));
					bendpointElem.appendChild(pointElem);
				}
				xmlElement.appendChild(bendpointElem);
			}
		}
	}

	/**
	 * Returns the Resource Type that the information is being persisted to, the
	 * value is "mtd" for MTD Streams.
	 */
	public String getResourceType() {
	    return "mtd";
    }

	/**
	 * Returns the Persistor Version
	 */
	public int getPersistorVersion() {
	    return 1;
    }

	/**
	 * Returns the User Data Key, which is the visual information key.
	 */
	public String getUserDataKey() {
	    // Same key VisualInformation declares for itself, tying this persistor to that extension.
	    return VisualInformation.KEY;
    }

}
