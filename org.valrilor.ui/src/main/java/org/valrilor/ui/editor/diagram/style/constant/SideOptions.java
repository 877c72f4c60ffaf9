package org.valrilor.ui.editor.diagram.style.constant;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class provides a central constant table of side options we support, as
 * well as convenient mappings between options and their string names.
 * 
 */
public class SideOptions {
	
	/* 
	 * The first value represents a default value. 
	 * The rest of the settings represent different sides. 
	 */
	public static final int DEFAULT     		= 0;
	public static final int LEFT         		= 1;
	public static final int RIGHT 			    = 2;
	public static final int TOP        			= 3;
	public static final int BOTTOM				= 4;
	public static final int VCENTER				= 5;
	public static final int HCENTER				= 6;

	/**
	 * Array position equals the side constant. LABELGROUP1 stops at BOTTOM (0-4) and leaves out
	 * the two center options. LABELGROUP2 covers all seven.
	 */
	public static final String[] LABELGROUP1 	= {"Default", "Left", "Right",
			                                       "Top", "Bottom"};
	public static final String[] LABELGROUP2 	= {"Default", "Left", "Right",
                                                   "Top", "Bottom", "Vertical Center",
			                                       "Horizontal Center"};
	
	
	public static final List SIDENAMES = new ArrayList();
	static {
		SIDENAMES.add(0, "Default");
		SIDENAMES.add(1, "Left");
		SIDENAMES.add(2, "Right");
		SIDENAMES.add(3, "Top");
		SIDENAMES.add(4, "Bottom");
		SIDENAMES.add(5, "Vertical Center");
		SIDENAMES.add(6, "Horizontal Center");
	}
	
	/** This table maps option strings to option integers */
	public static final Hashtable SIDES = new Hashtable();
	static {
		// This reverses SIDENAMES, and the keys must match those strings exactly. get returns null
		// for an unknown name, and Hashtable throws NullPointerException on a null name.
		SIDES.put("Default", new Integer(DEFAULT));
		SIDES.put("Left", new Integer(LEFT));
		SIDES.put("Right", new Integer(RIGHT));
		SIDES.put("Top", new Integer(TOP));
		SIDES.put("Bottom", new Integer(BOTTOM));
		SIDES.put("Vertical Center", new Integer(VCENTER));
		SIDES.put("Horizontal Center", new Integer(HCENTER));
	}

}
