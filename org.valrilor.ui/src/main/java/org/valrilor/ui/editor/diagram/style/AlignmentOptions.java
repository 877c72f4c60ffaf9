package org.valrilor.ui.editor.diagram.style;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The alignments a port placement rule can ask for along its side, with their names as written
 * in the style XML (compare SideOptions).
 */
public class AlignmentOptions {
	public static final int DEFAULT = 0;
	public static final int START = 1;
	public static final int CENTER = 2;
	public static final int END = 3;
	public static final int DISTRIBUTED = 4;

	/** Position equals the alignment constant. */
	public static final List ALIGNMENTNAMES = new ArrayList();
	/** This table maps names to alignment constants */
	public static final Hashtable ALIGNMENTS = new Hashtable();
	static {
		// The names are added in array order, so a name's list index and its table value are the
		// same constant; for example, "Center" sits at index 2 and maps to 2.
		String[] names = { "Default", "Start", "Center", "End", "Distributed" };
		for (int i = 0; i < names.length; i++) {
			ALIGNMENTNAMES.add(names[i]);
			ALIGNMENTS.put(names[i], Integer.valueOf(i));
		}
	}
}
