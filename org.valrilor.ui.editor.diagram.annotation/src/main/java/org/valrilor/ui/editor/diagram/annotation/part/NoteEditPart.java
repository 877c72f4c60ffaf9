/*
 * Shows label annotations with a sticky-note figure, leaving its text for refreshVisuals to set.
 */
package org.valrilor.ui.editor.diagram.annotation.part;

import org.valrilor.ui.editor.diagram.annotation.figure.StickyNoteFigure;
import org.eclipse.draw2d.IFigure;

public class NoteEditPart extends LabelEditPart {

    @Override
    protected IFigure createFigure() {
        StickyNoteFigure note = new StickyNoteFigure();
        return note;
    }
}
