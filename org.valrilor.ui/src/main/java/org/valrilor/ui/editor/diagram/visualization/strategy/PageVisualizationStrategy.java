/*
 * Paints a page: the element's rectangle with its top-right corner cut off diagonally, giving a
 * five-point polygon. fillShape and outlineShape read centre, size and rotation from the
 * attributes with identical defaults and build the same points. The outline also applies the
 * visualization's line style and width. Each method changes the graphics only between pushState
 * and popState.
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

public class PageVisualizationStrategy extends DecorationStrategy implements IASVisualizationStrategy {
	
	/**
	 * True for components, connectors, ports and roles; every other category and null give false.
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
		// Defaults are centre (100,100), size 20x20 and no rotation.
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
		// Only a null visualization fails this test, given the declared type.
		if (!(visualization instanceof ElementVisualization))
			throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
		Rectangle r = new Rectangle(center,size);  r.translate(-(r.getSize().width/2), -(r.getSize().height/2));
		PointList points = new PointList(7);
		// The fold is a fifth of the longer side, used on both axes so the cut runs at 45 degrees:
		// 20x20 gives 4, and 50x20 gives max(10,4)=10.
		int pageFold = Math.max(r.width/5, r.height/5);
		points = new PointList(5);
		// For r=(90,90,20,20) and fold 4 the vertices are (90,90), (106,90), (110,94), (110,110),
		// (90,110); the polygon closes along the left edge.
		points.addPoint(new Point(r.x, r.y));
		points.addPoint(new Point(r.x + r.width - pageFold, r.y));
		points.addPoint(new Point(r.x + r.width, r.y + pageFold));
		points.addPoint(new Point(r.x + r.width, r.y + r.height));
		points.addPoint(new Point(r.x, r.y + r.height));
		// Rotation runs after all five points are placed, and its result replaces the list.
		if (rotation != 0.0) { points = VisualizationStrategyHelper.rotate(rotation, points); }
		graphics.pushState();
		graphics.setBackgroundColor(visualization.getFillColor());
		graphics.fillPolygon(points);
		graphics.popState();
	}

	/**
	 * Builds the same points as fillShape, so both must change together for the outline to match
	 * the fill.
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
		PointList points = new PointList(7);
		int pageFold = Math.max(r.width/5, r.height/5);
		points = new PointList(5);
		points.addPoint(new Point(r.x, r.y));
		points.addPoint(new Point(r.x + r.width - pageFold, r.y));
		points.addPoint(new Point(r.x + r.width, r.y + pageFold));
		points.addPoint(new Point(r.x + r.width, r.y + r.height));
		points.addPoint(new Point(r.x, r.y + r.height));
		if (rotation != 0.0) { points = VisualizationStrategyHelper.rotate(rotation, points); }
		graphics.pushState();
		graphics.setForegroundColor(visualization.getOutlineColor());
		// Line style and width are set only for the outline, and popState restores the earlier
		// values so later drawing is unaffected.
		graphics.setLineStyle(visualization.getOutlineStyle());
		graphics.setLineWidth(visualization.getOutlineWidth());
		graphics.drawPolygon(points);
		graphics.popState();
	}


}
