/*
 * Moves and resizes an annotation to new bounds, with undo. setElement and setLocation must both
 * be called before execute. redo snapshots the annotation's current location and size and then
 * applies the new bounds, and undo reapplies the snapshot.
 */
package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.ui.editor.diagram.annotation.model.Annotation;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;

public class SetAnnotationConstraintCommand extends Command {

	private final GraphicalEditPart _part;
	private Annotation _annotation;
	private Rectangle _bounds;
	private Rectangle _origBounds;
	
	public SetAnnotationConstraintCommand(GraphicalEditPart part) {
	    this._part = part;
	}

	public void setElement(Annotation annotation) {
		_annotation = annotation;
	}
	
	public void setLocation(Rectangle bounds) {
		_bounds = bounds;
	}
	  
	@Override
	public boolean canUndo() {
		return true;
	}
	
	@Override
	public void execute() {
		redo();
	}
 
    public void redo() {
        // Taken on every redo, so after an undo the snapshot holds the restored bounds and a later
        // undo still returns to them.
        _origBounds = new Rectangle(_annotation.getLocation(), _annotation.getSize());
        _annotation.setLocation(_bounds.getLocation());
    	_annotation.setSize(_bounds.getSize());
    }

    @Override
    public void undo() {
    	_annotation.setLocation(_origBounds.getLocation());
    	_annotation.setSize(_origBounds.getSize());
    }
}
