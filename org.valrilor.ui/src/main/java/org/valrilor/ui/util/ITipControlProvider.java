package org.valrilor.ui.util;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Shell;

/**
 * Supplies a custom control for a table item's hover popup.
 */
public interface ITipControlProvider
{
    /**
     * Do we have a tool tip to provide?
     */
    boolean hasTip();
    
    /**
     * Provide a control that is to be used as the "tool tip control" for this item.  The control
     * is to be created in the context passed in and configured using the colours passed in as 
     * well.
     * @param parent
     * @param foreground
     * @param background
     */
    void createTipControl(Shell parent, Color foreground, Color background);
}
