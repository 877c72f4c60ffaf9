/*
 * Edit part for label and note annotations that builds a label or sticky-note figure and copies
 * the model's bounds, colours, font and text into it on every model change. It opens an in-place
 * text editor on a direct-edit request. Model listening starts in activate and stops in
 * deactivate, and refreshVisuals reads the model as a LabelAnnotation.
 */
package org.valrilor.ui.editor.diagram.annotation.part;

import java.beans.PropertyChangeEvent;

import org.valrilor.ui.editor.diagram.annotation.AnnotationConstants;
import org.valrilor.ui.editor.diagram.annotation.figure.IAnnotationTextProvider;
import org.valrilor.ui.editor.diagram.annotation.figure.LabelFigure;
import org.valrilor.ui.editor.diagram.annotation.figure.StickyNoteFigure;
import org.valrilor.ui.editor.diagram.annotation.model.AnnotationElement;
import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.NoteAnnotation;
import org.valrilor.ui.editor.diagram.annotation.policy.LabelDirectEditPolicy;
import org.valrilor.ui.editor.diagram.annotation.policy.ShapeComponentEditPolicy;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

public class LabelEditPart extends AnnotationEditPart {

    private LabelEditManager manager;
    
    protected IFigure createFigure() {
        // Note models get an empty sticky note and other models get a label with placeholder text;
        // refreshVisuals later overwrites the text from the model.
        Figure text = null;
        if (getModel() instanceof NoteAnnotation) {
            StickyNoteFigure note = new StickyNoteFigure();
            note.setText("");
            text = note;
        }
        else {
            text = new LabelFigure("label");
        }
        return text;
    }

    protected void createEditPolicies() {
        // The component policy is registered under a plain string key rather than a role constant,
        // so a lookup must use the same string.
        installEditPolicy("ComponentEditPolicy", new ShapeComponentEditPolicy());
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new LabelDirectEditPolicy());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        refreshVisuals();
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        return new ChopboxAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        return new ChopboxAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        return new ChopboxAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        return new ChopboxAnchor(getFigure());
    }

    @Override public void deactivate() {
        // The isActive guards keep the listener from being added or removed twice, so the part is
        // registered on the model exactly while it is active.
        if (isActive()) {
            super.deactivate();
            ((AnnotationElement) getModel()).removePropertyChangeListener(this);
        }
    }
    
    @Override public void activate() {
        if (!isActive()) {
            super.activate();
            ((AnnotationElement)getModel()).addPropertyChangeListener(this);
        }
    }
    
    protected void refreshVisuals() {
        LabelAnnotation anno = (LabelAnnotation) getModel();

        FontData fd = anno.getFontData();
        // With no font data in the model, the figure keeps its current font.
        Font labelFont = null;
        if (fd != null) {
            labelFont = AnnotationConstants.getFont(anno.getFontData());
        }
        else {
            labelFont = figure.getFont();
        }

        // The bounds go both to the figure and to the parent as a layout constraint, so the
        // parent's layout keeps the figure there. The text step needs the figure to implement
        // IAnnotationTextProvider.
        Rectangle bounds = new Rectangle(anno.getLocation(), anno.getSize());
        figure.setBounds(bounds);
        ((GraphicalEditPart)getParent()).setLayoutConstraint(this, figure, bounds);

        figure.setForegroundColor(AnnotationConstants.getColor(anno.getForegroundColor()));
        figure.setBackgroundColor(AnnotationConstants.getColor(anno.getBackgroundColor()));
        figure.setFont(labelFont);
        ((IAnnotationTextProvider)figure).setText(anno.getLabel());
    }

    private void performDirectEdit() {
        // One edit manager is created on first use and reused for later direct edits, with its
        // cell editor placed from this part's figure.
        if (manager == null) {
            manager = new LabelEditManager(this, TextCellEditor.class, new LabelCellEditorLocator(getFigure()));
        }
        manager.show();
    }
    
    public void performRequest(Request request) {    
        // Request types are compared by identity, so only a request whose type is that same
        // constant object opens the editor; all other requests are ignored.
        if (request.getType() == RequestConstants.REQ_DIRECT_EDIT) {
            performDirectEdit();
        }
    }
}
