/*
 * Draws a filter shape: an eight-point polygon built around a rectangle, with one side pushed out
 * to a tip and the opposite side notched in, facing the direction stored in the element's
 * attributes. fillShape and outlineShape read the same attributes with the same defaults and
 * centre a rectangle on DRAWING_CENTER. Both get their polygon from createFilter, so for the same
 * attributes the outline traces the same points that are filled. Each paint call changes colour
 * only between pushState and popState.
 */
package org.valrilor.ui.editor.diagram.visualization.strategy;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

public class FilterVisualizationStrategy  extends DecorationStrategy implements IASVisualizationStrategy {
	
	/**
	 * True for components, connectors, ports and roles; any other category, or null, gives false.
	 */
	public boolean appliesTo(AcmeCategory modelElement) {
		if ((modelElement == AcmeCategory.ACME_COMPONENT) ||
				(modelElement == AcmeCategory.ACME_CONNECTOR) || 
				(modelElement == AcmeCategory.ACME_PORT) ||
				(modelElement == AcmeCategory.ACME_ROLE)) {
						return true;
		}
		return false;
	}

	@Override
	public void fillShape(Graphics graphics, ElementVisualization visualization,
			AcmeCategory elementCategory, IAttributeBearer attributes) {
		// Missing attributes fall back to a 20x20 shape centred at (100,100) with no rotation; a
		// missing FILTER_DIRECTION stays null and createFilter turns it into EAST.
		Point center = null;
		Dimension size = null;
		double rotation = 0.0;
	    if (attributes.hasPoint("DRAWING_CENTER")) {
	    	center = attributes.getPoint("DRAWING_CENTER");  }
	    else { center = new Point(100,100); }
	    if (attributes.hasDimension("DRAWING_SIZE")) {
	    	size = attributes.getDimension("DRAWING_SIZE"); }
	    else { size = new Dimension(20,20); }
	    if (attributes.hasDouble("DRAWING_ROTATION")) {
	    	rotation = attributes.getDouble("DRAWING_ROTATION"); }
	    PositionConstant direction = null;
	    if (attributes.hasObject("FILTER_DIRECTION")) {
	    	// The stored object must be a PositionConstant, or the cast throws ClassCastException.
	    	direction = (PositionConstant) attributes.getObject("FILTER_DIRECTION"); }
		// Given the parameter's declared type, this test fails only for a null visualization,
		// which is rejected before any drawing.
		if (!(visualization instanceof ElementVisualization))
			throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
		// The Rectangle starts with its top-left corner at the centre point, so shifting it back
		// by half the size centres it: centre (100,100) and size 20x20 give x=90, y=90.
		Rectangle r = new Rectangle(center,size);  r.translate(-(r.getSize().width/2), -(r.getSize().height/2));
		PointList points = createFilter(null, r, direction, rotation);
		graphics.pushState();
		graphics.setBackgroundColor(visualization.getFillColor());
		graphics.fillPolygon(points);
		graphics.popState();
	}
		
	/**
	 * Appends eight vertices, clockwise on screen from the top-left, to points, or to a new list
	 * when points is null. It returns that list, or the rotated list. Only one apex is nonzero,
	 * chosen by direction: r.height/15 for NORTH or SOUTH and r.width/15 for WEST or EAST, raised
	 * to 2 when the division gives 0. That way sides under 15 pixels still show a tip.
	 */
	public PointList createFilter(PointList points, Rectangle r, PositionConstant direction, double rotation) {
		if (points == null) { points = new PointList(); }
		if (direction == null) { direction = PositionConstant.EAST; }
		int northApex = 0,
		    southApex = 0,
			eastApex = 0,
			westApex = 0;
		switch (direction) {
		case NORTH:  northApex = r.height/15;
		             if (northApex == 0) { northApex = 2; }
		             break;
		case SOUTH:  southApex = r.height/15;
		             if (southApex == 0) { southApex = 2; }
        	         break;
		case WEST:  westApex = r.width/15;  
		            if (westApex == 0) { westApex = 2; }
		            break;
		case EAST:  eastApex = r.width/15;  
        	        if (eastApex == 0) { eastApex = 2; }
		            break;
		// Any other constant, such as NORTH_EAST, leaves every apex at 0, and the points then lie
		// on the rectangle's corners and edge midpoints.
		default: break;
		}		
		// With EAST and r=(90,90,20,20), eastApex is 20/15=1, giving (90,90), (100,90), (109,90),
		// (110,100), (109,110), (100,110), (90,110), (91,100). The right corners pull in to leave
		// the right midpoint as a tip, and the left midpoint dents inward.
		points.addPoint(new Point(r.x + westApex, r.y + northApex));
		points.addPoint(new Point(r.x+r.width/2, r.y + southApex));
		points.addPoint(new Point(r.x+r.width-eastApex, r.y+northApex));
		points.addPoint(new Point(r.x + r.width - westApex, r.y+r.height/2));
		points.addPoint(new Point(r.x + r.width - eastApex, r.y + r.height - southApex));
		points.addPoint(new Point(r.x + r.width/2, r.y + r.height - northApex));
		points.addPoint(new Point(r.x + westApex, r.y + r.height - southApex));
		points.addPoint(new Point(r.x + eastApex, r.y + r.height/2));
		// Rotation is applied after the points are built, and the list returned by the helper
		// replaces the one built here.
		if (rotation != 0.0) { points = VisualizationStrategyHelper.rotate(rotation,points); }
		return points;
	}

	/**
	 * Reads the attributes exactly as fillShape does, so a change to the keys or defaults must be
	 * made in both for the outline to stay on the fill.
	 */
	@Override
	public void outlineShape(Graphics graphics, ElementVisualization visualization,
			AcmeCategory elementCategory, IAttributeBearer attributes) {
		Point center = null;
		Dimension size = null;
		double rotation = 0.0;
	    if (attributes.hasPoint("DRAWING_CENTER")) {
	    	center = attributes.getPoint("DRAWING_CENTER");  }
	    else { center = new Point(100,100); }
	    if (attributes.hasDimension("DRAWING_SIZE")) {
	    	size = attributes.getDimension("DRAWING_SIZE"); }
	    else { size = new Dimension(20,20); }
	    if (attributes.hasDouble("DRAWING_ROTATION")) {
	    	rotation = attributes.getDouble("DRAWING_ROTATION"); }
	    PositionConstant direction = null;
	    if (attributes.hasObject("FILTER_DIRECTION")) {
	    	direction = (PositionConstant) attributes.getObject("FILTER_DIRECTION"); }
		if (!(visualization instanceof ElementVisualization))
			throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
		Rectangle r = new Rectangle(center,size);  r.translate(-(r.getSize().width/2), -(r.getSize().height/2));
		PointList points = createFilter(null, r, direction, rotation);
		graphics.pushState();
		graphics.setForegroundColor(visualization.getOutlineColor());
		graphics.drawPolygon(points);
		graphics.popState();
	}


}
