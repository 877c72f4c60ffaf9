/*
 * Shows a palette separator as a clickable labelled header that collapses and expands the entries
 * it manages. Clicking the figure flips the expanded state, copies it into the figure and sets
 * each managed entry's visibility; an open-property change from the separator model does the same.
 * The expanded flag lives both in the edit part and in the figure, and setExpanded keeps the two
 * in step. While active, the edit part listens to its model for property changes.
 */
package org.valrilor.ui.editor.diagram.palette;

import com.swtdesigner.SWTResourceManager;

import java.util.Iterator;
import java.util.List;

import org.valrilor.ui.AcmeUIPlugin;
import org.eclipse.draw2d.ChangeEvent;
import org.eclipse.draw2d.ChangeListener;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.internal.ui.palette.editparts.PaletteEditPart;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;

public class ValriLorPaletteSeparatorEditPart extends PaletteEditPart implements IPropertyChangeListener {

  private boolean _expanded = true;

  /**
   * I'm using a static font as a poor man's flyweight.  There should be a better solution.
   *
   */
  private static class SeparatorFigure extends Clickable {
    /**
     * Shared by all separator figures; the static initializer sets it when the class loads, before
     * any constructor measures text with it.
     */
    private static Font FONT;
 
    String label = null;
    boolean _expanded = true;
    private int _neededHeight;
    
    public SeparatorFigure(PaletteEntry entry) {
          label = entry.getLabel();
          _neededHeight = FigureUtilities.getTextExtents(label, FONT).height;
    }
    
    public Dimension getPreferredSize(int wHint, int hHint) {
      // Ignores the height hint: the height is the label's text height plus 2 pixels, and the
      // width is whatever was asked for.
      return new Dimension(wHint, _neededHeight+2);
    }
    
    private boolean _mouseOver = false;
    
    static {
        // A 7-point font by default, 9-point on Mac.
        int size = 7;
        if (AcmeUIPlugin.MAC_PLATFORM) {
            size = 9;
        }
        FONT = SWTResourceManager.getFont(AcmeUIPlugin.getDefaultFontName(), size, SWT.NORMAL);
    }

    /**
     * Trims 1 pixel at top and bottom, 3 on the left and 4 on the right before drawing.
     */
    private static final Insets CROP = new Insets(1,3,1,4);
    protected void paintFigure (Graphics g)
    {
      Rectangle r = getBounds().getCropped(CROP);
      g.pushState();
      if (label != null) {
        if(!_mouseOver)
          g.setForegroundColor(ColorConstants.buttonDarker);
        else
          g.setForegroundColor(ColorConstants.buttonDarkest);
        g.setFont(FONT);
        Dimension textSize = FigureUtilities.getStringExtents(label, FONT);
        int centerY = r.getCenter().y;
        // Expanded draws a downward-pointing triangle and collapsed a right-pointing one, both 5
        // pixels wide at the left edge.
        if(_expanded) {
          PointList points = new PointList();
          points.addPoint(r.getLeft().x, centerY-2);
          points.addPoint(r.getLeft().x+5, centerY-2);
          points.addPoint(r.getLeft().x+3, centerY+3);
          g.drawPolygon(points);
        }
        else {
          PointList points = new PointList();
          points.addPoint(r.getLeft().x, centerY-2);
          points.addPoint(r.getLeft().x, centerY+3);
          points.addPoint(r.getLeft().x+5, centerY);
          g.drawPolygon(points);
        }
          
        // The rule starts 10 pixels plus the label width from the left, just past the text drawn
        // at 11 pixels, and runs to the right edge.
        g.drawLine(r.getLeft().x+10+textSize.width, centerY, r.getRight().x, centerY);
        g.drawText(label, r.getLeft().x+11, r.getTop().y);
      }
      else {
        g.setForegroundColor(ColorConstants.buttonDarker);
        g.drawLine(r.getLeft().x,
            r.getCenter().y,
            r.getRight().x,
            r.getCenter().y);
      }
      // Restores the graphics state saved before the color and font were changed.
      g.popState();
    }
    
    public void setMouseOver(boolean b) {
      _mouseOver = b;
      repaint();
    }
  }
  
  public ValriLorPaletteSeparatorEditPart(PaletteEntry model)
  {
      super(model);
      // setModel comes before setExpanded, which calls getFigure and so builds the figure from
      // getModel().
      setModel(model);
      setExpanded( ( (ValriLorPaletteSeparator) model ).isOpen() );
  }
  
  protected IFigure createFigure()
  {
    final SeparatorFigure separatorFigure = new SeparatorFigure((PaletteEntry)getModel());
    separatorFigure.addChangeListener( new ChangeListener() {

      public void handleStateChanged( ChangeEvent event )
      {
        // A press toggles the state; any other change only updates the hover color.
        if(separatorFigure.getModel().isPressed()) {
          setExpanded(!isExpanded());
          separatorFigure._expanded = isExpanded();
          // expand is what hides or shows the managed entries; the separator model's open flag is
          // not written here.
          expand();
        }
        else if( separatorFigure.getModel().isMouseOver() ) {
          separatorFigure.setMouseOver(true);
        }
        else if( !separatorFigure.getModel().isMouseOver() ) {
          separatorFigure.setMouseOver(false);
        }
      }
      
    });
    // Sets the managed entries' visibility from the edit part's flag as soon as the figure is
    // built.
    expand();
    return separatorFigure;
  }

  boolean isExpanded()
  {
    return _expanded;
  }

  /**
   * Keeps the figure's copy of the flag equal to this one, since the figure's copy decides which
   * triangle is drawn; getFigure creates the figure on its first call.
   */
  void setExpanded( boolean expanded )
  {
    _expanded = expanded;
    ((SeparatorFigure)getFigure())._expanded = expanded;
  }
  
  /**
   * Sets the visibility of the managed entries to this separator.
   */
  void expand() {
    ValriLorPaletteSeparator model = (ValriLorPaletteSeparator) getModel();
    List managed = model.getManaged();
    Iterator iter = managed.iterator();
    while ( iter.hasNext() ) {
      PaletteEntry entry = (PaletteEntry) iter.next();
      entry.setVisible(isExpanded());
    }
  }
  
  public void propertyChange(PropertyChangeEvent evt)
  {
    String property = evt.getProperty();
    if (property.equals("Name")) { //$NON-NLS-1$
      refreshVisuals();
    } else if (property.equals(ValriLorPaletteSeparator.PROPERTY_OPEN)) {
      // The separator model fires this with the new open state as a Boolean.
      boolean expanded = ((Boolean)evt.getNewValue()).booleanValue();
      setExpanded(expanded);
      expand();
    }
  }

  public void activate() 
  {
      super.activate();
      PaletteEntry model = (PaletteEntry) getModel();
      // Listening starts after the superclass activates and stops before it deactivates, so events
      // are handled only while the edit part is active.
      model.addPropertyChangeListener(this);
  }

  public void deactivate() 
  {
      PaletteEntry model = (PaletteEntry) getModel();
      model.removePropertyChangeListener(this);
      super.deactivate();
  }
  
  protected void refreshVisuals() 
  {
      super.refreshVisuals();
  }
  
  
}
