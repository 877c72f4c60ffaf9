package org.valrilor.ui.editor.diagram.annotation.line;

/**
 * Identifies the ends of a line annotation.
 */
public interface LineConstants
{
    public static final int START = 0;

    /**
     * -1 marks the last point of the line and is not used as a point index.
     */
    public static final int END = -1;
}
