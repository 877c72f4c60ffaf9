package org.valrilor.ui.editor.diagram.command;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.util.AcmeCompoundCommand;

/**
 * A GEF command that runs several Acme model commands in order as one step, so that a single
 * undo reverts them all.
 */
public class ValriLorCompoundCommand extends WrapperCommand
{
    /**
     * Instances are made only through generateValriLorCompoundCommand.
     */
    private ValriLorCompoundCommand(AcmeCompoundCommand command, String label)
    {
        super(command, label);
    }

    /**
     * Returns a command running the given model commands in their order under the label.
     */
    public static ValriLorCompoundCommand generateValriLorCompoundCommand(List<IAcmeCommand<?>> commands,
            String label)
    {
        // The list is copied, so later changes to the caller's list do not alter the compound.
        return new ValriLorCompoundCommand(new AcmeCompoundCommand(new ArrayList<IAcmeCommand<?>>(commands)), label);
    }
}
