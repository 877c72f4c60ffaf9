package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.ui.editor.diagram.style.AlignmentOptions;
import org.valrilor.ui.editor.diagram.style.ConnectorVisualization;
import org.valrilor.ui.editor.diagram.style.ConnectorVisualization.RoleRouteOptions;
import org.valrilor.ui.editor.diagram.style.ConnectorVisualization.RoleRouteRule;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.style.constant.SideOptions;
import org.valrilor.ui.editor.diagram.visinfo.RoleVisualInformation;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Geometry of the diagram's figures: the bend points of roles, kept in the roles' visual
 * information in diagram coordinates, and their layout between the connector centre (start) and
 * the role end, following the route rule the connector's style gives the role's type; the places
 * of ports on their component's box and of binding points on a representation border.
 */
public class FigureHelper {

    private FigureHelper() {
    }

    /**
     * @return a copy of the stored bend points of role (empty when it has none)
     */
    public static PointList getBendpoints(IAcmeRole role) {
        PointList points = VisInfoManager.getBendpoints(role);
        // A copy is returned, so callers may change it without touching the stored points.
        return points == null ? new PointList() : points.getCopy();
    }

    /**
     * The stored bend points of role for a role drawn from start to end; moved by endDelta, when
     * given, as the whole role moves with its end.
     */
    public static PointList getBendpoints(IAcmeRole role, Point start, Point end, Dimension endDelta) {
        PointList points = getBendpoints(role);
        if (endDelta != null) {
            // Every bend point moves by the end's delta, so the role's shape is kept as its end
            // moves.
            points.translate(endDelta.width, endDelta.height);
        }
        return points;
    }

    /**
     * The bend points while the user drags the role or one of its bend points: kept as given, so
     * the drag is not fought by the route rule.
     */
    public static PointList arrangeBendpoints(IAcmeRole role, PointList bendpoints, Point start, Point end) {
        return bendpoints.getCopy();
    }

    /**
     * The bend points as the route rule of the role's type lays them out: a horizontal bus turns
     * once below or above the start, a vertical bus once beside it, an elbow twice half way; a
     * straight route keeps the given points.
     */
    public static PointList layoutBendpoints(IAcmeRole role, PointList bendpoints, Point start, Point end) {
        PointList result = new PointList();
        // From start (0,0) to end (100,50), HBUS gives one bend at (100,0), VBUS one at (0,50),
        // and ELBOW gives (50,0) and (50,50). The elbow's midpoint is halved in integers.
        switch (getRoute(role)) {
            case RoleRouteOptions.HBUS:
                result.addPoint(end.x, start.y);
                break;
            case RoleRouteOptions.VBUS:
                result.addPoint(start.x, end.y);
                break;
            case RoleRouteOptions.ELBOW:
                int midX = (start.x + end.x) / 2;
                result.addPoint(midX, start.y);
                result.addPoint(midX, end.y);
                break;
            default:
                // STRAIGHT and any unknown route keep a copy of the given points.
                return bendpoints.getCopy();
        }
        return result;
    }

    /**
     * The route of role: that of the first route rule of its connector's style whose role type
     * role declares, else straight.
     */
    static int getRoute(IAcmeRole role) {
        // A role without a connector is always straight.
        if (role.getParent() == null) {
            return RoleRouteOptions.STRAIGHT;
        }
        ElementVisualization vis = VisualizationManager.getVisualization(role.getParent());
        if (vis instanceof ConnectorVisualization && ((ConnectorVisualization) vis).getRoleRouteRules() != null) {
            for (Object o : ((ConnectorVisualization) vis).getRoleRouteRules()) {
                RoleRouteRule rule = (RoleRouteRule) o;
                // The first matching rule in list order wins; rules without a role type are
                // skipped.
                if (rule._roleType != null && role.declaresType(rule._roleType)) {
                    return rule._roleRoute;
                }
            }
        }
        return RoleRouteOptions.STRAIGHT;
    }

    /**
     * Removes, in place, the bend points that do not bend the line from start to end: those equal
     * to a neighbour and those on the straight line between their neighbours.
     */
    public static void cleanBendpoints(PointList bendpoints, Point start, Point end) {
        int i = 0;
        while (i < bendpoints.size()) {
            // start and end act as the neighbours of the first and last bend points.
            Point prev = i == 0 ? start : bendpoints.getPoint(i - 1);
            Point next = i == bendpoints.size() - 1 ? end : bendpoints.getPoint(i + 1);
            Point p = bendpoints.getPoint(i);
            // A zero cross product means the three points lie on one line; long keeps large
            // coordinates from overflowing int. For prev (0,0), p (5,5) and next (10,10): 5*10 -
            // 5*10 = 0.
            long cross = (long) (p.x - prev.x) * (next.y - prev.y) - (long) (p.y - prev.y) * (next.x - prev.x);
            // A point on the line but outside its neighbours turns the line back, so it is kept.
            // && binds tighter than ||.
            if (p.equals(prev) || p.equals(next) || cross == 0 && between(prev, p, next)) {
                bendpoints.removePoint(i);
                // the point before may now lie straight between its new neighbours
                i = Math.max(0, i - 1);
            }
            else {
                i++;
            }
        }
    }

    private static boolean between(Point a, Point p, Point b) {
        return Math.min(a.x, b.x) <= p.x && p.x <= Math.max(a.x, b.x) && Math.min(a.y, b.y) <= p.y
                && p.y <= Math.max(a.y, b.y);
    }

    /**
     * Moves bend point index of bendpoints to location (appends it when index is past the end)
     * and stores the list as the bend points of role.
     */
    public static void setBendpoint(IAcmeRole role, int index, Point location, PointList bendpoints) {
        // The given list is changed in place and then stored.
        if (index < bendpoints.size()) {
            bendpoints.setPoint(location, index);
        }
        else {
            bendpoints.addPoint(location);
        }
        setBendpoints(role, bendpoints);
    }

    /**
     * Stores bendpoints as the bend points of role (in its role visual information, made when it
     * has plain visual information).
     */
    public static void setBendpoints(IAcmeRole role, PointList bendpoints) {
        VisualInformation info = VisInfoManager.getVisualInformation(role);
        if (info instanceof RoleVisualInformation) {
            ((RoleVisualInformation) info).setBendPoints(bendpoints);
        }
        else {
            // Plain visual information is replaced by role visual information made from it, so the
            // rest of what it holds carries over.
            RoleVisualInformation roleInfo = new RoleVisualInformation(info);
            roleInfo.setBendPoints(bendpoints);
            VisInfoManager.setVisualInformation(role, roleInfo);
        }
    }

    public static void clearBendpoints(IAcmeRole role) {
        // Clearing stores an empty list rather than removing the visual information.
        setBendpoints(role, new PointList());
    }

    /**
     * @return a copy of the shape bounds of an element figure, or of the bounds of another figure
     */
    public static Rectangle getAcmeFigureBounds(IFigure figure) {
        if (figure instanceof IAcmeElementFigure) {
            return ((IAcmeElementFigure) figure).getShapeBounds().getCopy();
        }
        return figure.getBounds().getCopy();
    }

    /**
     * @return the smallest box, one pixel wider on each side, holding box turned by rotation about
     *         its centre
     */
    public static Rectangle rotatedBox(Rectangle box, double rotation) {
        // rotation is in radians. A 100x50 box turned by pi/2 needs about 50 wide and 100 high.
        double w = Math.abs(Math.cos(rotation) * box.width) + Math.abs(Math.sin(rotation) * box.height);
        double h = Math.abs(Math.sin(rotation) * box.width) + Math.abs(Math.cos(rotation) * box.height);
        Point c = box.getCenter();
        // rounding errors of the sine and cosine must not add a pixel
        int halfW = (int) Math.ceil(w / 2 - 1e-9) + 1;
        int halfH = (int) Math.ceil(h / 2 - 1e-9) + 1;
        return new Rectangle(c.x - halfW, c.y - halfH, 2 * halfW, 2 * halfH);
    }

    /**
     * The point at fraction (0 to 1) of the way round the border of box, clockwise from its top
     * left corner.
     */
    public static Point perimeterPoint(Rectangle box, double fraction) {
        // d is the distance along the border from the top left corner. For a 100x50 box, fraction
        // 0.5 gives d = 150: past the top edge (100), then 50 down the right side, which is the
        // bottom right corner.
        double d = fraction * 2 * (box.width + box.height);
        if (d <= box.width) {
            return new Point(box.x + (int) Math.round(d), box.y);
        }
        d -= box.width;
        if (d <= box.height) {
            return new Point(box.right(), box.y + (int) Math.round(d));
        }
        d -= box.height;
        if (d <= box.width) {
            return new Point(box.right() - (int) Math.round(d), box.bottom());
        }
        d -= box.width;
        // The last stretch runs up the left side, so fraction 1 returns the top left corner.
        return new Point(box.x, box.bottom() - (int) Math.round(d));
    }

    /**
     * The point of the index-th of count ports on a side of box (SideOptions; the centre lines
     * for VCENTER and HCENTER, the whole border for DEFAULT). Along the side the ports are packed
     * spacing apart from its start, round its middle or to its end (AlignmentOptions), or spread
     * evenly.
     */
    public static Point sidePoint(Rectangle box, int side, int alignment, int index, int count, int spacing) {
        if (side == SideOptions.DEFAULT) {
            // On the whole border the ports sit at the middles of equal shares: four ports lie at
            // fractions 0.125, 0.375, 0.625 and 0.875.
            return perimeterPoint(box, (index + 0.5) / count);
        }
        boolean horizontal = side == SideOptions.TOP || side == SideOptions.BOTTOM || side == SideOptions.HCENTER;
        int length = horizontal ? box.width : box.height;
        double offset;
        switch (alignment) {
            case AlignmentOptions.START:
                // The first port sits one spacing in from the start; spacing 10 gives 10, 20, 30.
                offset = spacing * (index + 1);
                break;
            case AlignmentOptions.CENTER:
                // Three ports on a length of 100 with spacing 10 lie at 40, 50 and 60.
                offset = length / 2.0 + spacing * (index - (count - 1) / 2.0);
                break;
            case AlignmentOptions.END:
                // The last port sits one spacing before the end; three ports on a length of 100
                // lie at 70, 80 and 90.
                offset = length - spacing * (count - index);
                break;
            default:
                // Evenly spread, three ports on a length of 100 lie at 25, 50 and 75.
                offset = length * (index + 1.0) / (count + 1);
                break;
        }
        int along = (int) Math.round(offset);
        switch (side) {
            case SideOptions.LEFT:
                return new Point(box.x, box.y + along);
            case SideOptions.RIGHT:
                return new Point(box.right(), box.y + along);
            case SideOptions.TOP:
                return new Point(box.x + along, box.y);
            case SideOptions.BOTTOM:
                return new Point(box.x + along, box.bottom());
            case SideOptions.VCENTER:
                return new Point(box.getCenter().x, box.y + along);
            // HCENTER and any other side value fall here, on the horizontal centre line.
            default:
                return new Point(box.x + along, box.getCenter().y);
        }
    }

    /**
     * @return the point of to at the place p has in from (the same fractions of width and height)
     */
    public static Point mapToBorder(Point p, Rectangle from, Rectangle to) {
        // A source of zero width or height maps to the middle of the target. p (30,20) in a 60x40
        // box at (0,0) gives fractions 0.5 and 0.5, which is the centre of to.
        double fx = from.width == 0 ? 0.5 : (p.x - from.x) / (double) from.width;
        double fy = from.height == 0 ? 0.5 : (p.y - from.y) / (double) from.height;
        return new Point(to.x + (int) Math.round(fx * to.width), to.y + (int) Math.round(fy * to.height));
    }
}
