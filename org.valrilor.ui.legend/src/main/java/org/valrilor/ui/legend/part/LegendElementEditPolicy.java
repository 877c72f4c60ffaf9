package org.valrilor.ui.legend.part;

import org.valrilor.ui.legend.command.DeleteLegendCommand;
import org.valrilor.ui.legend.model.AcmeLegend;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Deletes a legend from its system when the legend is deleted; items leave the decision to the
 * legend that holds them.
 */
public class LegendElementEditPolicy extends ComponentEditPolicy
{
    @Override
    protected Command createDeleteCommand(GroupRequest deleteRequest)
    {
        // Any other host gets the default command of ComponentEditPolicy.
        if (getHost().getModel() instanceof AcmeLegend) {
            return new DeleteLegendCommand((AcmeLegend) getHost().getModel());
        }
        return super.createDeleteCommand(deleteRequest);
    }
}
