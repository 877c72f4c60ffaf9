/*
 * Holds string constants used as attribute keys on an attribute bearer; each constant's value is
 * the same as its own name.
 */
package org.valrilor.ui.editor.diagram.visualization;

public class VisualizationKey {

  public static final String FILTER_DIRECTION = "FILTER_DIRECTION";
  
  public static final String TRIANGLE_ORIENTATION = "TRIANGLE_ORIENTATION";
  
  public static final String SIGNAL_ERROR = "SIGNAL_ERROR";
  
  public static final String SIGNAL_WARNING = "SIGNAL_WARNING";
  
  public static final String SIGNAL_HASREP = "SIGNAL_HASREP";
  
  /**
   * DecorationStrategy requires DRAWING_SIZE and DRAWING_CENTER together before it reports a
   * bearer as complete.
   */
  public static final String DRAWING_SIZE = "DRAWING_SIZE";
  
  public static final String DRAWING_CENTER = "DRAWING_CENTER";
  
  public static final String DRAWING_SCALE = "DRAWING_SCALE";
  
  public static final String DRAWING_ROTATION = "DRAWING_ROTATION";
  
  
  
  
  /**
   * The private constructor keeps this constants holder from being instantiated.
   */
  private VisualizationKey() {
    
  }
}
