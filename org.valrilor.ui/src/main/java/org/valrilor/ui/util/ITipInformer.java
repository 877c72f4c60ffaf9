package org.valrilor.ui.util;

import org.eclipse.swt.graphics.Image;

/**
 * Supplies image and text for a table item's hover popup.
 */
public interface ITipInformer
{
    /**
     * 
     * @return the tip's formatted text information
     */
    String getTipInformation();
    /**
     * 
     * @return the tip's image.
     */
    Image getTipImage();
    /**
     * 
     * @return true if this object has tool tip information to present.
     */
    boolean hasTipInformation();
}
