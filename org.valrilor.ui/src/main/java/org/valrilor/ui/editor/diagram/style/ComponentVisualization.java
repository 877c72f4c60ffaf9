/*
 * Holds the component-only parts of a diagram style on top of ElementVisualization: the port type
 * restriction and its allowed list, forced port placement and its rules, and resizing to fit
 * ports. Each part has a bit in the inherited _defaultFlags; setAllDefaults sets all of them, and
 * a setter that changes a value clears that part's bit. Setters notify listeners through
 * firePropertyChange only on a real change, and copyInto and blendVisualization raise _copying so
 * that their writes stay silent. XML comes in through importTypeSpecificVisualization and
 * importDefaults, and goes out through VisualizationXMLPersistence and exportDefaults.
 */
package org.valrilor.ui.editor.diagram.style;

import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holder class for component specific visualization information: which port types the
 * component accepts, where its ports are placed, and whether it grows to fit them.
 */
public class ComponentVisualization extends ElementVisualization {
	public ComponentVisualization() {
		super(DEFAULT_COMPONENT);
	}

	/** Used to bitwise OR the default flags */
	protected static final long FLAG_DEFAULT_RESTRICT_PORTTYPES = 0x01000000L;
	protected static final long FLAG_DEFAULT_ALLOWEDPORTTYPES = 0x04000000L;
	protected static final long FLAG_DEFAULT_PORTPLACEMENT = 0x10000000L;
	protected static final long FLAG_DEFAULT_PORTRULES = 0x40000000L;
	/**
	 * Bit 32 lies past bit 31, so only the long type of these flags can hold it.
	 */
	protected static final long FLAG_DEFAULT_RESIZETOFIT_PORTS = 0x100000000L;

	private boolean _restrictPortTypes = false;
	private LinkedList _allowedPortTypes = new LinkedList();
	private boolean _forcePortPlacement = false;
	/** Of PlacementRule; may be null after importing a style without rules. */
	private LinkedList _portPlacementRules = new LinkedList();
	private boolean _resizeToFitPorts = false;

	public boolean restrictPortTypes() {
		return _restrictPortTypes;
	}

	public LinkedList getAllowedPortTypes() {
		return _allowedPortTypes;
	}

	public boolean forcePortPlacement() {
		return _forcePortPlacement;
	}

	public LinkedList getPortPlacementRules() {
		return _portPlacementRules;
	}

	public boolean resizeToFitPorts() {
		return _resizeToFitPorts;
	}

	public void setRestrictPortTypes(boolean b) {
		// Only a real change clears the flag and fires. For example, with the flag set and the
		// field false, setRestrictPortTypes(true) clears bit 0x01000000 and notifies listeners,
		// while a second setRestrictPortTypes(true) does nothing.
		if (b != _restrictPortTypes) {
			_restrictPortTypes = b;
			_defaultFlags &= ~FLAG_DEFAULT_RESTRICT_PORTTYPES;
			firePropertyChange("$VisChanged$", this);
		}
	}

	public void setAllowedPortTypes(LinkedList allowedPortTypes) {
		// A null list is ignored, and a list equal element by element to the current one counts as
		// no change. Otherwise the given list itself is kept, not a copy, so later edits to it
		// show in this style.
		if (allowedPortTypes != null && !allowedPortTypes.equals(_allowedPortTypes)) {
			_allowedPortTypes = allowedPortTypes;
			_defaultFlags &= ~FLAG_DEFAULT_ALLOWEDPORTTYPES;
			firePropertyChange("$VisChanged$", this);
		}
	}

	public void setForcePortPlacement(boolean b) {
		if (b != _forcePortPlacement) {
			_forcePortPlacement = b;
			_defaultFlags &= ~FLAG_DEFAULT_PORTPLACEMENT;
			firePropertyChange("$VisChanged$", this);
		}
	}

	public void setPortPlacementRules(LinkedList rules) {
		// As with allowed port types, a null list is ignored, so an import that yields no rules
		// leaves the current rules in place.
		if (rules != null && !rules.equals(_portPlacementRules)) {
			_portPlacementRules = rules;
			_defaultFlags &= ~FLAG_DEFAULT_PORTRULES;
			firePropertyChange("$VisChanged$", this);
		}
	}

	public void setResizeToFitPorts(boolean b) {
		if (b != _resizeToFitPorts) {
			_resizeToFitPorts = b;
			_defaultFlags &= ~FLAG_DEFAULT_RESIZETOFIT_PORTS;
			firePropertyChange("$VisChanged$", this);
		}
	}

	/**
	 * The lists are copied, the rules inside them shared; the base class copy runs last.
	 */
	public void copyInto(ElementVisualization from) {
		// Raised before any field is written, so setters reached from the base class copy do not
		// notify. The fields below are assigned directly and leave the default flags unchanged.
		_copying = true;
		if (from instanceof ComponentVisualization) {
			ComponentVisualization c = (ComponentVisualization) from;
			_restrictPortTypes = c._restrictPortTypes;
			_allowedPortTypes = new LinkedList(c._allowedPortTypes);
			_forcePortPlacement = c._forcePortPlacement;
			_portPlacementRules = c._portPlacementRules == null ? null : new LinkedList(c._portPlacementRules);
			_resizeToFitPorts = c._resizeToFitPorts;
		}
		super.copyInto(from);
	}

	public ElementVisualization copy() {
		ComponentVisualization vis = new ComponentVisualization();
		vis.copyInto(this);
		return vis;
	}

	public ElementVisualization unify(ElementVisualization from) {
		ComponentVisualization to = new ComponentVisualization();
		unify(from, to);
		return to;
	}

	/** Load the type specific information for a component into this visualization */
	public void importTypeSpecificVisualization(Element visElement) {
		// The same restrictPortType element supplies both the on switch and the allowed type list.
		Element restrictNode = childElement(visElement, "restrictPortType");
		setRestrictPortTypes(importOn(restrictNode));
		setAllowedPortTypes(importAllowedTypes(restrictNode));
		Element ruleNode = childElement(visElement, "forcePortPlacement");
		setForcePortPlacement(importOn(ruleNode));
		// The rules are read from the forcePortPlacement element; if the importer returns null,
		// the setter keeps the old rules.
		setPortPlacementRules(VisualizationXMLPersistence.importPortPlacementRules(ruleNode));
		Element resizeNode = childElement(visElement, "resizeToFitPorts");
		setResizeToFitPorts(importOn(resizeNode));
	}

	/** Export the component specific visualization portions into an Element */
	public void exportTypeSpecificVisualization(Document doc, Element root) {
		new VisualizationXMLPersistence().exportComponentSpecificVisualization(doc, root, this);
	}

	/** Create a visualization using the non-default attributes of vis */
	public void blendVisualization(ElementVisualization vis, boolean treatVisAsSuper) {
		// The base parts are blended before _copying is raised, so only the component parts below
		// are written without notifying.
		super.blendVisualization(vis, treatVisAsSuper);
		if (vis instanceof ComponentVisualization) {
			ComponentVisualization cVis = (ComponentVisualization) vis;
			_copying = true;
			if (shouldBlendPart(cVis, FLAG_DEFAULT_RESTRICT_PORTTYPES)) {
				setRestrictPortTypes(cVis.restrictPortTypes());
				// The setter has just cleared this part's default flag; forceDefault is called
				// with the same flag once the value is taken.
				forceDefault(FLAG_DEFAULT_RESTRICT_PORTTYPES);
			}
			if (shouldBlendPart(cVis, FLAG_DEFAULT_ALLOWEDPORTTYPES)) {
				// Copies of vis's lists are passed in, so the two styles do not share list objects
				// after blending.
				setAllowedPortTypes(new LinkedList(cVis.getAllowedPortTypes()));
				forceDefault(FLAG_DEFAULT_ALLOWEDPORTTYPES);
			}
			if (shouldBlendPart(cVis, FLAG_DEFAULT_PORTPLACEMENT)) {
				setForcePortPlacement(cVis.forcePortPlacement());
				forceDefault(FLAG_DEFAULT_PORTPLACEMENT);
			}
			// A null rule list in vis is never blended, so this style keeps its own rules and its
			// rules flag.
			if (shouldBlendPart(cVis, FLAG_DEFAULT_PORTRULES) && cVis.getPortPlacementRules() != null) {
				setPortPlacementRules(new LinkedList(cVis.getPortPlacementRules()));
				forceDefault(FLAG_DEFAULT_PORTRULES);
			}
			if (shouldBlendPart(cVis, FLAG_DEFAULT_RESIZETOFIT_PORTS)) {
				setResizeToFitPorts(cVis.resizeToFitPorts());
				forceDefault(FLAG_DEFAULT_RESIZETOFIT_PORTS);
			}
			_copying = false;
		}
	}

	/** Default all to on */
	protected void setAllDefaults() {
		super.setAllDefaults();
		// Marks every component part as default, in addition to the base class parts.
		_defaultFlags |= FLAG_DEFAULT_RESTRICT_PORTTYPES | FLAG_DEFAULT_ALLOWEDPORTTYPES
				| FLAG_DEFAULT_PORTPLACEMENT | FLAG_DEFAULT_PORTRULES | FLAG_DEFAULT_RESIZETOFIT_PORTS;
	}

	/** Load a visualization given this defaults list */
	protected void importDefaults(ElementVisualization vis, Element visElement) {
		super.importDefaults(vis, visElement);
		// getElementsByTagName searches all descendants, so the loop keeps only a defaults element
		// that is a direct child of visElement. If there are several, the last one wins; if there
		// are none, no component flag is imported.
		NodeList dfs = visElement.getElementsByTagName("defaults");
		Element defaults = null;
		for (int i = 0; i < dfs.getLength(); i++)
			if (dfs.item(i).getParentNode() == visElement)
				defaults = (Element) dfs.item(i);
		if (defaults != null) {
			// These attribute names must stay the same as those written by exportDefaults, or a
			// saved default flag is not read back.
			setImportedDefault(vis, defaults, "restrictPortTypes", FLAG_DEFAULT_RESTRICT_PORTTYPES);
			setImportedDefault(vis, defaults, "allowedPorts", FLAG_DEFAULT_ALLOWEDPORTTYPES);
			setImportedDefault(vis, defaults, "portPlacement", FLAG_DEFAULT_PORTPLACEMENT);
			setImportedDefault(vis, defaults, "portRules", FLAG_DEFAULT_PORTRULES);
			setImportedDefault(vis, defaults, "resizeToFitPorts", FLAG_DEFAULT_RESIZETOFIT_PORTS);
		}
	}

	public Element exportDefaults(Document doc) {
		// Starts from the base class defaults element and adds one attribute for each component
		// flag.
		Element defaults = super.exportDefaults(doc);
		exportDefaultAttribute(defaults, "restrictPortTypes", FLAG_DEFAULT_RESTRICT_PORTTYPES);
		exportDefaultAttribute(defaults, "allowedPorts", FLAG_DEFAULT_ALLOWEDPORTTYPES);
		exportDefaultAttribute(defaults, "portPlacement", FLAG_DEFAULT_PORTPLACEMENT);
		exportDefaultAttribute(defaults, "portRules", FLAG_DEFAULT_PORTRULES);
		exportDefaultAttribute(defaults, "resizeToFitPorts", FLAG_DEFAULT_RESIZETOFIT_PORTS);
		return defaults;
	}
}
