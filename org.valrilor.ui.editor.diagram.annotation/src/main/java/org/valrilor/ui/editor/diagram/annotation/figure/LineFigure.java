package org.valrilor.ui.editor.diagram.annotation.figure;

import java.util.List;

import org.eclipse.draw2d.Polyline;

/**
 * Define the figure for a line annotation.
 */
public class LineFigure extends Polyline
{
    /**
     * Get the list of bendpoints for this link.
     * 
     * @return the list of bendpoints.
     */
    public List getBendpoints ()
    {
        // Returns the stored list itself, so changes made by the caller change this figure's
        // bendpoints.
        return bendpoints;
    }

    public void setBendpoints ( List bendpoints )
    {
        this.bendpoints = bendpoints;
    }

    /**
     * List of bendpoints.
     */
    private List bendpoints;
}
