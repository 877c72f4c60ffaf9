package org.valrilor.ui.legend.part;

import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * An edit policy that  performs direct editing on the label
 * of legend items.
 *
 */
public class LegendItemDirectEditPolicy extends DirectEditPolicy
{
    /**
     * A direct edit command that changes the item description.
     * @see LegendItemDirectEditPolicy#getDirectEditCommand(DirectEditRequest)
     * @see DirectEditPolicy
     * @see AcmeLegendItemDescription
     *
     */
    protected static class ChangeDescriptionCommand extends Command
    {
        private String                      m_newDescription;
        private AcmeLegendItemDescription   m_item;
        private String                      m_oldDescription;

        /**
         * Creates an instance of ChangeDescriptionCommand.
         * @param item the legend item edit part whose model to change.
         * @param text the new description of the item model.
         */
        public ChangeDescriptionCommand(LegendItemDescriptionEditPart item, String text)
        {
            super("Change description for legend item");
            // The model is read when the command is built, so later changes to the edit part do
            // not redirect the command.
            m_item = (AcmeLegendItemDescription)item.getModel();
            String label = "Change description for ";
            // Names the undo label after the element type when one exists, for example "Change
            // description for " followed by the type name.
            if(m_item.getType() != null)
            	label += m_item.getType().getName();
            else
            	label += "legend item";
            setLabel(label);

            // Remove carriage returns from the text
            if (text != null)
                m_newDescription = text.replaceAll("\r", "");
            else
                m_newDescription = "";
        }

        @Override
        public void execute()
        {
            // The old text is captured on every execute, so redo, which calls execute, captures it
            // again before applying the new text.
            m_oldDescription = m_item.getDescription();
            m_item.setDescription(m_newDescription);
        }

        @Override
        public void redo()
        {
            execute();
        }

        @Override
        public void undo()
        {
            m_item.setDescription(m_oldDescription);
        }
    }

    // = Generic Direct Edit Policy Implementation

    /**
     * This implementation constructs a ChangeDescriptionCommand using the
     * current value of the request's cell editor.
     */
    @Override
    protected Command getDirectEditCommand(DirectEditRequest request)
    {
        // The cell editor value is cast to String; a null value is turned into an empty
        // description by the command.
        String labelText = (String)request.getCellEditor().getValue();
        LegendItemDescriptionEditPart item = (LegendItemDescriptionEditPart)getHost();
        return new ChangeDescriptionCommand(item, labelText);
    }

    /**
     * This implementation shows the current value of the cell editor by
     * flushing pending updates of the host figure.
     */
    @Override
    protected void showCurrentEditValue(DirectEditRequest request)
    {
        // Immediately perform pending figure updates since we have
        // only one label and know what it is. Other editors
        // may wish to do some feedback, such as display
        // some error message
        getHostFigure().getUpdateManager().performUpdate();
    }
}
