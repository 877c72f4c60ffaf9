package org.valrilor.ui.editor.diagram.visualization;

/**
 * A point on the border of a drawn shape with the direction leaving it, as a strategy reports it
 * for placing attached elements (see IASVisualizationStrategy.getNearestBorderRay).
 */
public class BorderRay {
}
