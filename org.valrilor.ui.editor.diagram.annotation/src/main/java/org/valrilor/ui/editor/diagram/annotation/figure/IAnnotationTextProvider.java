package org.valrilor.ui.editor.diagram.annotation.figure;

/**
 * Provides the interface that must be implemented to set and return text for an annotation.
 */
public interface IAnnotationTextProvider
{
    /**
     * Set the text of the annotation.
     * @param text The new text for this annotation.
     */
    public void setText ( String text );

    /**
     * Get the current text of the annotation.
     * @return The current text for the annotation.
     */
    public String getText ();
}
