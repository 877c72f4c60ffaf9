package org.valrilor.ui.editor.diagram.style.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides a central table of label type options we support, as
 * well as convenient mappings between options and their string names.
 *
 */
public class LabelOptions{
	
	//current options
	public static final int DEFAULT                  = 0;
	public static final int NOLABEL			         = 1;
	public static final int ACMEID			         = 2;
	public static final int ACMEIDANDTYPE            = 3;
	public static final int ACMEPROPERTYVALUE        = 4;
	public static final int ACMETYPE		         = 5;
	public static final int STATICLABEL              = 6;
	
	/** Holds string labels for options */
	public static final List LABELNAMES = new ArrayList();
	
	static {
		// Each add index equals the option constant it names, so LABELNAMES.get(ACMETYPE) gives
		// "AcmeType". ArrayList.add throws if the index is past the current size, so entries must
		// go in ascending order. A new option needs a constant and an entry at the same index.
		LABELNAMES.add(0, "Default");
		LABELNAMES.add(1, "No Label");
		LABELNAMES.add(2, "Acme Identifier");
		LABELNAMES.add(3, "Acme ID and Type");
		LABELNAMES.add(4, "Acme Property Value");
		LABELNAMES.add(5, "AcmeType");
		LABELNAMES.add(6, "Static Label");
	}
	

}
