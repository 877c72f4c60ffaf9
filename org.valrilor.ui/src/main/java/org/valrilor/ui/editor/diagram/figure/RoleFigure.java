package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.RoleVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.style.constant.Orientation;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The figure of a role: a line from its connector's centre (start) through its bend points to
 * its end, where its decoration is drawn. It lies in the system figure, in diagram coordinates;
 * as a draw2d Connection its points are start, bend points and end. It is the PolylineConnection
 * GEF's tools take a connection part's figure for, but keeps the bounds update gives it.
 */
public class RoleFigure extends PolylineConnection implements IAcmeElementFigure, Connection {

    /** Slack, in pixels, around the line within which it is hit. */
    private static final int TOLERANCE = 3;

    /** True while the role end is dragged. */
    public boolean _isMoving = false;

    /** True while one of the bend points is dragged. */
    public boolean _isBendpointMoving = false;

    /** Where the end was when the current drag began. */
    public Point _endBeforeMoving;

    private final IAcmeRole m_model;

    private final ElementEditPart m_part;

    private final RoleDecoration m_decoration;

    private Point m_start = new Point();

    private Point m_end = new Point();

    private PointList m_bendpoints = new PointList();

    /** Distance from the end at which the role was grabbed; -1 while not measured. */
    private double m_selectionDistance = -1;

    private FigureCanvas m_canvas;

    private int m_opacity = 100;

    /**
     * Router, anchors and routing constraint are only stored for the Connection contract; update,
     * not a router, places the points.
     */
    private ConnectionRouter m_router;

    private ConnectionAnchor m_sourceAnchor;

    private ConnectionAnchor m_targetAnchor;

    private Object m_routingConstraint;

    public RoleFigure(IAcmeRole model, ElementEditPart part) {
        m_model = model;
        m_part = part;
        m_decoration = new RoleDecoration(this);
        // Attributes not set on the decoration are read from the edit part's attributes.
        m_decoration.getAttributes().setDelegate(part.getAttributeBearer());
        // As a child, the decoration is painted after the line and hit-tested with it; setBounds
        // and primTranslate keep its place.
        add(m_decoration);
    }

    public IAcmeRole getModel() {
        return m_model;
    }

    public ElementVisualization getVisualization() {
        return VisualizationManager.getVisualization(m_model);
    }

    public RoleDecoration getDecoration() {
        return m_decoration;
    }

    /**
     * @return the unturned box of the decoration
     */
    public Rectangle getShapeBounds() {
        return m_decoration.getShapeBounds();
    }

    public Point getStart() {
        return m_start.getCopy();
    }

    public void setStart(Point start) {
        m_start = start.getCopy();
        // Every setter of the points reruns update, so the decoration and the bounds follow each
        // change.
        update();
    }

    public Point getEnd() {
        return m_end.getCopy();
    }

    public void setEnd(Point end) {
        m_end = end.getCopy();
        update();
    }

    public void setBendpoints(PointList bendpoints) {
        m_bendpoints = bendpoints.getCopy();
        update();
    }

    /**
     * @return the point the last segment starts from: the last bend point, or the start
     */
    public Point getLastBendpoint() {
        // With no bend points, the last segment runs from the start to the end.
        return m_bendpoints.size() == 0 ? getStart() : m_bendpoints.getLastPoint();
    }

    public double getSelectionDistance() {
        return m_selectionDistance;
    }

    public void setSelectionDistance(double distance) {
        m_selectionDistance = distance;
    }

    public void setFigureCanvas(FigureCanvas canvas) {
        m_canvas = canvas;
    }

    /**
     * @return how far the canvas is scrolled (the view location of its viewport), (0,0) without a
     *         canvas
     */
    public Point getOffset() {
        // A copy, so the caller cannot move the viewport's stored location.
        return m_canvas == null ? new Point(0, 0) : m_canvas.getViewport().getViewLocation().getCopy();
    }

    /**
     * @param opacity in percent; 100 shows the role fully
     */
    public void setTransparent(int opacity) {
        // Values under 100 are scaled to alpha in paintFigure; values of 100 or more draw the line
        // fully.
        m_opacity = opacity;
        repaint();
    }

    int getOpacity() {
        return m_opacity;
    }

    /**
     * @return the angle of the last segment, turned half round for a style whose pointer points
     *         in (orientation 0)
     */
    double getDecorationRotation() {
        Point from = getLastBendpoint();
        // A zero-length last segment has no direction, so the shape stays unturned, without the
        // half turn even for an in-pointing style.
        if (from.equals(m_end)) {
            return 0;
        }
        // Screen coordinates, with y growing down: a segment going right gives 0, and one going
        // down gives pi/2.
        double rotation = Math.atan2(m_end.y - from.y, m_end.x - from.x);
        ElementVisualization vis = getVisualization();
        if (vis instanceof RoleVisualization && ((RoleVisualization) vis).getOrientation() == Orientation.IN) {
            // A half turn makes a pointer drawn for orientation OUT point back towards the line.
            rotation += Math.PI;
        }
        return rotation;
    }

    /**
     * Places the decoration at the end and makes the bounds hold the line and the decoration.
     */
    private void update() {
        IAttributeBearer atts = m_part.getAttributeBearer();
        // A size in the part's attributes takes precedence over the style's default size.
        Dimension size = atts.hasDimension("DRAWING_SIZE") ? atts.getDimension("DRAWING_SIZE") : getVisualization().getSize();
        // The decoration is placed before the bounds are computed, because the union below reads
        // its new bounds.
        m_decoration.place(m_end, size, getDecorationRotation());
        // Widened by TOLERANCE so the hit slack used by containsPoint lies inside the bounds; for
        // example, a box (10,10,40,20) becomes (7,7,46,26).
        Rectangle r = getPoints().getBounds().getExpanded(TOLERANCE, TOLERANCE);
        setBounds(r.union(m_decoration.getBounds()));
        // Tells listeners of the points property that they changed, with null as the old value and
        // the end, not the whole list, as the new value.
        firePropertyChange(Connection.PROPERTY_POINTS, null, m_end);
    }

    /** The bounds update sets, not the box of the points that a Polyline works out. */
    @Override
    public Rectangle getBounds() {
        if (bounds == null) {
            bounds = new Rectangle();
        }
        // The field itself, not a copy: primTranslate moves it in place.
        return bounds;
    }

    /** Moves the bounds and the decoration, as a plain figure does. */
    @Override
    public void primTranslate(int dx, int dy) {
        // Only the bounds and the decoration move; the start, end and bend points keep their
        // values.
        getBounds().translate(dx, dy);
        m_decoration.translate(dx, dy);
    }

    @Override
    public void layout() {
        // Nothing is routed or laid out: update places the points and the decoration.
    }

    @Override
    public void setBounds(Rectangle rect) {
        // The points and the decoration are placed by update, not moved with the bounds.
        Rectangle decoration = m_decoration.getBounds().getCopy();
        // When the origin changes, super.setBounds can call primTranslate, which shifts the
        // decoration, so the decoration's box is put back afterwards.
        super.setBounds(rect);
        m_decoration.setBounds(decoration);
    }

    @Override
    public boolean containsPoint(int x, int y) {
        // A quick rejection; the bounds already include the tolerance and the decoration.
        if (!getBounds().contains(x, y)) {
            return false;
        }
        // The decoration is tested first, so a hit on the end shape needs no segment checks.
        if (m_decoration.containsPoint(x, y)) {
            return true;
        }
        PointList points = getPoints();
        // Each pass tests the segment ending at point i; a role with no bend points has one
        // segment, from start to end.
        for (int i = 1; i < points.size(); i++) {
            if (distanceToSegment(points.getPoint(i - 1), points.getPoint(i), x, y) <= TOLERANCE) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the distance from (x,y) to the segment from a to b
     */
    static double distanceToSegment(Point a, Point b, int x, int y) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double lengthSquared = dx * dx + dy * dy;
        // The projection of (x,y) onto the line, as a fraction of the segment; a zero-length
        // segment projects onto a.
        double t = lengthSquared == 0 ? 0 : ((x - a.x) * dx + (y - a.y) * dy) / lengthSquared;
        // Clamping picks the nearest end when the projection falls outside; with a=(0,0) and
        // b=(10,0), point (5,3) gives 3, and point (15,4) clamps to b and gives sqrt(41), about
        // 6.4.
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(a.x + t * dx - x, a.y + t * dy - y);
    }

    @Override
    public void paintFigure(Graphics graphics) {
        ElementVisualization vis = getVisualization();
        // The saved state is restored below, so the alpha and line settings do not reach the
        // decoration, which is painted afterwards.
        graphics.pushState();
        if (m_opacity < 100) {
            // Percent is scaled to alpha 0 to 255, and negatives are clamped to 0; for example, 50
            // gives 127.
            graphics.setAlpha(255 * Math.max(0, m_opacity) / 100);
        }
        graphics.setForegroundColor(vis.getOutlineColor());
        graphics.setLineWidth(vis.getOutlineWidth());
        graphics.setLineStyle(vis.getOutlineStyle());
        graphics.drawPolyline(getPoints());
        graphics.popState();
    }

    /**
     * @return start, bend points and end
     */
    public PointList getPoints() {
        // A new list on each call, so changes to it do not reach the figure.
        PointList points = new PointList();
        points.addPoint(m_start);
        points.addAll(m_bendpoints);
        points.addPoint(m_end);
        return points;
    }

    /**
     * Takes the first point as the start, the last as the end and those between as bend points.
     */
    public void setPoints(PointList points) {
        // With a single point, the start and the end are both that point and there are no bend
        // points.
        m_start = points.getFirstPoint();
        m_end = points.getLastPoint();
        m_bendpoints = new PointList();
        // Skips the first and the last point, which are kept as the start and the end.
        for (int i = 1; i < points.size() - 1; i++) {
            m_bendpoints.addPoint(points.getPoint(i));
        }
        update();
    }

    public ConnectionRouter getConnectionRouter() {
        return m_router;
    }

    public void setConnectionRouter(ConnectionRouter router) {
        m_router = router;
    }

    public ConnectionAnchor getSourceAnchor() {
        return m_sourceAnchor;
    }

    public ConnectionAnchor getTargetAnchor() {
        return m_targetAnchor;
    }

    public void setSourceAnchor(ConnectionAnchor anchor) {
        m_sourceAnchor = anchor;
    }

    public void setTargetAnchor(ConnectionAnchor anchor) {
        m_targetAnchor = anchor;
    }

    public Object getRoutingConstraint() {
        return m_routingConstraint;
    }

    public void setRoutingConstraint(Object constraint) {
        m_routingConstraint = constraint;
    }
}
