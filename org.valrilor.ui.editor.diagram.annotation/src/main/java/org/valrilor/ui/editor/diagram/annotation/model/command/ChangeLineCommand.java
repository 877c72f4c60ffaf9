/*
 * Moves one end of a line annotation to a new point, with undo. The index picks the end by its
 * LineConstants value. execute saves that end's current point before redo sets the new one, and
 * undo puts the saved point back.
 */
package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.ui.editor.diagram.annotation.line.LineConstants;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.ChangeBoundsRequest;

public class ChangeLineCommand extends Command {

private final LineAnnotation _model;
private final int _index;
private final Point _location;
private Point _oldPoint;
private ChangeBoundsRequest m_creq;

public ChangeLineCommand(LineAnnotation annotation, int index, Point location) {
	_model = annotation;
	_index = index;
	_location = location;
}

@Override
public boolean canUndo() {
	return true;
}

@Override
public void execute() {
    // index -1 is the end point, 0 the start point
    switch(_index) {
        // An index matching neither constant leaves _oldPoint null, and redo and undo then change
        // nothing.
        case LineConstants.END: _oldPoint = _model.getEnd(); break;
        case LineConstants.START: _oldPoint = _model.getStart(); break;    
    }
    redo();
}
 
/**
 * Redo reuses the point captured by execute, so the first saved position stays what undo restores.
 */
public void redo() {
	if (_index == LineConstants.START) {
		_model.setStart(_location);
	}
	else if (_index == LineConstants.END) {
		_model.setEnd(_location);
	}
}

@Override
public void undo() {
	if (_index == LineConstants.START) {
		_model.setStart(_oldPoint);
	}
	else if (_index == LineConstants.END) {
		_model.setEnd(_oldPoint);
	}
}

public void setRequest(ChangeBoundsRequest creq) {
    m_creq = creq;
}

}
