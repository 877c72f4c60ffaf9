/*
 * Holds port-specific visualization settings: rotation about the component center, alignment with
 * the attached role, and a pointer orientation. It carries them through XML import and export,
 * copying and blending. The three setters clear their bit in _defaultFlags and fire "$VisChanged$"
 * only on a real change, while copyInto assigns the fields directly before the superclass copies
 * its own parts. importDefaults and exportDefaults persist the default bits, and getLabelLocation
 * shifts the inherited label point.
 */
package org.valrilor.ui.editor.diagram.style;

import org.valrilor.ui.editor.diagram.style.constant.Orientation;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holder class for port specific visualization information.
 * 
 */
public class PortVisualization extends ElementVisualization {
	public PortVisualization() {
		super(DEFAULT_PORT);
	}

	public PortVisualization(int type) {
		super(type);
	}
	
	/** Used to bitwise OR the default flags */
	protected static final long FLAG_DEFAULT_ROTATEPORT                      = 0x01000000L;
	/**
	 * Each class tests only its own constants, even though these values equal the connector
	 * class's first three bits.
	 */
	protected static final long FLAG_DEFAULT_ALIGN_WITH_ROLE                 = 0x04000000L;
	protected static final long FLAG_DEFAULT_ORIENTATION            		   = 0x10000000L;


	private boolean _rotatePortAroundComponentCenter = false;
	private boolean _alignPortWithAttachedRole = false;
	/**
	 * Used as an index into Orientation.ORIENTATIONNAMES on export, which writes it only when it
	 * is 0 or greater.
	 */
	private int _orientation = Orientation.OUT;

	/**
	 * Returns true if the port should rotate about the component center
	 * 
	 * @return Returns the _rotatePortAroundComponentCenter.
	 */
	public boolean rotatePort() {
		return _rotatePortAroundComponentCenter;
	}
	
	/**
	 * Returns true if the port should align with attached role
	 * 
	 */
	public boolean alignPort() {
		return _alignPortWithAttachedRole;
	}

	public int getOrientation() {
		return _orientation;
	}
	
	/**
	 * Set whether the Port should align with attached role
	 *
	 */
	public void setAlignPort(boolean b){
		// Setting the current value again leaves the align part marked default.
		if (b != _alignPortWithAttachedRole) {
			_alignPortWithAttachedRole = b;
			_defaultFlags &= ~FLAG_DEFAULT_ALIGN_WITH_ROLE;
			firePropertyChange("$VisChanged$",this);
		}
		
	}
	
	/**
	 * Set whether the port should rotate about the attached component center.
	 * 
	 */
	public void setRotatePort(boolean b) {
		if (b != _rotatePortAroundComponentCenter) {
			_rotatePortAroundComponentCenter = b;
			_defaultFlags &= ~FLAG_DEFAULT_ROTATEPORT;
			firePropertyChange("$VisChanged$",this);
		}
	}

	public void setOrientation(int o){
		if (o != _orientation) {
			_orientation = o;
			_defaultFlags &= ~FLAG_DEFAULT_ORIENTATION;
			firePropertyChange("$VisChanged$",this);
		}
	}

	/**
	 * Assigns the three fields without their setters, so copying changes no default bits and fires
	 * no event for them; a non-port source copies nothing at this level.
	 */
	public void copyInto(ElementVisualization from) {
		_copying = true;
		if (from instanceof PortVisualization) {
			_rotatePortAroundComponentCenter = ((PortVisualization)from)._rotatePortAroundComponentCenter;
			_alignPortWithAttachedRole = ((PortVisualization)from)._alignPortWithAttachedRole;
			_orientation = ((PortVisualization)from)._orientation;
		}
		super.copyInto(from);
	}

	public ElementVisualization copy() {
		PortVisualization vis = new PortVisualization();
		vis.copyInto(this);
		return vis;
	}

	/** Load the type specific information for a port into this visualization */
	public void importTypeSpecificVisualization(Element visElement) {
		// Each value goes through its setter, so an imported value that differs from the current
		// one clears its default bit and fires a change.
		Element rotateNode = childElement(visElement, "rotateAroundComponentCenter");
		boolean rotate = importOn(rotateNode);
		setRotatePort(rotate);
		Element alignNode = childElement(visElement, "alignWithAttachedRole");
		boolean align = importOn(alignNode);
		setAlignPort(align);
		Element orientationNode = childElement(visElement, "pointer");
		setOrientation(importOrientation(orientationNode));
		
	}

	/** Export the port specific visualization portions into an Element */
	public void exportTypeSpecificVisualization(Document doc, Element root) {
		Element rotateNode = doc.createElement("rotateAroundComponentCenter");
		rotateNode.setAttribute("on",(rotatePort() ? "true" : "false") );
		root.appendChild(rotateNode);
		Element alignNode = doc.createElement("alignWithAttachedRole");
		alignNode.setAttribute("on",(alignPort() ? "true" : "false") );
		root.appendChild(alignNode);

		// A negative orientation writes no pointer element at all.
		if(_orientation >= 0) {
			Element orientationNode = doc.createElement("pointer");
			orientationNode.setAttribute("orientation",(String)Orientation.ORIENTATIONNAMES.get(_orientation));
			root.appendChild(orientationNode);
		}
		root.setAttribute("type","PORT");
	}
	
	public ElementVisualization unify(ElementVisualization from) {
		PortVisualization to = new PortVisualization();
		unify(from, to);
		return to;
	}

	/** Create a visualization using the non-default attributes of vis */
	public void blendVisualization(ElementVisualization vis, boolean treatVisAsSuper) {
		super.blendVisualization(vis, treatVisAsSuper);
		// Port parts are blended after the superclass's, in the order align, orientation, rotate.
		// Each setter clears its bit on change before forceDefault is called with that bit.
		if (vis instanceof PortVisualization) {
			PortVisualization pVis = (PortVisualization)vis;
			
			_copying = true;
			
			if (shouldBlendPart(vis,FLAG_DEFAULT_ALIGN_WITH_ROLE)) {
				setAlignPort(pVis.alignPort());
				forceDefault(FLAG_DEFAULT_ALIGN_WITH_ROLE);
			}
			if (shouldBlendPart(vis,FLAG_DEFAULT_ORIENTATION)) {
				setOrientation(pVis.getOrientation());
				forceDefault(FLAG_DEFAULT_ORIENTATION);
			}
			if (shouldBlendPart(vis,FLAG_DEFAULT_ROTATEPORT)) {
				setRotatePort(pVis.rotatePort());
				forceDefault(FLAG_DEFAULT_ROTATEPORT);
			}

			_copying = false;
		}
	}
	
	/** Default all to on */
	protected void setAllDefaults() {
		super.setAllDefaults();
		_defaultFlags |=
			FLAG_DEFAULT_ROTATEPORT          |
			FLAG_DEFAULT_ALIGN_WITH_ROLE     |
			FLAG_DEFAULT_ORIENTATION;
	}
	
	/**Load a visualization given this defaults list */
	protected void importDefaults(ElementVisualization vis, Element visElement) {
		super.importDefaults(vis,visElement);
		// Only a defaults element that is a direct child of visElement counts, and the last one
		// wins.
		NodeList dfs = visElement.getElementsByTagName("defaults");
		Element defaults = null;
		for (int i = 0; i < dfs.getLength(); i++)
			if (dfs.item(i).getParentNode() == visElement)
				defaults = (Element)dfs.item(i);
		if (defaults != null) {
			// These attribute names match the ones exportDefaults writes, so the bits round-trip.
			setImportedDefault(vis,defaults,"alignWithRole",FLAG_DEFAULT_ALIGN_WITH_ROLE);
			setImportedDefault(vis,defaults,"orientation",FLAG_DEFAULT_ORIENTATION);
			setImportedDefault(vis,defaults,"rotatePort",FLAG_DEFAULT_ROTATEPORT);
		}
	}
	
	public Element exportDefaults(Document doc) {
		Element defaults = super.exportDefaults(doc);
		exportDefaultAttribute(defaults,"alignWithRole",FLAG_DEFAULT_ALIGN_WITH_ROLE);
		exportDefaultAttribute(defaults,"orientation",FLAG_DEFAULT_ORIENTATION);
		exportDefaultAttribute(defaults,"rotatePort",FLAG_DEFAULT_ROTATEPORT);
		return defaults;
	}
	
	protected Point getLabelLocation(Rectangle r, Dimension textSize){
		Point point = super.getLabelLocation(r, textSize);
    // Shifts the inherited point left by half the width and up by half the height, with integer
    // division: a 40×20 rectangle moves it by (-20, -10), and a width of 41 still gives -20.
    point.translate(-r.width/2,-r.height/2);
		return point;
	}
}
