package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;

/**
 * A change to one bend point of a line annotation: the line, the index of the bend point and its
 * location. Subclasses change the line's bend points in execute and restore them in undo.
 */
public abstract class BendpointCommand extends org.valrilor.ui.editor.diagram.command.BendpointCommand
{
    /**
     * Must be set before execute; the subclasses use it through getLine without a null check.
     */
    private LineAnnotation line;

    public LineAnnotation getLine()
    {
        return line;
    }

    public void setLine(LineAnnotation line)
    {
        this.line = line;
    }
}
