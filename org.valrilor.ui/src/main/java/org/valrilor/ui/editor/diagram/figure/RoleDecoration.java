package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.util.AttributeMap;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

/**
 * The shape at the end of a role (a triangle by default), centred on the role's end and turned
 * along the role's last segment. Its bounds hold the turned shape; its handle bounds are the
 * unturned box, about which the resize handles are turned by getRotation.
 */
public class RoleDecoration extends Figure implements HandleBounds {

    private final RoleFigure m_role;

    private final AttributeMap m_attributes = new AttributeMap();

    private Rectangle m_shapeBounds = new Rectangle();

    private double m_rotation;

    RoleDecoration(RoleFigure role) {
        m_role = role;
    }

    /**
     * Centres the shape of the given size on center and turns it by rotation (radians).
     */
    void place(Point center, Dimension size, double rotation) {
        m_rotation = rotation;
        // Integer halves put the box around the centre; for example, centre (50,40) and size 20x10
        // give (40,35,20,10), and an odd width of 21 puts the extra pixel on the right.
        m_shapeBounds = new Rectangle(center.x - size.width / 2, center.y - size.height / 2, size.width, size.height);
        // Copies, so later changes to the caller's point or size do not move the drawn shape.
        m_attributes.put("DRAWING_CENTER", center.getCopy());
        m_attributes.put("DRAWING_SIZE", size.getCopy());
        m_attributes.put("DRAWING_ROTATION", rotation);
        // Called last, after the box and attributes are set, so the bounds match what paintFigure
        // will draw.
        setBounds(FigureHelper.rotatedBox(m_shapeBounds, rotation));
    }

    /**
     * @return the angle, in radians, the shape is turned by
     */
    public double getRotation() {
        return m_rotation;
    }

    /**
     * @return the unturned box of the shape
     */
    public Rectangle getShapeBounds() {
        return m_shapeBounds.getCopy();
    }

    public Rectangle getHandleBounds() {
        // Resize handles go around the unturned box, not the turned bounds.
        return getShapeBounds();
    }

    /**
     * The attributes the shape is drawn with; the role edit part's attributes (its signals) stand
     * behind them.
     */
    AttributeMap getAttributes() {
        return m_attributes;
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        ElementVisualization vis = m_role.getVisualization();
        // Drawn with the role's style and opacity, so the end shape fades together with the line.
        AcmeVisElement.paintShape(graphics, vis, m_attributes, m_role.getModel(), m_role.getOpacity());
    }
}
