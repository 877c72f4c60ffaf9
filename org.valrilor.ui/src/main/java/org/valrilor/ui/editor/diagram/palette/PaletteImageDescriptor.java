package org.valrilor.ui.editor.diagram.palette;

import org.valrilor.ui.editor.diagram.util.ManagedImage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;

/**
 * The descriptor of an image made by the palette (such as the preview of a connection pattern),
 * kept as a managed image.
 */
public class PaletteImageDescriptor extends ImageDescriptor
{
    private final ManagedImage m_image;

    public PaletteImageDescriptor(ManagedImage image)
    {
        m_image = image;
    }

    @Override
    public ImageData getImageData(int zoom)
    {
        // Image data exists only at 100% zoom; other zooms, and an image that has been disposed,
        // give null.
        return zoom == 100 && !m_image.isDisposed() ? m_image.getImageData() : null;
    }
}
