/*
 * Adds a bendpoint to a line annotation, using the line, index and location held by
 * BendpointCommand.
 */
package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.ui.editor.diagram.annotation.model.LineBendpoint;

public class CreateLineBendpointCommand extends BendpointCommand {
  
    @Override
    public void execute() {
           LineBendpoint lbp = new LineBendpoint();
           lbp.setLocation(getLocation());
           getLine().insertBendpoint(getIndex(),lbp);
           super.execute();
    }
  
    @Override
    public void undo() {
    	// Removal uses the same index as insertion, so the new bendpoint is the one taken out.
    	super.undo();
        getLine().removeBendpoint(getIndex());
    }
}
