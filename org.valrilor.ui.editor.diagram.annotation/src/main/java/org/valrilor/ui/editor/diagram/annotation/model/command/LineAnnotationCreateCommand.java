/*
 * Creates a line annotation in a system diagram from a GEF create request, with undo. The drag's
 * start and end points arrive in the request's extended data under the START and END keys. execute
 * converts them to figure-relative coordinates, fills in defaults for missing or coinciding
 * points, and sets them on the new line. redo adds the line to the system's annotations and
 * refreshes the edit part, and undo removes it.
 */
package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.annotation.AnnotationsPlugin;
import org.valrilor.ui.editor.diagram.annotation.model.AcmeAnnotations;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

public class LineAnnotationCreateCommand extends Command {

	/**
	 * Keys for the request's extended data; whoever builds the request must use these same
	 * objects.
	 */
	public static final Object END = "LineEnd"; //$NON-NLS-1$
	public static final Object START = "LineStart"; //$NON-NLS-1$
	private final IAcmeSystem _system;
	private final CreateRequest _request;
	private LineAnnotation _newLine;
	private SystemEditPart systemEditPart;
	
	public LineAnnotationCreateCommand(IAcmeSystem system, CreateRequest request) {
		if (system == null || request == null || !(request.getNewObject() instanceof LineAnnotation)) {
			throw new IllegalArgumentException();
		}
		_system = system;
		_request = request;
		systemEditPart = (SystemEditPart) ((DiagramEditor)EclipseHelper.getCurrentAcmeEditor().getActiveEditor()).getEditPart(_system);
		this.setLabel("Create Line"); //$NON-NLS-1$
    }
    
	@Override
	public boolean canUndo() {
		return true;
	}
    
	@Override
	public void execute() {
    	_newLine = (LineAnnotation) _request.getNewObject();
    	Point startLocation = (Point) _request.getExtendedData().get(START);
    	if (startLocation != null) {
    		// translateToRelative changes the point in place, so the point stored in the extended
    		// data is converted too.
    		systemEditPart.getFigure().translateToRelative(startLocation);
    	}
    	if (startLocation == null) {
    		startLocation = _request.getLocation();
    	}
    	Point endLocation = (Point) _request.getExtendedData().get(END);
    	if (endLocation != null) {
    		systemEditPart.getFigure().translateToRelative(endLocation);
    	}
		if (endLocation == null) {
			endLocation = startLocation.getCopy();
		}
		// Keeps a zero-length line visible: a start of (10, 20) with no end gives an end of (60,
		// 20); translate shifts the copy, not the start.
		if (endLocation.equals(startLocation)) {
			endLocation = endLocation.translate(50, 0);
		}
		_newLine.setStart(startLocation);
		_newLine.setEnd(endLocation);
		redo();
   }
    
	@Override
    public void redo() {
		AcmeAnnotations annotations = AnnotationsPlugin.getAnnotations(_system);
    	annotations.add(_newLine);
    	systemEditPart.refresh();
    }
	
	@Override
	public void undo() { 
    	AnnotationsPlugin.getAnnotations(_system).remove(_newLine);
    	systemEditPart.refresh();
	}
}
