/*
 * Label annotation that starts with the note background colour instead of the shape default.
 */
package org.valrilor.ui.editor.diagram.annotation.model;

import org.valrilor.ui.editor.diagram.annotation.AnnotationConstants;

public class NoteAnnotation extends LabelAnnotation {
    public NoteAnnotation() {
	super();
	setBackgroundColor(AnnotationConstants.DEFAULT_NOTE_BACKGROUND.getRGB());
   }

}
