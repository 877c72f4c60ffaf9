/*
 * Holds connector-specific diagram visualization settings: whether role types are restricted, the
 * allowed role types, per-role-type route rules, the default role count and binary-connector
 * autocentering. It carries these through XML import and export, copying and blending. The
 * change-checking setters clear that setting's bit in _defaultFlags when the value differs, and
 * all but setDefaultRoleCount fire "$VisChanged$". Import goes through these setters, while the
 * copy methods and copyInto mostly assign fields directly. Blending reads another visualization's
 * default bits part by part, and importDefaults and exportDefaults persist four of those bits
 * under a defaults element.
 */
package org.valrilor.ui.editor.diagram.style;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holder class for connector specific visualization information
 * 
 */
public class ConnectorVisualization extends ElementVisualization {
  public ConnectorVisualization() {
    super(DEFAULT_CONNECTOR);
  }
  
  public ConnectorVisualization(int type) {
    super(type);
  }
  
	/** Used to bitwise OR the default flags */
	protected static final long FLAG_DEFAULT_RESTRICT_ROLETYPES    	=   0x01000000L;
	/**
	 * Each flag is a separate bit, so several parts can be marked default at once in
	 * _defaultFlags.
	 */
	protected static final long FLAG_DEFAULT_ALLOWEDROLETYPES      	=   0x04000000L;
	protected static final long FLAG_DEFAULT_ROLEROUTES            	=   0x10000000L;
	protected static final long FLAG_DEFAULT_ROLECOUNT             	=   0x40000000L;
	/**
	 * This bit lies above 32 bits and does not fit in an int, so the L suffix is required.
	 */
	protected static final long FLAG_DEFAULT_AUTOCENTER_BINARY_CONNECTORS	 =   0x100000000L;

	/**
	 * Route codes double as list indexes. Export writes ROUTENAMES.get(1) = "Horizontal Bus", and
	 * import lowercases that to "horizontal bus" and gets HBUS = 1 back from ROUTES.
	 */
	public static class RoleRouteOptions {
		public static final int STRAIGHT = 0;
		public static final int HBUS = 1;
		public static final int VBUS = 2;
		public static final int ELBOW = 3;

		public static final String[] LABELS = { "Straight", "Horizontal Bus",
			"Vertical Bus", "Elbow" };

		public static final List ROUTENAMES = new ArrayList();
		public static final Hashtable ROUTES = new Hashtable();
		static {
			// Names are inserted in code order 0..3 so that each name sits at the index equal to
			// its constant; adding at a higher index first would throw.
			ROUTENAMES.add(STRAIGHT, "Straight");
			ROUTENAMES.add(HBUS, "Horizontal Bus");
			ROUTENAMES.add(VBUS, "Vertical Bus");
			ROUTENAMES.add(ELBOW, "Elbow");
			ROUTES.put("straight", new Integer(STRAIGHT));
			ROUTES.put("horizontal bus", new Integer(HBUS));
			ROUTES.put("vertical bus", new Integer(VBUS));
			ROUTES.put("elbow", new Integer(ELBOW));
		}
	}

	/**
	 * Pairs a role type name with one RoleRouteOptions code; a new rule has no role type and route
	 * STRAIGHT.
	 */
	public static class RoleRouteRule {
		public String _roleType = null;
		public int _roleRoute = RoleRouteOptions.STRAIGHT;

		/**
		 * Equality depends on _roleType and _roleRoute. Two rules for the same role type with
		 * different routes compare unequal, so list comparison sees a change when routes differ.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof RoleRouteRule
					&& ((RoleRouteRule) obj)._roleType.equals(_roleType)
					&& ((RoleRouteRule) obj)._roleRoute == _roleRoute) {
				return true;
			}
			return false;
		}
	}

  protected boolean _restrictRoleTypes = false;
  /**
   * setAllowedRoleTypes keeps the caller's list object, while copyAllowedRoleTypes builds a new
   * list holding the same elements.
   */
  protected LinkedList<Object> _allowedRoleTypes = new LinkedList<Object>();
  /**
   * exportRoleRouteRules casts every element to RoleRouteRule.
   */
  protected LinkedList<Object> _roleRouteRules = new LinkedList<Object>(); // of "RoleRouteRule"s

  /**
   * Round-trips through the value attribute of the defaultRoleCount element.
   */
  protected int _defaultRoleCount = 2;

	/**
	 * Written by two setters: setAutoCenterBinaryConnector tracks the default bit and fires a
	 * change, while setAutoCenterBinaryConnectors only assigns.
	 */
	private boolean _autoCenter;

  /**
   * Returns the live list, so changes made through it skip the flag and event handling in
   * setRoleRouteRules.
   */
  public LinkedList<Object> getRoleRouteRules() {
    return _roleRouteRules;
  }

  public int getDefaultRoleCount() {
    return _defaultRoleCount;
  }

  public void setDefaultRoleCount(int value) {
    // Setting the current count again leaves the part marked default.
    if (value != _defaultRoleCount) {
      _defaultRoleCount = value;
      _defaultFlags &= ~FLAG_DEFAULT_ROLECOUNT;
    }
  }

  public void setAllowedRoleTypes(LinkedList allowedRoleTypes) {
    // LinkedList.equals compares elements in order, so an equal list is ignored and the old list
    // object stays.
    if (!allowedRoleTypes.equals(_allowedRoleTypes)) {
      _allowedRoleTypes = allowedRoleTypes;
      _defaultFlags &= ~FLAG_DEFAULT_ALLOWEDROLETYPES;
      firePropertyChange("$VisChanged$",this);
    }
  }
  
  public void setRestrictRoleTypes(boolean b) {
    if (b != _restrictRoleTypes) {
      _restrictRoleTypes = b;
      _defaultFlags &= ~FLAG_DEFAULT_RESTRICT_ROLETYPES;
      firePropertyChange("$VisChanged$",this);
    }
    
  }
  
  /**
   * Shallow copy: the new list holds the same element objects. A null argument leaves the current
   * list as is, and no default bit or event is touched.
   */
  public void copyAllowedRoleTypes(LinkedList allowedPortTypes) {
    if (allowedPortTypes != null) {
      Iterator iter = allowedPortTypes.iterator();
      _allowedRoleTypes = new LinkedList<Object>();
      while (iter.hasNext()) {
        _allowedRoleTypes.add(iter.next());
      }
    }
  }
  
  /**
   * A null argument is stored as an empty list, for example when import finds no forceRoleRoute
   * element. Export tolerates a null list.
   */
  public void setRoleRouteRules(LinkedList roleRouteRules) {
    if (roleRouteRules == null) {
      roleRouteRules = new LinkedList<Object>();
    }
    // An equal list keeps the existing object and flags; a differing one is stored by reference
    // and clears the role-route bit.
    if (!_roleRouteRules.equals(roleRouteRules)) {
      _roleRouteRules = roleRouteRules;
      _defaultFlags &= ~FLAG_DEFAULT_ROLEROUTES;
      firePropertyChange("$VisChanged$",this);
    }
  }

  /**
   * Works like copyAllowedRoleTypes: the RoleRouteRule objects are shared with the source, not
   * duplicated.
   */
  public void copyRoleRouteRules(LinkedList rolePlacementRules) {
    if (rolePlacementRules != null) {
      Iterator iter = rolePlacementRules.iterator();
      _roleRouteRules = new LinkedList<Object>();
      while (iter.hasNext()) {
        _roleRouteRules.add(iter.next());
      }
    }
  }

  /**
   * Rule and allowed-type lists are rebuilt as new lists. restrictRoleTypes goes through its
   * setter, so a differing value clears its bit and fires a change, while role count and
   * autocenter are assigned directly. A non-connector source copies nothing at this level, and
   * these fields are set before super.copyInto runs.
   */
  public void copyInto(ElementVisualization from) {
  	_copying = true;
  	if (from instanceof ConnectorVisualization) {
  		copyRoleRouteRules(((ConnectorVisualization)from).getRoleRouteRules());
  		setRestrictRoleTypes(((ConnectorVisualization)from).restrictRoleTypes());
  		copyAllowedRoleTypes(((ConnectorVisualization)from).getAllowedRoleTypes());
  		_defaultRoleCount = ((ConnectorVisualization)from).getDefaultRoleCount();
  		_autoCenter = ((ConnectorVisualization)from).autoCenterBinaryConnectors();
  	}
    super.copyInto(from);
  }

  public ElementVisualization copy() {
    // A fresh connector is built first and then pulls this object's settings in through copyInto.
    ConnectorVisualization vis = new ConnectorVisualization();
    vis.copyInto(this);
    return vis;
  }

  public void importTypeSpecificVisualization(Element visElement) {
    // Allowed role types are read from the same restrictPortType element that holds the on switch,
    // matching how export writes them.
    Element restrictNode = childElement(visElement, "restrictPortType");
    setRestrictRoleTypes(importOn(restrictNode));
    setAllowedRoleTypes(importAllowedTypes(restrictNode));
    
    Element ruleNode = childElement(visElement, "forceRoleRoute");
    setRoleRouteRules(importRoleRouteRules(ruleNode));
    Element numberNode = childElement(visElement, "defaultRoleCount");
    // A result of -1 means a missing element or an unparsable value; that value and any negative
    // count leave the current count unchanged.
    int count = importDefaultRoleCount(numberNode);
    if (count >= 0) {
    	setDefaultRoleCount(count);
    }
		// A missing element passes null to importOn.
		setAutoCenterBinaryConnector(importOn(childElement(visElement, "autoCenterBinaryConnector")));

  }


	/**
	 * Set whether binary connectors will autocenter
	 * 
	 */
	public void setAutoCenterBinaryConnector(boolean b) {
		// Only a changed value clears the autocenter bit and fires the change event.
		if (b != _autoCenter) {
			_autoCenter = b;
			_defaultFlags &= ~FLAG_DEFAULT_AUTOCENTER_BINARY_CONNECTORS;
			firePropertyChange("$VisChanged$", this);
		}

	}

  /**
   * Reads the value attribute as an int. For example, value="3" gives 3, and a non-numeric or
   * absent value makes parseInt throw, so the exception is swallowed and -1 is returned.
   * value="-2" returns -2, which the importing caller then ignores.
   */
  static int importDefaultRoleCount(Element el) {
    String value = null;
    int count = -1;
    if (el != null) {
      if ((value = el.getAttribute("value")) != null) {
        try {
          count = Integer.parseInt(value);
        }
        catch (Exception e) {
        }
      }
    }
    return count;
  }
  
  /**
   * Appends four children in a fixed order (restrictPortType with the allowed types inside,
   * forceRoleRoute, defaultRoleCount, autoCenterBinaryConnector) and tags the root with type
   * CONNECTOR. Booleans are written as the text true or false.
   */
  public void exportTypeSpecificVisualization(Document doc, Element root) {
    Element restrictNode = doc.createElement("restrictPortType");
    restrictNode.setAttribute("on",(restrictRoleTypes() ? "true" : "false"));
    exportAllowedTypes(restrictNode,getAllowedRoleTypes());
    Element ruleNode = doc.createElement("forceRoleRoute");
    exportRoleRouteRules(doc,ruleNode,getRoleRouteRules());
    Element roleCountNode = doc.createElement("defaultRoleCount");
    roleCountNode.setAttribute("value",Integer.toString(_defaultRoleCount));
		Element autoCenterNode = doc.createElement("autoCenterBinaryConnector");
		autoCenterNode.setAttribute("on",
				autoCenterBinaryConnectors() ? "true" : "false");
    root.appendChild(restrictNode);
    root.appendChild(ruleNode);
    root.appendChild(roleCountNode);
		root.appendChild(autoCenterNode);
    root.setAttribute("type","CONNECTOR");
  }

  public LinkedList getAllowedRoleTypes() {
    return _allowedRoleTypes;
  }

  public boolean restrictRoleTypes() {
    return _restrictRoleTypes;
  }
  
  
  /**
   * Returns null when el is absent, which setRoleRouteRules turns into an empty list.
   * getElementsByTagName matches roleRouteRule elements at any depth below el. A rule whose route
   * is not one of the four names, with case ignored, is dropped: route="Elbow" gives ELBOW, while
   * route="Diagonal" is skipped.
   */
  static LinkedList importRoleRouteRules(Element el) {
    LinkedList result = null;
    if (el != null) {
      NodeList elements = el.getElementsByTagName("roleRouteRule");
      Integer route = null;
      result = new LinkedList<Object>();
      for (int i = 0; i < elements.getLength(); i++) {
        Element e = (Element)elements.item(i);
        RoleRouteRule rule = new RoleRouteRule();
        rule._roleType = e.getAttribute("roleType");
        route = (Integer)RoleRouteOptions.ROUTES.get(e.getAttribute("route").toLowerCase());
        if (route != null) {
          rule._roleRoute = route.intValue();
          result.add(rule);
        }
      }
    }
    return result;
  }
  
  /**
   * A null list writes nothing. Each numeric route is turned back into its capitalized name
   * through ROUTENAMES, so _roleRoute has to lie in 0..3.
   */
  static void exportRoleRouteRules(Document doc, Element el, LinkedList rules) {
    if (rules != null) {
      Iterator iter = rules.iterator();
      while (iter.hasNext()) {
        RoleRouteRule rule = (RoleRouteRule)iter.next();
        Element e = doc.createElement("roleRouteRule");
        e.setAttribute("roleType",rule._roleType);
        e.setAttribute("route",(String)RoleRouteOptions.ROUTENAMES.get(rule._roleRoute));
        el.appendChild(e);
      }
    }
  }

	public ElementVisualization unify(ElementVisualization from) {
		// A new connector serves as the target of the inherited two-argument unify and is
		// returned.
		ConnectorVisualization to = new ConnectorVisualization();
		unify(from, to);
		return to;
	}

	/** Create a visualization using the non-default attributes of vis */
	public void blendVisualization(ElementVisualization vis, boolean treatVisAsSuper) {
		// Superclass parts are blended first; connector parts are blended only when vis is itself
		// a connector.
		super.blendVisualization(vis, treatVisAsSuper);
		if (vis instanceof ConnectorVisualization) {
			_copying = true;
			ConnectorVisualization cVis = (ConnectorVisualization)vis;

			// For each part, shouldBlendPart decides using cVis and the part's bit, then the
			// setter applies the value and clears the bit if it changed, and forceDefault is
			// called afterwards with that same bit. The lists are copied with new LinkedList, so
			// this object and cVis do not share a list.
			if (shouldBlendPart(cVis,FLAG_DEFAULT_ALLOWEDROLETYPES)) {
				setAllowedRoleTypes(new LinkedList(cVis.getAllowedRoleTypes()));
				forceDefault(FLAG_DEFAULT_ALLOWEDROLETYPES);
			}
			if (shouldBlendPart(cVis,FLAG_DEFAULT_RESTRICT_ROLETYPES)) {
				setRestrictRoleTypes(cVis.restrictRoleTypes());
				forceDefault(FLAG_DEFAULT_RESTRICT_ROLETYPES);
			}
			if (shouldBlendPart(cVis,FLAG_DEFAULT_ROLECOUNT)) {
				setDefaultRoleCount(cVis.getDefaultRoleCount());
				forceDefault(FLAG_DEFAULT_ROLECOUNT);
			}
			if (shouldBlendPart(cVis,FLAG_DEFAULT_ROLEROUTES)) {
				setRoleRouteRules(new LinkedList(cVis.getRoleRouteRules()));
				forceDefault(FLAG_DEFAULT_ROLEROUTES);
			}

			_copying = false;
		}
	}

	/** Default all to on */
	protected void setAllDefaults() {
		super.setAllDefaults();
		// Marks the four role-related parts as default by OR-ing their bits in.
		_defaultFlags |= FLAG_DEFAULT_ALLOWEDROLETYPES | FLAG_DEFAULT_RESTRICT_ROLETYPES | FLAG_DEFAULT_ROLECOUNT
		| FLAG_DEFAULT_ROLEROUTES;
	}

	/**Load a visualization given this defaults list */
	protected void importDefaults(ElementVisualization vis, Element visElement) {
		super.importDefaults(vis,visElement);
		// getElementsByTagName returns defaults elements at any depth, so the loop keeps only a
		// direct child of visElement, and the last one if there are several.
		NodeList dfs = visElement.getElementsByTagName("defaults");
		Element defaults = null;
		for (int i = 0; i < dfs.getLength(); i++)
			if (dfs.item(i).getParentNode() == visElement)
				defaults = (Element)dfs.item(i);
		if (defaults != null) {
			// Each attribute name is paired with one flag, and exportDefaults writes the same four
			// names.
			setImportedDefault(vis,defaults,"allowedRoles",FLAG_DEFAULT_ALLOWEDROLETYPES);
			setImportedDefault(vis,defaults,"restrictRoleTypes",FLAG_DEFAULT_RESTRICT_ROLETYPES);
			setImportedDefault(vis,defaults,"roleCount",FLAG_DEFAULT_ROLECOUNT);
			setImportedDefault(vis,defaults,"roleRoutes",FLAG_DEFAULT_ROLEROUTES);
		}
	}

	public Element exportDefaults(Document doc) {
		Element defaults = super.exportDefaults(doc);
		// Adds one attribute per connector part to the element built by the superclass.
		exportDefaultAttribute(defaults,"allowedRoles",FLAG_DEFAULT_ALLOWEDROLETYPES);
		exportDefaultAttribute(defaults,"restrictRoleTypes",FLAG_DEFAULT_RESTRICT_ROLETYPES);
		exportDefaultAttribute(defaults,"roleCount",FLAG_DEFAULT_ROLECOUNT);
		exportDefaultAttribute(defaults,"roleRoutes",FLAG_DEFAULT_ROLEROUTES);
		return defaults;
	}
	
	/**
	 * Returns whether binary connectors should be autocentered
	 * 
	 */
	public boolean autoCenterBinaryConnectors() {
		return _autoCenter;
	}
	
	/**
	 * Sets whether binary connectors will autocenter
	 * 
	 * @param b
	 *          - true if they autocenter
	 */
	public void setAutoCenterBinaryConnectors(boolean b) {
		// Assigns directly, without touching _defaultFlags or firing a change.
		_autoCenter = b;
	}
}
