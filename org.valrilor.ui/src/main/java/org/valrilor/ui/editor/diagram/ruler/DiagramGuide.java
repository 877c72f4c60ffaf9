package org.valrilor.ui.editor.diagram.ruler;

/**
 * A guide of the diagram's rulers that elements can be attached to. Element edit parts keep the
 * horizontal and vertical guide they are attached to.
 */
public class DiagramGuide
{
}
