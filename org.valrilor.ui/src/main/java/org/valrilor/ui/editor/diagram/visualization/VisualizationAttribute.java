/*
 * Names four visualization states as plain constants carrying no data.
 */
package org.valrilor.ui.editor.diagram.visualization;

public enum VisualizationAttribute {

  HAS_REPRESENTATION,
  
  DISPLAY_ERROR,
  
  DISPLAY_WARNING,
  
  FEEDBACK;

}
