/*
 * Renames a label annotation, remembering the previous text so undo can restore it.
 */
package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.eclipse.gef.commands.Command;

public class LabelCommand extends Command {

	private final LabelAnnotation _label;
	private final String _newName;
	private String _oldName;
	
    public LabelCommand(LabelAnnotation label, String name) {
    	_label = label;
    	// Null becomes empty, so execute never sets a null label.
    	if (name != null) {
    		_newName = name;
    	} else {
    		_newName = "";   //$NON-NLS-1$
    	}
    }

	@Override
	public void execute() {
        // GEF's default redo calls execute again, so the old name is captured afresh at that
        // point.
        _oldName = _label.getLabel();
        _label.setLabel(_newName);
	}

	@Override
	public void undo() {
       _label.setLabel(_oldName);
	}

}
