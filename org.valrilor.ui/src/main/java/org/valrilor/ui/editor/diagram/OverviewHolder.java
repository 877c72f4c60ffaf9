package org.valrilor.ui.editor.diagram;

import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.parts.ScrollableThumbnail;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.swt.widgets.Canvas;

/**
 * A thumbnail of a diagram, drawn in a canvas outside the diagram (for example in the design
 * browser), on which the visible part of the diagram is marked and can be dragged.
 */
public class OverviewHolder
{
    private final Canvas m_canvas;

    private final ScrollableThumbnail m_thumbnail;

    public OverviewHolder(Canvas canvas, DiagramEditor editor)
    {
        m_canvas = canvas;
        // The casts require a ScalableFreeformRootEditPart whose figure is a Viewport; any other
        // root throws ClassCastException.
        ScalableFreeformRootEditPart root = (ScalableFreeformRootEditPart) editor.getGraphicalViewer().getRootEditPart();
        m_thumbnail = new ScrollableThumbnail((Viewport) root.getFigure());
        // Only the printable layers are drawn, so handles and feedback do not show in the
        // thumbnail.
        m_thumbnail.setSource(root.getLayer(LayerConstants.PRINTABLE_LAYERS));
        new LightweightSystem(canvas).setContents(m_thumbnail);
    }

    /**
     * Tells whether this thumbnail is drawn in the given canvas.
     */
    public boolean isFor(Canvas canvas)
    {
        // A disposed canvas never matches, even the one this thumbnail was built for.
        return m_canvas == canvas && !canvas.isDisposed();
    }

    public void setThumbnailVisible(boolean visible)
    {
        m_thumbnail.setVisible(visible);
    }

    /**
     * Stops the thumbnail from following the diagram.
     */
    public void dispose()
    {
        // The canvas is left as it is.
        m_thumbnail.deactivate();
    }
}
