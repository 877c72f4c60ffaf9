/*
 * Provides a shared base for strategies that draw status icons over an element and work out
 * drawing geometry from bearer attributes. decorateShape gets the element's center and size
 * through getCenter and getSize. It then places error, warning and has-representation icons at its
 * top corners according to three boolean attributes. The geometry helpers prefer DRAWING_*
 * attributes on the bearer and fall back to the visual information. Border queries return an empty
 * list or null, and appliesTo, fillShape and outlineShape are left to subclasses.
 */
package org.valrilor.ui.editor.diagram.visualization.strategy;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.valrilor.ui.editor.diagram.visualization.BorderRay;
import org.valrilor.ui.editor.diagram.visualization.BorderRegion;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.editor.diagram.visualization.VisualizationKey;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Image;

/**
 * IASVisualizationStrategy implementation for rendering element decorations.
 * Doesn't fill or outline.
 * 
 */
public abstract class DecorationStrategy
    implements IASVisualizationStrategy
{

  // ======================================================================
  // IASVisualizationStrategy : Methods
  // ======================================================================

  @Override
  public void decorateShape( Graphics g, ElementVisualization elementVisualization,
      VisualInformation visInfo, AcmeCategory category, IAttributeBearer attributeBearer )
  {
    // Both helpers return copies, so building icon positions below never changes the point or size
    // stored in the bearer or the visual information.
    Point center = getCenter( visInfo, attributeBearer );
    Dimension size = getSize( visInfo, attributeBearer );

    // Recorded even when visInfo is null, so the warning offset always reflects whether an error
    // was signaled.
    boolean errorSignaled = false;

    // add generic error signaling
    if ( attributeBearer.hasBoolean( VisualizationKey.SIGNAL_ERROR )
        && attributeBearer.getBoolean( VisualizationKey.SIGNAL_ERROR ) )
    {
      errorSignaled = true;
      // A non-null visInfo keeps getCenter and getSize from reaching their null returns, so this
      // check also keeps center and size from being null. The icon goes at the top-left corner
      // inset by 2: center (100,100) and size 40x30 give (82,87); halving is integer division, so
      // width 41 also subtracts 20.
      if ( visInfo != null )
      {
        Point p = center.getCopy();
        p.translate( 2 - size.width / 2, 2 - size.height / 2 );
        g.drawImage( ImageManager.getIcon( "ID_ERROR" ), p );
      }
    }

    // generic warning signaling, placed below the error icon if both are shown
    if ( attributeBearer.hasBoolean( VisualizationKey.SIGNAL_WARNING )
        && attributeBearer.getBoolean( VisualizationKey.SIGNAL_WARNING ) )
    {
      if ( visInfo != null )
      {
        Point p = center.getCopy();
        // With an error icon above it, the warning moves down 18 pixels: for the same center and
        // size its y becomes 100+20-15 = 105 instead of 87.
        p.translate( 2 - size.width / 2, ( errorSignaled ? 20 : 2 ) - size.height / 2 );
        g.drawImage( ImageManager.getIcon( "ID_WARNING" ), p );
      }
    }

    // has rep signaling
    if ( attributeBearer.hasBoolean( VisualizationKey.SIGNAL_HASREP )
        && attributeBearer.getBoolean( VisualizationKey.SIGNAL_HASREP ) )
    {
      if ( visInfo != null )
      {
        Point p = center.getCopy();
        Image image = ImageManager.getIcon( "ID_HASREP" );
        // Right-aligns the icon inside the top-right corner using the icon's own width: for width
        // 40 and a 16-pixel icon, x = 100+20-16-2 = 102.
        p.translate( size.width / 2 - image.getBounds().width - 2, 2 - size.height / 2 );
        g.drawImage( image, p );
      }
    }
  }

  @Override
  public boolean containsRequiredAttributes( IAttributeBearer bearer )
  {
    // DRAWING_CENTER and DRAWING_SIZE must both be present; neither one alone is enough.
    if ( bearer.hasPoint( VisualizationKey.DRAWING_CENTER ) &&
        bearer.hasDimension( VisualizationKey.DRAWING_SIZE ) )
      return true;

    return false;
  }

  @Override
  public Set<String> missingAttributeKeys( IAttributeBearer bearer )
  {
    // Returns the empty set whatever the bearer holds; that set is immutable, so callers must not
    // add to it.
    return Collections.emptySet(); 
  }

  @Override
  public Set<String> handleableAttributeKeys( IAttributeBearer bearer )
  {
    // Likewise reports no handled keys, in an immutable empty set.
    return Collections.emptySet();
  }

  /**
   * Ignores DRAWING_SCALE and returns null only when the bearer has no size and visinfo is null.
   */
  protected Dimension getSize( VisualInformation visinfo, IAttributeBearer bearer )
  {
    if ( bearer.hasDimension( VisualizationKey.DRAWING_SIZE ) )
    {
      return bearer.getDimension( VisualizationKey.DRAWING_SIZE ).getCopy();
    }
    else if ( visinfo != null )
    {
      return visinfo.getSize().getCopy();
    }

    return null;
  }

  protected Dimension getSize( IAttributeBearer bearer )
  {
    if ( bearer.hasDimension( VisualizationKey.DRAWING_SIZE ) )
    {
      if ( bearer.hasDouble( VisualizationKey.DRAWING_SCALE ) )
      {
        // getCopy comes first because draw2d's scale changes the dimension in place: a stored
        // 40x30 with scale 1.5 returns 60x45 while the stored size stays 40x30.
        return bearer.getDimension( VisualizationKey.DRAWING_SIZE ).getCopy().scale(
            bearer.getDouble( VisualizationKey.DRAWING_SCALE ) );
      }
      return bearer.getDimension( VisualizationKey.DRAWING_SIZE ).getCopy();
    }
    // Returns null without DRAWING_SIZE, even when a scale is set.
    return null;
  }

  protected Point getCenter( VisualInformation visinfo, IAttributeBearer bearer )
  {
    if ( bearer.hasPoint( VisualizationKey.DRAWING_CENTER ) )
    {
      return bearer.getPoint( VisualizationKey.DRAWING_CENTER ).getCopy();
    }
    else if ( visinfo != null )
    {
      return visinfo.getLocation().getCopy();
    }

    return null;
  }

  /**
   * Rotation comes from the bearer first, then from visinfo, and is 0 when both are absent.
   */
  protected double getRotation( VisualInformation visinfo, IAttributeBearer bearer )
  {
    if ( bearer.hasDouble( VisualizationKey.DRAWING_ROTATION ) )
    {
      return bearer.getDouble( VisualizationKey.DRAWING_ROTATION );
    }
    else if ( visinfo != null )
    {
      return visinfo.getRotation();
    }
    return 0;
  }

  @Override
  public List<BorderRegion> getBorderRegions( ElementVisualization visualization, IAttributeBearer attributeBearer )
  {
    // A new empty list is made on each call, so a caller that adds to it affects no one else.
    List<BorderRegion> result = new LinkedList<BorderRegion>();
    return result;
  }

  @Override
  public BorderRay getNearestBorderRay( ElementVisualization visualization, IAttributeBearer attributeBearer,
      Point location )
  {
    // Decorations expose no border, so callers must handle a null ray here and from
    // getBorderRayAtLocation.
    return null;
  }

  @Override
  public BorderRay getBorderRayAtLocation( BorderRegion region, BorderRay position, double length )
  {
    return null;
  }

}
