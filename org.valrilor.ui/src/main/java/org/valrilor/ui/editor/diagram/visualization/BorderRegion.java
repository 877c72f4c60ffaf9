package org.valrilor.ui.editor.diagram.visualization;

import java.util.Set;

/**
 * Plain mutable holder. Its fields start as 0 and null until a caller sets them.
 */
public class BorderRegion {
  /**
   * The length of this border region.
   */
  public double length;
  
  /**
   * The directional flags that can apply to this region.
   */
  public Set<String> flags;
  

}
