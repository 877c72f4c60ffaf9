/*
 * Deletes an annotation from a system diagram, with undo. redo looks up the annotation collection
 * stored as user data on the parent edit part's system model, removes the child and refreshes the
 * part. Whether anything was actually removed is kept in _wasRemoved, which canUndo reports, and
 * undo adds the child back to the same user-data collection.
 */
package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.annotation.model.AcmeAnnotations;
import org.valrilor.ui.editor.diagram.annotation.model.AnnotationElement;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.eclipse.gef.commands.Command;

public class AnnotationDeleteCommand extends Command {

	// unable to change these - no setters
    private final SystemEditPart _parent;
    private final AnnotationElement _child;
    private boolean _wasRemoved;
    
    public AnnotationDeleteCommand(SystemEditPart parent, AnnotationElement child) {
        if (parent == null || child  == null) {
            throw new IllegalArgumentException();
        }
        setLabel("Delete annotation");
        _parent = parent;
        _child = child;
    }
    
    @Override 
    public void execute() {
    	redo();
    }
    
    @Override
    public void redo() {
        AcmeAnnotations annotation =  ((AcmeAnnotations) ((IAcmeSystem)_parent.getModel()).getUserData("vis-annotations")); //$NON-NLS-1$
	    // No collection on the system means nothing to remove, so undo stays disabled.
	    if (annotation == null) {
	        _wasRemoved = false;
	    } else {
	    
	        _wasRemoved = true;
	  
	        // The boolean result of remove becomes the undo flag.
	        _wasRemoved = annotation.remove(_child);
	    }

        _parent.refresh();
    }
    
    @Override
    public boolean canUndo() {
        return _wasRemoved;
    }
    
    @Override
	public void undo() {
        AcmeAnnotations annotation =  ((AcmeAnnotations) ((IAcmeSystem)_parent.getModel()).getUserData("vis-annotations")); //$NON-NLS-1$
        annotation.add(_child);
        _parent.refresh();
    }
}
