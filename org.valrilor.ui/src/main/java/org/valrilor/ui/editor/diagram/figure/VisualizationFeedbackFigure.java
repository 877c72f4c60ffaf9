/*
 * Paints a temporary shape for an element from three drawing attributes (center, size and
 * rotation) kept in a local attribute map layered over the element's own attribute bearer.
 * setMoveDelta and setSizeDelta rebuild those attributes from the bearer's values, scaled by zoom,
 * plus the drag offset or resize amount. setResizeDirection must be called before setSizeDelta so
 * the right side is moved. setBounds widens the given bounds to cover the rotated drawing, and
 * painting is handed to the visualization's strategy with the same map.
 */
package org.valrilor.ui.editor.diagram.figure;

import com.swtdesigner.SWTResourceManager;

import java.util.Set;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.valrilor.ui.editor.diagram.visualization.VisualizationAttribute;
import org.valrilor.ui.util.AttributeMap;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Color;

public class VisualizationFeedbackFigure extends Shape {
	
	
	
	private final ElementVisualization _vis;

	private VisualInformation _visinfo;

	private double _rotation;

	AcmeCategory m_category;

	/**
	 * Holds the center, size and rotation computed during a drag; the constructor makes the
	 * element's bearer its delegate, and this map is what setBounds and the painting strategy
	 * read.
	 */
	AttributeMap attributeMap = new AttributeMap();
	
	/**
	 * The bearer kept unwrapped, so setMoveDelta and setSizeDelta start from the bearer's values
	 * rather than from the map's earlier results.
	 */
	IAttributeBearer attributeDelegate = null;
	
	Set<VisualizationAttribute> att;
	
	/**
	 * Stays NONE until setResizeDirection is called; with NONE, setSizeDelta matches no case and
	 * stores the zoomed center and size unchanged.
	 */
	int resizeDirection = PositionConstants.NONE;
	
    private static Color greyColor = SWTResourceManager.getColor(31, 31, 31);

	/**
	 * Factor applied to the bearer's center and size so they match the delta coordinates; with
	 * zoom 2 a center of (10, 20) becomes (20, 40).
	 */
	private double zoom = 1.0;

	public VisualizationFeedbackFigure(ElementVisualization vis, AcmeCategory category, IAttributeBearer attributes, double zoom) {
		_vis = vis;
		_visinfo = VisInfoManager.getVisInfoForCategory(category);
		this.m_category = category;
		attributeMap.setDelegate(attributes);
		this.attributeDelegate = attributes;
		this.zoom = zoom;
	}

	/**
	 * Return a bright version of the passed color component.
	 */
	private int lighten(int red) {
		return (int) Math.min(red * 1.25, 255);
	}


	@Override
	public Rectangle getBounds() {
		return super.getBounds();
	}
	
	@Override
	public void setBounds(Rectangle rect) {
		rect = rect.getCopy();
		// Without both a center and a size, the rectangle is used as given.
		if (attributeMap.hasPoint("DRAWING_CENTER") && attributeMap.hasDimension("DRAWING_SIZE")) {
			Dimension size = attributeMap.getDimension("DRAWING_SIZE").getCopy();
			Point center = attributeMap.getPoint("DRAWING_CENTER").getCopy();
			double rotation = 0;
			if (attributeMap.hasDouble("DRAWING_ROTATION")) {
				rotation = ((Double)attributeMap.getDouble("DRAWING_ROTATION")).doubleValue();
			}
			// Half extents of the rotated drawing's bounding box
			double w = (Math.abs(size.width*Math.cos(rotation)) + Math.abs(size.height*Math.sin(rotation)))/2;
			double h = (Math.abs(size.width*Math.sin(rotation)) + Math.abs(size.height*Math.cos(rotation)))/2;
			// Union with two opposite corners of that box: a 100x50 drawing rotated by pi/2 around
			// (200, 100) gives w 25 and h 50, so (175, 50) and (225, 150) are added.
			rect.union((int)(center.x - w), (int)(center.y-h));
			rect.union((int)(center.x + w), (int)(center.y+h));
		}
		super.setBounds(rect);
	}

	public VisualizationFeedbackFigure(ElementVisualization vis, double rotation, AcmeCategory category, IAttributeBearer attributes, double zoom) {
		this(vis, category, attributes, zoom);
		_rotation = rotation;
		_visinfo.setRotation(rotation);
	}

	private Point moveDelta = new Point(0, 0);
	private Dimension sizeDelta = new Dimension(0, 0);
	private static final String MOVE_DELTA = "move";

	public void setMoveDelta(final Point p) {
		moveDelta = p.getCopy();
		// The center is scaled before the drag is added: with zoom 2 and p of (5, 0), a center of
		// (10, 20) becomes (25, 40).
		if (attributeDelegate.hasPoint("DRAWING_CENTER")) {
			Point center = attributeDelegate.getPoint("DRAWING_CENTER").getCopy();
			center.scale(this.zoom);
			center.translate(p);
			attributeMap.put("DRAWING_CENTER", center);			
		} else {
			attributeMap.put("DRAWING_CENTER", new Point(0,0));
		}
		// Size is rewritten too, so a move replaces any size an earlier resize put in the map.
		Dimension size = attributeDelegate.getDimension("DRAWING_SIZE").getCopy();
		size.scale(this.zoom);
		attributeMap.put("DRAWING_SIZE", size);
	}

	public void setSizeDelta(final Dimension d) {
		Point center = attributeDelegate.getPoint("DRAWING_CENTER").getCopy();
		center.scale(this.zoom);
		Dimension size = attributeDelegate.getDimension("DRAWING_SIZE").getCopy();
		size.scale(this.zoom);
		Dimension delta = d.getCopy();
		// Copies the rotation into the map so the strategy paints the resized shape at the
		// element's angle.
		if (attributeDelegate.hasDouble("DRAWING_ROTATION")) {
			Double rot = (Double)attributeDelegate.getDouble("DRAWING_ROTATION");
			if (rot != null) {
				attributeMap.put("DRAWING_ROTATION", rot);
			}
		}
		boolean translate = true;
		// A role keeps its center and grows by twice the delta, so each side moves by the full
		// delta; an EAST drag of width 20 grows it by 40 with the center fixed.
		if (m_category == AcmeCategory.ACME_ROLE) {
			translate = false;
			delta.scale(2);
		}
		// For other elements the center shifts by half the delta toward the dragged side, leaving
		// the opposite side fixed: an EAST drag of 20 on a 100-wide shape centered at x 50 gives
		// width 120 centered at 60, so the left edge stays at 0.
		switch (resizeDirection) {
		case PositionConstants.NORTH:
			Point p = new Point(0, delta.height/2);
			if (translate) {
				center.translate(p.x, -p.y);
			}
			size.expand(delta);
			break;
		case PositionConstants.SOUTH:
			p = new Point(0, delta.height/2);
			if (translate) {
				center.translate(p.x, p.y);
			}
			size.expand(delta);
			break;
		case PositionConstants.WEST:
			p = new Point(delta.width/2, 0);
			if (translate) {
				center.translate(-p.x, p.y);
			}
			size.expand(delta);
			break;
		case PositionConstants.NORTH_WEST:
			p = new Point(delta.width/2, delta.height/2);
			if (translate) {
				center.translate(-p.x, -p.y);
			}
			size.expand(delta);
			break;
		case PositionConstants.SOUTH_WEST:
			p = new Point(delta.width/2, delta.height/2);
			if (translate) {
				center.translate(-p.x, p.y);
			}
			size.expand(delta);
			break;
		case PositionConstants.EAST:
			p = new Point(delta.width/2, 0);
			if (translate) {
				center.translate(p.x, p.y);
			}
			size.expand(delta);
			break;
		case PositionConstants.NORTH_EAST:
			p = new Point(delta.width/2, delta.height/2);
			if (translate) {
				center.translate(p.x, -p.y);
			}
			size.expand(delta);
			break;
		case PositionConstants.SOUTH_EAST:
			p = new Point(delta.width/2, delta.height/2);
			if (translate) {
				center.translate(p.x, p.y);
			}
			size.expand(delta);
			break;
		}
		attributeMap.put("DRAWING_CENTER", center);
		attributeMap.put("DRAWING_SIZE", size);
	}
	
	private Point rotPoint(double rotation, Point p) {
        double hypotenuse = Math.sqrt(p.x*p.x + p.y*p.y);
        double angle = -Math.atan2(p.y, p.x);
        angle -= rotation;
        p.x = (int) (Math.cos(angle)*hypotenuse);
        p.y = (int) (Math.sin(angle)*hypotenuse);
        return p;		
	}

	@Override
	protected void fillShape(Graphics graphics) {
		// Paints only when the strategy finds every attribute it needs in the map; otherwise it
		// logs and draws nothing.
		if (_vis.getVisualizationStrategy().containsRequiredAttributes(this.attributeMap)) {
			_vis.getVisualizationStrategy().fillShape(graphics, _vis, this.m_category, this.attributeMap);
		} else {
			Debug.errorln("VisualizationFeedbackFigure.fillShape was unable to paint due to missing attributes.");
		}
	}

	@Override
	protected void outlineShape(Graphics graphics) {
		if (_vis.getVisualizationStrategy().containsRequiredAttributes(this.attributeMap)) {
			_vis.getVisualizationStrategy().outlineShape(graphics, _vis, this.m_category, this.attributeMap);
		} else {
			Debug.errorln("VisualizationFeedbackFigure.outlineShape was unable to paint due to missing attributes.");
		}
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
	}

	/**
	 * Takes a PositionConstants value, which setSizeDelta reads to choose which side moves.
	 */
	public void setResizeDirection(int direction) {
		this.resizeDirection  = direction;
	}

}
