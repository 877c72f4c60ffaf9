/*
 * Draws an element as a four-point diamond, possibly rotated, whose horizontal and vertical
 * half-axes come from the element's size. fillShape and outlineShape take center, size and
 * rotation from the attribute bearer, with fixed fallbacks. They build a rectangle centered on
 * that point, pass it to createDiamond, and paint the resulting polygon with the visualization's
 * fill or outline color. Icon decorations and geometry helpers come from DecorationStrategy.
 */
package org.valrilor.ui.editor.diagram.visualization.strategy;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.editor.diagram.visualization.VisualizationKey;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * IASVisualizationStrategy implementation for rendering ACME elements as diamonds.
 * 
 */
public class DiamondVisualizationStrategy
  extends org.valrilor.ui.editor.diagram.visualization.strategy.DecorationStrategy 
  implements IASVisualizationStrategy
{

//  ======================================================================
//   IASVisualizationStrategy : Methods
//  ======================================================================

  @Override
  public boolean appliesTo( AcmeCategory modelElement )
  {
    // Accepts components, connectors, ports and roles; every other category returns false.
    if ( modelElement == AcmeCategory.ACME_COMPONENT ||
         modelElement == AcmeCategory.ACME_CONNECTOR ||
         modelElement == AcmeCategory.ACME_PORT ||
         modelElement == AcmeCategory.ACME_ROLE )
      return true;
    return false;
  }

  @Override
  public void fillShape( Graphics g, ElementVisualization visualization, AcmeCategory category,
      IAttributeBearer attributeBearer )
  {
    Point center = null;
    Dimension size = null;
    double rotation = 0.0;
    
    if (attributeBearer.hasPoint( VisualizationKey.DRAWING_CENTER ) )
    {
      center = attributeBearer.getPoint( VisualizationKey.DRAWING_CENTER );
    }
    else
    {
      // Without DRAWING_CENTER the diamond is drawn around (100,100), and without DRAWING_SIZE it
      // is 20x20.
      center = new Point(100, 100);
    }

    if (attributeBearer.hasDimension( VisualizationKey.DRAWING_SIZE ) )
    {
      size = attributeBearer.getDimension( VisualizationKey.DRAWING_SIZE );
    }
    else
    {
      size = new Dimension(20, 20);
    }

    // Rotation is in radians, since createDiamond passes it to Math.cos and Math.sin; when absent
    // it stays 0.
    if ( attributeBearer.hasDouble( VisualizationKey.DRAWING_ROTATION ) )
    {
      rotation = attributeBearer.getDouble( VisualizationKey.DRAWING_ROTATION );
    }

    // The parameter is already typed ElementVisualization, so this test fails only for null, which
    // is rejected here before any color is read.
    if ( !(visualization instanceof ElementVisualization) )
    {
      throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that" +
      		" is not an element visualization.");
    }
    
    // The rectangle starts with its top-left corner at the center point and is then shifted back
    // by half its size: center (100,100) and 20x20 give bounds (90,90,20,20), whose center is the
    // original point again; the bearer's point is only read.
    Rectangle r = new Rectangle(center, size);
    r.translate( -r.width/2, -r.height/2 );
    PointList points = createDiamond(null, r, size, rotation);
    // pushState and popState restore the graphics state after painting, so the fill color does not
    // carry into later drawing.
    g.pushState();
    g.setBackgroundColor(visualization.getFillColor());
    g.fillPolygon(points);
    g.popState();
  }

  @Override
  public void outlineShape( Graphics g, ElementVisualization visualization, AcmeCategory category,
      IAttributeBearer attributeBearer )
  {
    Point center = null;
    Dimension size = null;
    double rotation = 0.0;
    
    if (attributeBearer.hasPoint( VisualizationKey.DRAWING_CENTER ) )
    {
      center = attributeBearer.getPoint( VisualizationKey.DRAWING_CENTER );
    }
    else
    {
      center = new Point(100, 100);
    }

    if (attributeBearer.hasDimension( VisualizationKey.DRAWING_SIZE ) )
    {
      size = attributeBearer.getDimension( VisualizationKey.DRAWING_SIZE );
    }
    else
    {
      size = new Dimension(20, 20);
    }

    if ( attributeBearer.hasDouble( VisualizationKey.DRAWING_ROTATION ) )
    {
      rotation = attributeBearer.getDouble( VisualizationKey.DRAWING_ROTATION );
    }

    if ( !(visualization instanceof ElementVisualization) )
    {
      throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that" +
          " is not an element visualization.");
    }
    
    // Same geometry as fillShape; only the foreground color and drawPolygon differ.
    Rectangle r = new Rectangle(center, size);
    r.translate( -r.width/2, -r.height/2 );
    PointList points = createDiamond(null, r, size, rotation);
    g.pushState();
    g.setForegroundColor(visualization.getOutlineColor());
    g.drawPolygon(points);
    g.popState();
  }


  public PointList createDiamond (PointList points, Rectangle r, Dimension size, double rotation)
  {
    // A null list is replaced by a new one, and a null size falls back to the rectangle's size; r
    // itself supplies only the center.
    if ( points == null ) points = new PointList();
    if ( size == null ) size = r.getSize();
    
    // The half-width reaches the vertices at angles 0 and π, and the half-height those at π/2 and
    // 3π/2. So a 20x20 diamond at (100,100) with no rotation gets (110,100), (100,110), (90,100),
    // (100,90); draw2d's y axis points down, so the second vertex lies below the center.
    double r1 = size.width/2.0;
    double r2 = size.height/2.0;
    Point center = r.getCenter();
    
    // Rotation is added to every vertex angle: for size 40x20 and rotation π/2 the vertices become
    // (100,120), (90,100), (100,80), (110,100), which turns the long axis vertical.
    double alpha1 = 0 + rotation;
    double alpha2 = (Math.PI/2) + rotation;
    double alpha3 = Math.PI + rotation;
    double alpha4 = (3*Math.PI/2) + rotation;
    
    Point p1 = null;
    Point p2 = null;
    Point p3 = null;
    Point p4 = null;
    
    p1 = new Point (Math.round(center.x + (r1 * Math.cos( alpha1)) ), 
                    Math.round(center.y + (r1 * Math.sin( alpha1))) );
    p2 = new Point (Math.round(center.x + (r2 * Math.cos( alpha2)) ),
                    Math.round(center.y + (r2 * Math.sin( alpha2))) );
    p3 = new Point (Math.round(center.x + (r1 * Math.cos( alpha3)) ), 
                    Math.round(center.y + (r1 * Math.sin( alpha3))) );
    p4 = new Point (Math.round(center.x + (r2 * Math.cos( alpha4)) ),
                    Math.round(center.y + (r2 * Math.sin( alpha4))) );
    
    // Any points already in a supplied list are discarded, so the list ends with exactly these
    // four vertices.
    points.removeAllPoints();
    points.addPoint(p1);
    points.addPoint(p2);
    points.addPoint(p3);
    points.addPoint(p4);
    
    return points;
  }
}
