package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.FreeformLayout;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The figure of the system a diagram shows: the free-form layer that holds the figures of its
 * components, connectors, ports, roles and representation border, placed in diagram coordinates.
 */
public class SystemFigure extends FreeformLayer implements IAcmeElementFigure {

    private final IAcmeSystem m_model;

    /**
     * True only while setFreeformBounds runs; setBounds ignores calls made at any other time.
     */
    private boolean m_settingFreeformBounds;

    public SystemFigure(IAcmeSystem model) {
        m_model = model;
        // FreeformLayout places each child at its constraint rectangle, and negative coordinates
        // are allowed.
        setLayoutManager(new FreeformLayout());
    }

    public IAcmeSystem getModel() {
        return m_model;
    }

    public ElementVisualization getVisualization() {
        return VisualizationManager.getVisualization(m_model);
    }

    /**
     * Takes the bounds the free-form viewport gives (the extent of the diagram); the place and
     * size the system's visual information would give are ignored, since the system fills the
     * diagram.
     */
    @Override
    public void setFreeformBounds(Rectangle bounds) {
        m_settingFreeformBounds = true;
        try {
            super.setFreeformBounds(bounds);
        }
        finally {
            m_settingFreeformBounds = false;
        }
    }

    @Override
    public void setBounds(Rectangle rect) {
        // Calls from anywhere else are ignored, so only setFreeformBounds changes the system's
        // bounds.
        if (m_settingFreeformBounds) {
            super.setBounds(rect);
        }
    }

    /**
     * @return the bounds: the system has no shape of its own
     */
    public Rectangle getShapeBounds() {
        // A copy, so callers cannot change the figure's bounds.
        return getBounds().getCopy();
    }
}
