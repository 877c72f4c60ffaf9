package org.valrilor.ui.util;

/**
 * An interface that is to be implemented by classes that wish
 * to update a preview image but not reveal any details about
 * themselves.
 * 
 *
 */
public interface IImagePreviewer
{
    /**
     * Asks the implementor to refresh its preview image.
     */
    public void updatePreview ();
   
}
