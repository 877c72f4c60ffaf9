/*
 * Removes a legend from its system by setting the system's legend user data to null through the
 * system's own user-data command, then refreshes the system's diagram. Undo reverses that same
 * stored command and refreshes again.
 */
package org.valrilor.ui.legend.command;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.command.IAcmeUserDataCommand;
import org.valrilor.ui.Debug;
import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.part.LegendElementFactory;
import org.eclipse.gef.commands.Command;

/**
 * Takes a legend off its system (and so off the diagram); undo puts it back.
 */
public class DeleteLegendCommand extends Command
{
    private final AcmeLegend m_legend;

    private IAcmeUserDataCommand m_command;

    public DeleteLegendCommand(AcmeLegend legend)
    {
        super("Delete legend");
        m_legend = legend;
    }

    @Override
    public boolean canExecute()
    {
        // Only a legend tied to a system can be deleted, because execute reads the system from
        // here.
        return m_legend.getModel() != null;
    }

    @Override
    public void execute()
    {
        IAcmeSystem system = m_legend.getModel();
        // The command is kept so that undo reverses exactly this change.
        m_command = system.getCommandFactory().setElementUserData(system, LegendElementFactory.LEGEND_KEY, null);
        try {
            m_command.execute();
        } catch (AcmeException e) {
            // A failure is only logged, and the refresh below still runs.
            Debug.errorln(e);
        }
        LegendElementFactory.refreshSystem(system);
    }

    @Override
    public void undo()
    {
        try {
            m_command.undo();
        } catch (AcmeException e) {
            Debug.errorln(e);
        }
        LegendElementFactory.refreshSystem(m_legend.getModel());
    }
}
