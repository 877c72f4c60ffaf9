package org.valrilor.ui.editor.diagram.visualization;

import java.util.List;
import java.util.Set;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Point;

/**
 * Implement this to add a custom strategy for visualizing ACME elements.
 * 
 * A strategy must be able to draw fill an outline for a visual representation of the ACME model element. 
 * 
 * NOTE that when a strategy draws fill and outline, it is given the visual information for the element, as well as attributes.
 * 
 */
public interface IASVisualizationStrategy {

  /**
   * Checks ACME category of the element to ensure it is applicable.
   * @param category the ACME category
   * @return true if this strategy applies to this category
   */
  public boolean appliesTo(AcmeCategory category);

//  ======================================================================
//  IASVisualizationStrategy : Methods
//  ======================================================================

  /**
   * Draws the fill using the given graphics.
   * 
   * @param g the Graphics object with which to draw
   * @param visualization the element visualization that requested this to be drawn
   * @param category the ACME category of the ACME element
   * @param attributeBearer the attribute bearer to get information from
   */
  public abstract void fillShape(Graphics g, ElementVisualization visualization, AcmeCategory category,
      IAttributeBearer attributeBearer);

  /**
   * Draws the outline using the given graphics.
   * 
   * @param g the Graphics object with which to draw
   * @param visualization the element visualization that requested this to be drawn
   * @param category the ACME category of the ACME element
   * @param attributeBearer the attribute bearer to get information from
   */
  public abstract void outlineShape(Graphics g, ElementVisualization visualization, AcmeCategory category,
      IAttributeBearer attributeBearer);
  
  /**
   * Draws decorations in the given graphics.
   * 
   * @param g the Graphics object with which to draw
   * @param visualization the element visualization that requested this to be drawn
   * @param visinfo the visual information of the element
   * @param category the ACME category of the ACME element
   * @param attributeBearer the attribute bearer to get information from
   */
  public abstract void decorateShape(Graphics g, ElementVisualization visualization, VisualInformation visinfo, AcmeCategory category,
      IAttributeBearer attributeBearer);
  
  /**
   * Returns true if the give IAttributeBearer contains all the required attributes for this strategy.
   */
  public abstract boolean containsRequiredAttributes(IAttributeBearer bearer);
  
  /**
   * Returns a Set of the missing required attribute keys for this strategy.
   */
  public abstract Set<String> missingAttributeKeys(IAttributeBearer bearer);
  
  /**
   * Returns a set of the given attribute keys handled by this base strategy.
   * 
   * @param bearer to pull attributes from
   * @return the set of handled attributes 
   */
  public abstract Set<String> handleableAttributeKeys(IAttributeBearer bearer);
  
  /**
   * Returns the border regions of the drawn shape. DecorationStrategy returns a new empty list
   * rather than null, and so does every subclass that does not override it.
   */
  public abstract List<BorderRegion> getBorderRegions(ElementVisualization visualization, IAttributeBearer attributeBearer);
  
  /**
   * Returns the border ray nearest the given location. DecorationStrategy and
   * DiamondVisualizationStrategy return null here, so callers must handle a null result.
   */
  public abstract BorderRay getNearestBorderRay(ElementVisualization visualization, IAttributeBearer attributeBearer, Point location);
  
  /**
   * Return a border ray at the location in the given border region.  The location is given
   * as a ratio of the length of the region.
   * 
   * NOTE:  many strategies won't support this and return null.
   */
  public abstract BorderRay getBorderRayAtLocation(BorderRegion region, BorderRay position, double length);
}
