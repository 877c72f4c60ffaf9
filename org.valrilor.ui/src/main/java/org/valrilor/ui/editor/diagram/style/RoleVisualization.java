package org.valrilor.ui.editor.diagram.style;

import org.valrilor.ui.editor.diagram.style.constant.Orientation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holder class for role specific visualization information: whether the role end turns about the
 * connector centre, and which way its pointer faces.
 */
public class RoleVisualization extends ElementVisualization {
	public RoleVisualization() {
		super(DEFAULT_ROLE);
	}

	/** Used to bitwise OR the default flags */
	protected static final long FLAG_DEFAULT_ROTATEROLE = 0x01000000L;
	protected static final long FLAG_DEFAULT_ORIENTATION = 0x10000000L;

	private boolean _rotateRoleAroundConnectorCenter = false;
	/**
	 * 0 points in, 1 out; a negative value leaves the pointer out of the exported style.
	 */
	private int _orientation = Orientation.OUT;

	/**
	 * @return whether the role should rotate about the connector center
	 */
	public boolean rotateRole() {
		return _rotateRoleAroundConnectorCenter;
	}

	public int getOrientation() {
		return _orientation;
	}

	/**
	 * Acts only on a real change. It then clears the rotate default bit and fires a change event.
	 */
	public void setRotateRole(boolean b) {
		if (b != _rotateRoleAroundConnectorCenter) {
			_rotateRoleAroundConnectorCenter = b;
			_defaultFlags &= ~FLAG_DEFAULT_ROTATEROLE;
			firePropertyChange("$VisChanged$", this);
		}
	}

	public void setOrientation(int o) {
		if (o != _orientation) {
			_orientation = o;
			_defaultFlags &= ~FLAG_DEFAULT_ORIENTATION;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * Fields are assigned directly, so no flags are cleared and no events fire. The base copy runs
	 * last.
	 */
	public void copyInto(ElementVisualization from) {
		_copying = true;
		if (from instanceof RoleVisualization) {
			_rotateRoleAroundConnectorCenter = ((RoleVisualization) from)._rotateRoleAroundConnectorCenter;
			_orientation = ((RoleVisualization) from)._orientation;
		}
		super.copyInto(from);
	}

	public ElementVisualization copy() {
		RoleVisualization vis = new RoleVisualization();
		vis.copyInto(this);
		return vis;
	}

	public ElementVisualization unify(ElementVisualization from) {
		RoleVisualization to = new RoleVisualization();
		unify(from, to);
		return to;
	}

	/** Load the type specific information for a role into this visualization */
	public void importTypeSpecificVisualization(Element visElement) {
		Element rotateNode = childElement(visElement, "rotateAroundConnectorCenter");
		// A missing child element gives a null node, which is passed on to importOn.
		setRotateRole(importOn(rotateNode));
		Element orientationNode = childElement(visElement, "pointer");
		setOrientation(importOrientation(orientationNode));
	}

	/** Export the role specific visualization portions into an Element */
	public void exportTypeSpecificVisualization(Document doc, Element root) {
		// Writing is handed to a new VisualizationXMLPersistence on every call.
		new VisualizationXMLPersistence().exportRoleSpecificVisualization(doc, root, this);
	}

	/** Create a visualization using the non-default attributes of vis */
	public void blendVisualization(ElementVisualization vis, boolean treatVisAsSuper) {
		super.blendVisualization(vis, treatVisAsSuper);
		if (vis instanceof RoleVisualization) {
			RoleVisualization rVis = (RoleVisualization) vis;
			// Each setter clears its default bit on a change, so forceDefault must follow it.
			_copying = true;
			if (shouldBlendPart(rVis, FLAG_DEFAULT_ROTATEROLE)) {
				setRotateRole(rVis.rotateRole());
				forceDefault(FLAG_DEFAULT_ROTATEROLE);
			}
			if (shouldBlendPart(rVis, FLAG_DEFAULT_ORIENTATION)) {
				setOrientation(rVis.getOrientation());
				forceDefault(FLAG_DEFAULT_ORIENTATION);
			}
			_copying = false;
		}
	}

	/** Default all to on */
	protected void setAllDefaults() {
		super.setAllDefaults();
		_defaultFlags |= FLAG_DEFAULT_ROTATEROLE | FLAG_DEFAULT_ORIENTATION;
	}

	/** Load a visualization given this defaults list */
	protected void importDefaults(ElementVisualization vis, Element visElement) {
		super.importDefaults(vis, visElement);
		// Only a defaults element that is a direct child counts. If there are several, the last
		// one is used.
		NodeList dfs = visElement.getElementsByTagName("defaults");
		Element defaults = null;
		for (int i = 0; i < dfs.getLength(); i++)
			if (dfs.item(i).getParentNode() == visElement)
				defaults = (Element) dfs.item(i);
		if (defaults != null) {
			// These attribute names must match the ones written in exportDefaults.
			setImportedDefault(vis, defaults, "orientation", FLAG_DEFAULT_ORIENTATION);
			setImportedDefault(vis, defaults, "rotateRole", FLAG_DEFAULT_ROTATEROLE);
		}
	}

	public Element exportDefaults(Document doc) {
		Element defaults = super.exportDefaults(doc);
		exportDefaultAttribute(defaults, "orientation", FLAG_DEFAULT_ORIENTATION);
		exportDefaultAttribute(defaults, "rotateRole", FLAG_DEFAULT_ROTATEROLE);
		return defaults;
	}
}
