/*
 * Plain element visualization with no type-specific settings. Its constructor marks every part
 * default, and copy and unify keep the GenericVisualization type.
 */
package org.valrilor.ui.editor.diagram.style;

public class GenericVisualization extends ElementVisualization {
  public GenericVisualization() {
    super(DEFAULT_ELEMENT);
    setAllDefaults();
  }
  
  public ElementVisualization copy() {
    GenericVisualization vis = new GenericVisualization();
    vis.copyInto(this);
    return vis;
  }
  
	public ElementVisualization unify(ElementVisualization from) {
		GenericVisualization to = new GenericVisualization();
		unify(from,to);
		return to;
	}
  
}
