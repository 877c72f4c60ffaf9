/*
 * Holds one diagram element's layout: width, height, z-order and rotation in fields, and the
 * center point, size and rotation in an AttributeMap that the IAttributeBearer methods read
 * through. Position lives only in that map under DRAWING_CENTER, so getX, getY and getLocation
 * derive from it and report Integer.MAX_VALUE or (0, 0) when it is absent. Mutators call
 * setChanged from Observable, but none of the shown methods call notifyObservers. A visualization
 * can be stored as a copy while this object listens for changes on the original, and an ordered
 * key-value store holds extra data.
 */
package org.valrilor.ui.editor.diagram.visinfo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Observable;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.util.AttributeMap;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * this is the basic visual information for generic diagram ports and roles
 *
 */
public class VisualInformation extends Observable implements IAcmeElementExtension, IPropertyChangeListener, Cloneable, IAttributeBearer {

    /**
     * A value for x or y position that means no value specified.
     */
    public static final int NO_POS_VALUE = Integer.MAX_VALUE;
	
	/**
	 * Key under which this extension is stored.
	 */
	public static final String KEY = "vis-information";	

	/**
	 * Starts true and only setClean clears it; no shown method sets it back.
	 */
	private boolean m_dirty = true;
	
	/**
	 * -1 marks an unset size; export writes width and height only when positive.
	 */
	protected int _height = -1;

	protected int _width = -1;

	protected ElementVisualization _vis = null;

	/**
	 * The visualization passed to setVisualization when copying with listening on, of which _vis
	 * is the copy; null otherwise.
	 */
	private ElementVisualization _origVis;

	/**
	 * Integer.MAX_VALUE marks an unset z-order, which export skips.
	 */
	private int _zOrder = Integer.MAX_VALUE; 

	private double rotation = 0;
	
	/**
	 * Holds DRAWING_CENTER, DRAWING_SIZE and DRAWING_ROTATION as set by the mutators below.
	 */
	private AttributeMap attributeMap;
	
    
	public VisualInformation() {
		attributeMap = new AttributeMap();
	}

	/**
	 * default method for converting this information into an xml element
	 */
	public Element exportAsXMLElement(Document doc) {
		// Uses the same attribute names VisInfoXMLPersistence reads, but x and y come from the
		// stored center and rotation is not written.
		Element element = doc.createElement("visualization");
		if(_width > 0)   { element.setAttribute("width", Integer.toString(_width)); }
		if(_height > 0)  { element.setAttribute("height", Integer.toString(_height)); }
		if(hasPoint("DRAWING_CENTER"))  {
			Point center = getPoint("DRAWING_CENTER");
			element.setAttribute("x", Integer.toString(center.x));
			element.setAttribute("y", Integer.toString(center.y));
		}
		if (_zOrder != Integer.MAX_VALUE) { element.setAttribute("zOrder", Integer.toString(_zOrder)); }
		if(_vis != null) 			{ 
		    Element visElement = _vis.export(doc);
		    element.appendChild(visElement); 
		}
		return element;
	}

	public int getHeight() {
		return _height;
	}

	public Point getLocation()
	{
		if(hasPoint("DRAWING_CENTER"))  {
			// Returns a copy so callers can move it without changing the stored center; with no
			// center the result is (0, 0).
			return getPoint("DRAWING_CENTER").getCopy();
		}
		return new Point();
	}

	public Dimension getSize()
	{
		// Unset sides come back as -1, e.g. after only setWidth(50) the size is 50 by -1.
		return new Dimension(_width, _height);
	}

	public int getWidth() {
		return _width;
	}

	public int getX() { 
		if(hasPoint("DRAWING_CENTER"))  {
			Point center = getPoint("DRAWING_CENTER");
			return center.x; 
		} 
		// Same value as NO_POS_VALUE, so callers can test for an unset position.
		return Integer.MAX_VALUE; 
	}

	public int getY() { 
		if(hasPoint("DRAWING_CENTER"))  {
			Point center = getPoint("DRAWING_CENTER");
			return center.y; 
		} 
		return Integer.MAX_VALUE;
	}

	public ElementVisualization getVisualization() {
		return _vis;
	}

	/**
	 * Values go through the setters, so the attribute map stays in step; a non-numeric value
	 * throws NumberFormatException partway, leaving the fields read before it already set.
	 */
	public void importFromXML(Element element) {
	    setChanged();
	    String width = element.getAttribute("width");
		String height = element.getAttribute("height");
		String x = element.getAttribute("x");
		String y = element.getAttribute("y");
		String zOrder = element.getAttribute("zOrder");		
		if (width != "")
			setWidth(Integer.parseInt(width));
		if (height != "")
			setHeight(Integer.parseInt(height));		
		if (x != "")
			setX(Integer.parseInt(x));
		if (y != "")
			setY(Integer.parseInt(y));
		if (zOrder != "")
			setZOrder(Integer.parseInt(zOrder));		
		NodeList visNodes = element.getElementsByTagName("visualization");
		if (visNodes.getLength() > 0) {
			Element vis = (Element)visNodes.item(0);
			// Replaces _vis directly, without the copy and listener handling of setVisualization.
			_vis = ElementVisualization.importVisualization(vis);
		}
	}
	
    public boolean isDirty() {
        return  m_dirty;
    }
    
    public void setClean() {
        m_dirty = false;
    }

    /**
	 * VisualInformation can be distinct in derived views
	 * @see org.valrilor.acme.core.extension.IAcmeElementExtension#isDistinctInDerivedViews()
	 */
	public boolean isDistinctInDerivedViews()
	{
		return true;
	}

	/**
	 * VisualInformation is not persistent
	 * @see org.valrilor.acme.core.extension.IAcmeElementExtension#isPersistent()
	 */
	public boolean isPersistent() {
	    return false;
	}
	
	public void setHeight(int height) { 
	    setChanged();
	    
		_height = height; 
		// The size entry is rebuilt from both fields, so setHeight(40) on a fresh object stores
		// Dimension(-1, 40).
		attributeMap.put("DRAWING_SIZE", new Dimension(_width, _height));
	}

	public void setWidth(int width) { 
	    setChanged();
	    
		_width = width; 
		attributeMap.put("DRAWING_SIZE", new Dimension(_width, _height));
	}

	public void setX(int x) { 
	    setChanged();
	    
		// Keeps the existing y; on a fresh object setX(10) stores (10, Integer.MAX_VALUE), so getY
		// still reports unset until setY runs.
		int oldy = Integer.MAX_VALUE;
		if(hasPoint("DRAWING_CENTER"))  {
			Point center = getPoint("DRAWING_CENTER");
			oldy = center.y;
		}
		attributeMap.put("DRAWING_CENTER", new Point(x, oldy));	
	}


	public void setY(int y) { 
	    setChanged();
		setChanged();
		int oldx = Integer.MAX_VALUE;
		if(hasPoint("DRAWING_CENTER")) {
			Point center = getPoint("DRAWING_CENTER");
			oldx = center.x;
		}
		attributeMap.put("DRAWING_CENTER", new Point(oldx, y));	
	}

	public void setLocation(Point location) {
	    setChanged();
		// A copy is stored, so later changes to the caller's Point do not move this element.
		attributeMap.put("DRAWING_CENTER", location.getCopy());	
	}

	public void setSize(Dimension size) {
	    setChanged();
	    _width = size.width;
		_height = size.height;
		attributeMap.put("DRAWING_SIZE", new Dimension(_width, _height));
	}

	public void setVisualization(ElementVisualization vis) { 
		setChanged();
		setVisualization(vis, true, true);
	} 

	public void setVisualization(ElementVisualization vis, boolean copy, boolean listenToOriginal) {
	    setChanged();		    
		// With copy on, a copy of vis is stored, and if both an earlier original and the new vis
		// are non-null, the listener on the earlier original is removed and the earlier copy
		// disposed first. With listenToOriginal also on, vis becomes _origVis and this object is
		// registered as its change listener. With copy off, vis itself is stored and _origVis is
		// cleared.
		if(copy) {
			if(_origVis != null && vis != null) {
	        	VisualizationManager.removeChangeListener(_origVis, this);
				_vis.dispose();
			}
			if(vis != null) {
				_vis = vis.copy();  
			}
			else {
				_vis = vis;
			}
		}
		else {
			_vis = vis;
		}
		if(copy && listenToOriginal) {
			_origVis = vis;
			if(vis != null) {
				VisualizationManager.addChangeListener(vis, this);
			}
		}
		else {
			_origVis = null;
		}
	} 


	/* (non-Javadoc)
	 * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
	    String propertyName = evt.getProperty();
	    if(propertyName.equals("$VisChanged$")) {
	    }
	}

    /**
     * @return Returns the zOrder.
     */
    public int getZOrder() { return _zOrder; }
    /**
     * @param order The zOrder to set.
     */
    public void setZOrder(int order) { 
        setChanged();
        _zOrder = order; 
    }
 
    @Override
    public Object clone() throws CloneNotSupportedException {
    	// Object.clone copies fields shallowly, so the clone shares attributeMap, m_data and the
    	// visualization objects with this one.
    	Object o = super.clone();
    	return o;
    }

	public double getRotation() { return rotation; }
	public void setRotation(double rotation) { 
	    setChanged();
	    this.rotation = rotation;
	    // Mirrors the field into the attribute map so attribute readers see the rotation too.
	    attributeMap.put("DRAWING_ROTATION", new Double(rotation));
	}
	
	/**
	 * Keeps insertion order; storing an existing key replaces its value without moving it, and
	 * getData returns null for a missing key.
	 */
	HashMap<Object, Object> m_data = new LinkedHashMap<Object, Object>();
	
	public Object getData(Object key) {
	    return m_data.get(key);
	}
	
	public void storeData(Object key, Object value) {
	    setChanged();
	    m_data.put(key, value);
	}
	public void clearData() {
	    setChanged();
	    m_data.clear();
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#getBoolean(java.lang.String)
	 */
	public boolean getBoolean(String key) {
		// Each IAttributeBearer method here forwards to attributeMap, so it sees what the setters
		// above stored, e.g. getPoint("DRAWING_CENTER") after setLocation.
		return attributeMap.getBoolean(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#getDimension(java.lang.String)
	 */
	public Dimension getDimension(String key) {
		return attributeMap.getDimension(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#getDouble(java.lang.String)
	 */
	public double getDouble(String key) {
		return attributeMap.getDouble(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#getObject(java.lang.String)
	 */
	public Object getObject(String key) {
		return attributeMap.getObject(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#getPoint(java.lang.String)
	 */
	public Point getPoint(String key) {
		return attributeMap.getPoint(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#getRectangle(java.lang.String)
	 */
	public Rectangle getRectangle(String key) {
		return attributeMap.getRectangle(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#getString(java.lang.String)
	 */
	public String getString(String key) {
		return attributeMap.getString(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#hasBoolean(java.lang.String)
	 */
	public boolean hasBoolean(String key) {
		return attributeMap.hasBoolean(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#hasDimension(java.lang.String)
	 */
	public boolean hasDimension(String key) {
		return attributeMap.hasDimension(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#hasDouble(java.lang.String)
	 */
	public boolean hasDouble(String key) {
		return attributeMap.hasDouble(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#hasObject(java.lang.String)
	 */
	public boolean hasObject(String key) {
		return attributeMap.hasObject(key);
	}
	
	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#hasPoint(java.lang.String)
	 */
	public boolean hasPoint(String key) {
		return attributeMap.hasPoint(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#hasRectangle(java.lang.String)
	 */
	public boolean hasRectangle(String key) {
		return attributeMap.hasRectangle(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#hasString(java.lang.String)
	 */
	public boolean hasString(String key) {
		return attributeMap.hasString(key);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.ui.util.IAttributeBearer#setDelegate(org.valrilor.ui.util.IAttributeBearer)
	 */
	public void setDelegate(IAttributeBearer delegate) {
		attributeMap.setDelegate(delegate);
	}
}
