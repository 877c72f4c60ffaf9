/*
 * Paints a folder: a seven-point polygon whose top edge steps up to form a tab over the left third
 * of the element's rectangle. fillShape and outlineShape each read centre, size and rotation from
 * the attributes with the same defaults and centre the rectangle on the centre point. Both build
 * identical point lists, then fill with the fill colour or stroke with the outline colour inside a
 * saved graphics state.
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

public class FolderVisualizationStrategy extends DecorationStrategy implements IASVisualizationStrategy {
	
	/**
	 * True for components, connectors, ports and roles; other categories and null give false.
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
		// Without attributes the folder is 20x20, centred at (100,100), unrotated.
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
		// Fails only when visualization is null, since the parameter's declared type already
		// satisfies the test.
		if (!(visualization instanceof ElementVisualization))
			throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
		Rectangle r = new Rectangle(center,size);  r.translate(-(r.getSize().width/2), -(r.getSize().height/2));
		// The tab height is an eighth of the height, rounded down: 20 gives 2, and heights under 8
		// give 0, which flattens the tab into the top edge.
		int apex = r.height/8;
		// For r=(90,90,20,20) and apex 2 the points run (90,90), (96,90), (96,92), (110,92),
		// (110,110), (90,110), (90,92), and the polygon closes back to (90,90) along the left
		// edge.
		PointList points = new PointList(7);
		// Folder shape: a tab at the top over a rectangular body
		points.addPoint(new Point(r.x,r.y)); 
		points.addPoint(new Point(r.x + r.width/3, r.y));
		points.addPoint(new Point(r.x + r.width/3, r.y + apex));  
		points.addPoint(new Point(r.x + r.width, r.y + apex));  
	    points.addPoint(new Point(r.x + r.width, r.y + r.height));
		points.addPoint(new Point(r.x, r.y + r.height));
		points.addPoint(new Point(r.x, r.y + apex));  
		// Rotation runs on the finished list, and its result replaces that list before drawing.
		if (rotation != 0.0) { points = VisualizationStrategyHelper.rotate(rotation,points); }
		graphics.pushState();
		graphics.setBackgroundColor(visualization.getFillColor());
		graphics.fillPolygon(points);
		graphics.popState();
	}

	/**
	 * Repeats fillShape's geometry point for point; any edit to one shape must be copied to the
	 * other, or the outline will no longer frame the fill.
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
		if (!(visualization instanceof ElementVisualization))
			throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
		Rectangle r = new Rectangle(center,size);  r.translate(-(r.getSize().width/2), -(r.getSize().height/2));
		int apex = r.height/8;
		PointList points = new PointList(7);
		points.addPoint(new Point(r.x,r.y));
		points.addPoint(new Point(r.x + r.width/3, r.y));
		points.addPoint(new Point(r.x + r.width/3, r.y + apex));  
		points.addPoint(new Point(r.x + r.width, r.y + apex));  
	    points.addPoint(new Point(r.x + r.width, r.y + r.height));
		points.addPoint(new Point(r.x, r.y + r.height));
		points.addPoint(new Point(r.x, r.y + apex));  
		if (rotation != 0.0) { points = VisualizationStrategyHelper.rotate(rotation,points); }
		graphics.pushState();
		graphics.setForegroundColor(visualization.getOutlineColor());
		graphics.drawPolygon(points);
		graphics.popState();

	}


}
