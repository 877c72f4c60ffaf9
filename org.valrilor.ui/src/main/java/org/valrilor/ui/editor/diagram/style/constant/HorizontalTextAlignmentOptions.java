/*
 * Integer codes for horizontal text placement (0 to 5) with two display-name tables indexed by
 * those codes; LABELS uses "Left of" and "Right of" where HORIZALIGNNAMES says "Left Outside" and
 * "Right Outside".
 */
package org.valrilor.ui.editor.diagram.style.constant;

import java.util.ArrayList;
import java.util.List;

public class HorizontalTextAlignmentOptions {
	
	public static final int DEFAULT		  = 0;
	public static final int LEFT          = 1;
	public static final int CENTER        = 2;
	public static final int RIGHT         = 3;
	public static final int LEFT_OUTSIDE  = 4;
	public static final int RIGHT_OUTSIDE = 5;
	
	public static final String[] LABELS = {"Default", "Left", "Center", "Right", "Left of", "Right of"};
	
	public static final List HORIZALIGNNAMES = new ArrayList();
	
	static{
		// Each add(index, value) uses the list's current size as the index, so it appends;
		// reordering these lines would throw IndexOutOfBoundsException.
		HORIZALIGNNAMES.add(0, "Default");
		HORIZALIGNNAMES.add(1, "Left");
		HORIZALIGNNAMES.add(2, "Center");
		HORIZALIGNNAMES.add(3, "Right");
		HORIZALIGNNAMES.add(4, "Left Outside");
		HORIZALIGNNAMES.add(5, "Right Outside");
	}

}
