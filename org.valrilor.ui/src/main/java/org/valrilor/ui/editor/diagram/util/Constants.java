/*
 * Shared diagram-rendering constants: zero-length arrays and colors fetched from
 * SWTResourceManager when the class loads.
 */
package org.valrilor.ui.editor.diagram.util;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.graphics.Color;

/**
 * This contains all the constants used by the Diagram rendering package. 
 */
public class Constants
{

	/**
	 * Having no elements, each of these arrays can be shared by every caller, since there is
	 * nothing in it to change.
	 */
	public static final Object[] EMPTY_ELEMENTS = new Object[0];
	public static final IContributionItem[] EMPTY_CONTRIBUTIONS = new IContributionItem[0];

    public static final Color DEFAULT_ERROR_BACKGROUND = SWTResourceManager.getColor( 255, 128, 147 );
    public static final Color DEFAULT_WARNING_BACKGROUND = SWTResourceManager.getColor( 255, 255, 128 );
    
    /**
     * Differs from pure white only in blue, which is 254 instead of 255.
     */
    public static final Color TRANSPARENT_COLOR = SWTResourceManager.getColor( 255, 255, 254 );

	
}
