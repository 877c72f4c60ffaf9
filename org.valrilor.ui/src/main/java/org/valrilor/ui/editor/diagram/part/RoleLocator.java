package org.valrilor.ui.editor.diagram.part;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

public class RoleLocator extends AbstractLocator 
{
	/**
	 * The connection.
	 */
	private Connection connection;
	/**
	 * The distance.
	 */
	private int distance;
	/**
	 * Constructor.
	 * @param connection The connection.
	 * @param distance The distance.
	 */
	public RoleLocator(Connection connection, int distance) 
	{
		setConnection(connection);
		setDistance(distance);
	}
	/**
	 * Gets the distance.
	 * @return The distance.
	 */
	public int getDistance() 
	{
		return distance;
	}
	/**
	 * Gets the reference connection
	 * @return Connection
	 */
	protected Connection getConnection() 
	{
		return connection;
	}
	/* 
	 * @see org.eclipse.draw2d.Locator#getReferencePoint()
	 */
	protected Point getReferencePoint() 
	{
		Point p = getLocation(getConnection().getPoints());
		getConnection().translateToAbsolute(p);
		return p;
	}
	/**
	 * Given the connection's pointlist, returns a point whose at distance
	 * from the end of the line
	 * @param points The point list.
	 * @return The location.
	 */
	protected Point getLocation(PointList points) 
	{
		int lastIndex = points.size() - 1;
		int prevIndex = lastIndex - 1;
		Point p1 = points.getPoint(prevIndex);
		Point p2 = points.getPoint(lastIndex);
		Dimension d = p2.getDifference(p1);
		// t is distance divided by the last segment's length, so the point lies distance units
		// back from the last point toward the previous one. For example, (0,0) to (100,0) with
		// distance 20 gives t 0.2 and (80,0). At least two points are needed.
		double t = (double)distance * distance / (d.width * d.width + d.height * d.height);
		t = Math.sqrt(t);
		// The result is the shared Point.SINGLETON, so callers must use or copy it before the next
		// call. getReferencePoint translates it in place.
		return Point.SINGLETON.setLocation(p2.x - (int)(d.width * t), p2.y - (int)(d.height * t));
	}
	/**
	 * Sets the distance
	 * @param distance - the distance to set
	 */
	protected void setDistance(int distance) 
	{
		this.distance = distance;
	}
	/**
	 * Sets the connection.
	 * @param connection - the connection to set
	 */
	protected void setConnection(Connection connection) 
	{
		this.connection = connection;
	}
}
