/*
 * Two orientation codes, IN = 0 and OUT = 1, each mapped to the same display name by both LABELS
 * and ORIENTATIONNAMES.
 */
package org.valrilor.ui.editor.diagram.style.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides options for orientations.
 *
 */
public class Orientation {
	
	public static final int IN = 0;
	public static final int OUT = 1;
	
	public static final String[] LABELS = {"In", "Out"};
	
	public static final List ORIENTATIONNAMES = new ArrayList();
	static {
		// Indices must stay in ascending order, as each add places at the current size.
		ORIENTATIONNAMES.add(0, "In");
		ORIENTATIONNAMES.add(1, "Out");
	}

}
