/*
 * Creates a shape annotation in a system diagram from a GEF create request and keeps it undoable.
 * The constructor checks the request and looks up the system's edit part in the currently active
 * diagram editor. execute then fixes the annotation's position, size and parent system. redo adds
 * it to the system's annotation collection and refreshes the edit part, and undo removes it and
 * refreshes again.
 */
package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.annotation.AnnotationsPlugin;
import org.valrilor.ui.editor.diagram.annotation.model.AcmeAnnotations;
import org.valrilor.ui.editor.diagram.annotation.model.Annotation;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

public class AnnotationCreateCommand  extends Command {

	private final IAcmeSystem _system;
	private final CreateRequest _request;
	private Annotation _newAnnotation;
    private SystemEditPart systemEditPart;
    
    public AnnotationCreateCommand(IAcmeSystem system, CreateRequest req) {
    	if (system == null || req == null || !(req.getNewObject() instanceof Annotation)) {
    		throw new IllegalArgumentException();
    	}
    	_system = system;
    	_request = req;
    	// Resolved once, at construction, from whichever diagram editor is active then; execute,
    	// redo and undo all refresh this same part.
    	systemEditPart = (SystemEditPart) ((DiagramEditor)EclipseHelper.getCurrentAcmeEditor().getActiveEditor()).getEditPart(_system);
    	this.setLabel("Create Annotation");
    }
    
	@Override
	public boolean canUndo() {
		return true;
	}

	@Override
	public void execute() {
		_newAnnotation = (Annotation) _request.getNewObject();
		// Copied so the in-place translation to figure-relative coordinates leaves the request's
		// own point unchanged.
		Point location = _request.getLocation().getCopy();
		systemEditPart.getFigure().translateToRelative(location);
		// Used when the request carries no size, as for a plain click; a drag supplies its own
		// size, which is copied before translation.
		Dimension size = new Dimension (50, 50);
		if (_request.getSize() != null) {
			size = _request.getSize().getCopy();
		}
		systemEditPart.getFigure().translateToRelative(size);
		_newAnnotation.setLocation(location);
		_newAnnotation.setSize(size);
		_newAnnotation.setParentSystem(_system);
		redo();
	}
	
	@Override
	public void redo() {
		AcmeAnnotations annotations = AnnotationsPlugin.getAnnotations(_system);
    	annotations.add(_newAnnotation);
    	systemEditPart.refresh();
	}

	@Override
	public void undo() {
		AnnotationsPlugin.getAnnotations(_system).remove(_newAnnotation);
		systemEditPart.refresh();
        
	}

}
