/*
 * Paints an ellipse inscribed in a rectangle centred on the element's DRAWING_CENTER, using
 * DRAWING_SIZE for its width and height. Both paint methods read the same attributes with the same
 * defaults, and DRAWING_ROTATION has no effect on the result. Fill and outline each set their
 * colour inside a saved graphics state.
 */
package org.valrilor.ui.editor.diagram.visualization.strategy;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

public class OvalVisualizationStrategy extends DecorationStrategy implements IASVisualizationStrategy {
	
	/**
	 * True for components, connectors, ports and roles, and false for anything else, including
	 * null.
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
		Point center = null;
		Dimension size = null;
		@SuppressWarnings("unused")
		double rotation = 0.0;  // Not used.  
	    if (attributes.hasPoint("DRAWING_CENTER")) {
	    	center = attributes.getPoint("DRAWING_CENTER");  }
	    else { center = new Point(100,100); }
	    if (attributes.hasDimension("DRAWING_SIZE")) {
	    	size = attributes.getDimension("DRAWING_SIZE"); }
	    else { size = new Dimension(20,20); }
	    if (attributes.hasDouble("DRAWING_ROTATION")) {
	    	rotation = attributes.getDouble("DRAWING_ROTATION"); }
		// Given the parameter's declared type, only a null visualization fails this test.
		if (!(visualization instanceof ElementVisualization))
			throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
		graphics.pushState();
		graphics.setBackgroundColor(visualization.getFillColor());
		// Shifting by half the size moves the top-left corner away from the centre: (100,100) with
		// 20x20 gives (90,90).
		Rectangle r = new Rectangle(center,size);  r.translate(-r.width/2, -r.height/2);
		// The fill rectangle grows by one pixel each way because SWT's drawOval covers width+1 by
		// height+1 pixels while fillOval covers only width by height. For 20x20 the fill is 21x21
		// and the outline is drawn from a 20x20 rectangle, so the two line up.
		r.height++;
		r.width++;
		graphics.fillOval(r);
		graphics.popState();
	}

	@Override
	public void outlineShape(Graphics graphics, ElementVisualization visualization,
			AcmeCategory elementCategory, IAttributeBearer attributes) {
		Point center = null;
		Dimension size = null;
		@SuppressWarnings("unused")
		double rotation = 0.0;  // Not used.  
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
		graphics.pushState();
		graphics.setForegroundColor(visualization.getOutlineColor());
		// Kept at the unenlarged size to match the enlarged fill; see the matching step in
		// fillShape.
		Rectangle r = new Rectangle(center,size);  r.translate(-r.width/2, -r.height/2);
		graphics.drawOval(r);
		graphics.popState();
	}


}
