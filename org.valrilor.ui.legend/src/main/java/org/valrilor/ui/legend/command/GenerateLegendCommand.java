/*
 * Builds a legend from the element types a system uses and refreshes its diagram. Execute
 * remembers the system's previous legend user data. Undo sets that value back through a user-data
 * command and keeps the command, and redo reverses it to restore the generated legend.
 */
package org.valrilor.ui.legend.command;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.command.IAcmeUserDataCommand;
import org.valrilor.ui.Debug;
import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.part.LegendElementFactory;
import org.eclipse.gef.commands.Command;

/**
 * Makes a legend of the element types a system uses (AcmeLegend.generateFromSystem) and shows it;
 * undo gives the system back the legend it had before, or none.
 */
public class GenerateLegendCommand extends Command
{
    private final IAcmeSystem m_system;

    private IAcmeElementExtension m_oldLegend;

    private IAcmeUserDataCommand m_undo;

    public GenerateLegendCommand(IAcmeSystem system)
    {
        super("Generate legend");
        m_system = system;
    }

    @Override
    public void execute()
    {
        // This is read before generating, since generating puts a legend under the same key. It is
        // null when the system had none.
        m_oldLegend = m_system.getUserData(LegendElementFactory.LEGEND_KEY);
        AcmeLegend.generateFromSystem(m_system);
        LegendElementFactory.refreshSystem(m_system);
    }

    @Override
    public void undo()
    {
        m_undo = m_system.getCommandFactory().setElementUserData(m_system, LegendElementFactory.LEGEND_KEY, m_oldLegend);
        try {
            m_undo.execute();
        } catch (AcmeException e) {
            Debug.errorln(e);
        }
        LegendElementFactory.refreshSystem(m_system);
    }

    @Override
    public void redo()
    {
        try {
            // m_undo exists only after undo has run, which comes before any redo; reversing it
            // puts back the legend that undo replaced.
            m_undo.undo();
        } catch (AcmeException e) {
            Debug.errorln(e);
        }
        LegendElementFactory.refreshSystem(m_system);
    }
}
