package org.valrilor.ui.editor.diagram.visualization;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;

/**
 * An IASVisualizationDecoration is generated from an IASVisualizationStrategy.
 * This interface defines the minimum functionality for all visualization decorations.
 */
public interface IASVisualizationDecoration {
  
  /**
   * Get the X position of the Decoration
   * 
   * @return X position of the Decoration
   */
  int getX ();
  
  /**
   * Get the Y position of the Decoration
   * 
   * @return Y position of the Decoration
   */
  int getY();
  
  /**
   * Draw the visualization decoration with the given graphics
   * 
   * @param location The location of the Decoration
   * @param size The size of the Decoration
   * @param g the graphics object to draw on
   */
  void drawDecoration( Point location, Dimension size, Graphics g );
}
