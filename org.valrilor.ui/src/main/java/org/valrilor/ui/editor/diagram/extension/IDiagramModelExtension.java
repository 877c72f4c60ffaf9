package org.valrilor.ui.editor.diagram.extension;

/**
 * A model object that an extension adds to a system's diagram (for example an annotation), with
 * its place in the diagram's z-order.
 */
public interface IDiagramModelExtension
{
    /**
     * Returns the index among the diagram's children this object is shown at, or -1 when it is
     * placed by {@link #getInFrontOf()} instead.
     */
    int getZOrder();

    /**
     * Setting -1 hands the placement to getInFrontOf.
     */
    void setZOrder(int zOrder);

    /**
     * Returns the diagram child this object is shown in front of, or null.
     */
    Object getInFrontOf();

    void setInFrontOf(Object inFrontOf);
}
