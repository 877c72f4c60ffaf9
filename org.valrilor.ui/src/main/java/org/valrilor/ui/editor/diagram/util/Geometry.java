package org.valrilor.ui.editor.diagram.util;

import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Various geometry routines
 * - Bezier curve evaluation
 * - Distances
 * - Relative cardinal positions
 * - Solving intersections of rays from the center of an axis-aligned rectangle
 *   towards some other point with the sides of that rectangle.
 * 
 * A number of these routines assume that the Y axis increases downward instead of upward.
 * This matches the coordinate system used by the SWT graphics library 
 *
 */
public class Geometry
{

	/**
	 * Returns the distance between pt1 and pt2.
	 * 
	 * @param pt1
	 * @param pt2
	 * @return the distance between pt1 and pt2
	 */
	public static double dist(Point pt1, Point pt2) {
		return pt1.getDistance(pt2);
	}
	
	/**
	 * Linearly interpolates between two points pt1, pt2 using interval parameter u. u should be in [0,1]
	 * result = pt1 + u(pt2-pt1)
	 * @param pt1 
	 * @param pt2
	 * @param u the interpolation parameter
	 * @return pt1 + u(pt2-pt1)
	 */
	public static Point interpolate(Point pt1, Point pt2, double u) {
		double x = u * pt2.x + (1 - u) * pt1.x;
		double y = u * pt2.y + (1 - u) * pt1.y;
	
		// Adding 0.5 before the int cast rounds halves up for non-negative values. For example,
		// u=0.5 from (0,0) to (3,5) gives (2,3). Negative values are truncated toward zero.
		return new Point( (int) (x + 0.5), (int) (y + 0.5));
	}
	
	/**
	 * Computes a point on a Bezier curve of arbitrary degree through its control points using de Casteljau's
	 * algorithm. The control point array is overwritten with the intermediate interpolation results.
	 * 
	 * @param arr array of control points
	 * @param u spatial interpolation parameter u - 0 returns the start point and 1 should return the end point
	 * @return the point specified by the interpolation curve at the interpolation parameter u.
	 */
	public static Point evalBezier(Point[] arr, double u) 
	{
		// Each pass shortens the live prefix by one, so n points cost n(n-1)/2 interpolations,
		// each rounded to int. An empty array throws at arr[0].
		for(int iter = arr.length; iter > 0; iter --)
			for(int i=1; i<iter; i++)
				arr[i-1] = interpolate(arr[i-1], arr[i], u);
		return arr[0];
	}

	
	/**
	 * Recursive version of the Bezier curve interpolation routine using de Casteljau's algorithm.
	 * Each call interpolates the first iter points pairwise and recurses with one point fewer;
	 * when iter reaches 1 the first point is the result. The points array is overwritten.
	 */
	public static Point evalBezierRec(Point[] points, double u, int iter) {
		// iter must start between 1 and points.length. With 0 it never reaches 1 and recurses
		// until the stack overflows.
		if(iter == 1)
			return points[0];
		
		for(int i=1; i<iter; i++)
		{
			points[i-1] = interpolate(points[i-1], points[i], u);
		}
		return evalBezierRec(points, u, iter-1);
	}
	
	/**
	 * A compass-direction style routine for determining cardinal direction of a point
	 * with respect to another. Pts are assumed to be in the SWT coordinate system,
	 * in which the Y axis is flipped vertically.
	 * 
	 * @param pt
	 * @param centerOfRect
	 * @return the cardinal direction of pt with respect to centerOfRect. Can be one of PositionConstants.NORTH, PositionConstants.SOUTH, PositionConstants.EAST, or PositionConstants.WEST, or -1 if none applies
	 * 
	 */
	public static int getSideOfPoint(Point pt, Point centerOfRect) 
	{
		// atan2 yields (-180, 180], so after negation 180 becomes -180 and falls into WEST. An
		// angle of 45 maps to NORTH and -45 to EAST. A pt equal to the center gives EAST.
		double angle = -Math.toDegrees( Math.atan2( pt.y - centerOfRect.y, pt.x - centerOfRect.x ) ); // negated for decart vs SWT coords
		int side = -1;
		if(angle == 90) side = PositionConstants.NORTH;
		else if(angle == -90) side = PositionConstants.SOUTH; 
		else if(angle >= -45 && angle < 45) side = PositionConstants.EAST;
		else if(angle >= 45 && angle < 135) side = PositionConstants.NORTH;
		else if(angle >= 135 || angle <= -135) side = PositionConstants.WEST;
		else if(angle > -135 && angle < -45) side = PositionConstants.SOUTH;
		
		return side;
	}
	
	public static int getOppositeSide(int side)
	{
		switch(side)
		{
		case PositionConstants.NORTH:
			return PositionConstants.SOUTH;
		case PositionConstants.SOUTH:
			return PositionConstants.NORTH;
		case PositionConstants.EAST:
			return PositionConstants.WEST;
		case PositionConstants.WEST:
			return PositionConstants.EAST;
		// Any other value, including -1, maps to -1.
		default:
			return -1;
		}
	}
	
	/**
	 * Compute the slope b/t two points.
	 * 
	 * @param pt1
	 * @param pt2
	 * @return the slope between pt1 and pt2
	 */
	public static double getSlope(Point pt1, Point pt2) {
		// Equal x values give an infinite slope, or NaN when the points coincide.
		double slope = ((double)(pt2.y - pt1.y) ) / (pt2.x - pt1.x);
		return slope;
	}

	/**
	 * Computes the intersection of the ray from the center of the axis-aligned rectangle
	 * ((x1, y1) to (x2, y2)) towards ptLocation with the border of that rectangle. The corners
	 * are normalized first, so they may be given in any order. The intersecting point is put
	 * into intersectingPoint and the side that was hit is returned: 1 for the left side (x1),
	 * 2 for the right side (x2), 3 for the bottom side (y2) and 4 for the top side (y1).
	 * If no side is found, -1 is returned. Y increases downward according to SWT coordinate conventions.
	 * 
	 * @param intersectingPoint receives the intersection
	 * @param ptLocation the point the ray points to
	 * @param x1
	 * @param y1
	 * @param x2						rectangle (x1, y1, x2, y2)
	 * @param y2
	 * @return the side of the rectangle that is intersected, or -1
	 */
	public static int computeIntersection(Point intersectingPoint, Point ptLocation,  int x1, int y1, int x2, int y2)
	{
		double cx, cy, w, h, delta;
	    boolean upper_left,upper_right;

	    int tmp;
	    
		// Ordering the corners lets the center and diagonal tests below assume x1 <= x2 and y1 <=
		// y2.
		if(x1 > x2) { 
			tmp = x1;
			x1 = x2;
			x2 = tmp;
		}
		
		if(y1 > y2) { 
			tmp = y1;
			y1 = y2; 
			y2 = tmp;
		}
	    

		// The half extent is divided as an int before the cast, so x1=0, x2=5 gives cx=2.0.
		cx = x1 + (double) ((x2 - x1) / 2);
	    cy = y1 + (double) ((y2 - y1) / 2);
	   
	    w = x2-x1;
	    h = y2-y1;
	    int y = ptLocation.y;
	    int x = ptLocation.x;
	    // which side of each of the two diagonals the point lies on
	    upper_right = y - y1 - h +( h/w)*(x-x1)  >= 0 ? true:false;
	    // upper_right holds on or below the line from (x1,y2) to (x2,y1), and upper_left holds on
	    // or below the line from (x1,y1) to (x2,y2). A zero width divides by zero here.
	    upper_left = y - y1 - (h/w)*(x-x1) >= 0 ? true: false;
	    
	    if (upper_left && upper_right)
	    {
	        /* bottom side */
	        delta = (x- cx) / (y- cy);
	        // For example, a rectangle (0,0)-(10,10) with ptLocation (6,20) gives delta=1/15, so
	        // x=(int)5.33=5 and y=10.
	        intersectingPoint.x = (int)(cx + h * delta / 2) ;
	        intersectingPoint.y = (int)(cy + h / 2);
	        return 3;	  
	    }
	    else if(!upper_right && !upper_left)
	    {
	        /* top side */
	        delta = (x - cx) / (y - cy);
	        intersectingPoint.x = (int)(cx - h * delta / 2);
	        intersectingPoint.y = (int)(cy - h / 2);
	        return 4;
	    }
	    else if(!upper_right && upper_left)
	    {
	        /* left side */
	        delta = (y - cy) / (x - cx);
	        intersectingPoint.x = (int)(cx - w / 2);
	        intersectingPoint.y = (int)(cy - w * delta / 2);
	        return 1;
	    }
	    else if(upper_right && !upper_left)
	    {
	        /* right side */
	        delta = (y - cy) / (x - cx);
	        intersectingPoint.x = (int)(cx + w / 2);
	        intersectingPoint.y = (int)(cy + w * delta / 2);
	        return 2;
	    }
	 		
		
		return -1;
	}
	
	/**
	 * Each consecutive vertex pair is used as opposite rectangle corners, and the hit nearest
	 * ptLocation wins. Ties keep the earlier edge. An empty polygon throws at index 0.
	 */
	public static void computeIntersection(Point intersectingPoint, Point ptLocation, PointList polygon) {
        Point[] intersections = new Point[polygon.size()];
        polygon.getBounds().getCenter();
        
        for(int i=0; i < polygon.size(); i++) {
            intersections[i] = new Point(0,0);
            Point p1 = polygon.getPoint(i);
            // The modulo wraps the last vertex back to the first, closing the polygon.
            Point p2 = polygon.getPoint((i+1) % polygon.size());
            computeIntersection(intersections[i], ptLocation, p1.x, p1.y, p2.x, p2.y);
        }
        
        int minDistIdx = 0;
        for(int i=1;i<intersections.length;i++) {
            if(dist(intersections[i], ptLocation) < dist(intersections[minDistIdx], ptLocation)) {
                minDistIdx = i;
            }
        }
        intersectingPoint.x = intersections[minDistIdx].x;
        intersectingPoint.y = intersections[minDistIdx].y;		
	}
	
}
