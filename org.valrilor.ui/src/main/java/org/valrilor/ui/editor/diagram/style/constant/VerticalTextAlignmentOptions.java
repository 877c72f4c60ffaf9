/*
 * Integer codes for vertical text placement (0 to 5), each mapped to a display name by LABELS and
 * by VERTALIGNNAMES, which list the same names in the same order.
 */
package org.valrilor.ui.editor.diagram.style.constant;

import java.util.ArrayList;
import java.util.List;

public class VerticalTextAlignmentOptions {

	public static final int DEFAULT	 = 0;
	public static final int TOP        = 1;
	public static final int CENTER     = 2;
	public static final int BOTTOM     = 3;
	public static final int ABOVE	   = 4;
	public static final int BELOW	   = 5;
	
	public static final String[] LABELS = {"Default", "Top", "Center", "Bottom", "Above", "Below"};
	
	public static final List VERTALIGNNAMES = new ArrayList();
	
	static{
		// Append order must follow the codes, since each add uses the current size as index.
		VERTALIGNNAMES.add(0, "Default");
		VERTALIGNNAMES.add(1, "Top");
		VERTALIGNNAMES.add(2, "Center");
		VERTALIGNNAMES.add(3, "Bottom");
		VERTALIGNNAMES.add(4, "Above");
		VERTALIGNNAMES.add(5, "Below");
	}

}
