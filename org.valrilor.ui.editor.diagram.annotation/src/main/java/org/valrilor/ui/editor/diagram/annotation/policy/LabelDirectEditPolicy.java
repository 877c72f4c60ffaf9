/*
 * Turns a label's direct edit into a LabelCommand holding the cell editor's text for the host's
 * LabelAnnotation, and while editing copies that text into the host figure, which must implement
 * IAnnotationTextProvider.
 */
package org.valrilor.ui.editor.diagram.annotation.policy;

import org.valrilor.ui.editor.diagram.annotation.figure.IAnnotationTextProvider;
import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.command.LabelCommand;
import org.valrilor.ui.editor.diagram.annotation.part.LabelEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

public class LabelDirectEditPolicy extends DirectEditPolicy
{

	protected Command getDirectEditCommand(DirectEditRequest request)
	{
		String labelText = (String) request.getCellEditor().getValue();
		LabelEditPart labelEP = (LabelEditPart) getHost();
		LabelCommand command = new LabelCommand((LabelAnnotation) labelEP.getModel(), labelText);
		return command;
	}

	protected void showCurrentEditValue(DirectEditRequest request)
	{
		String value = (String) request.getCellEditor().getValue();
		((IAnnotationTextProvider) getHostFigure()).setText(value);
		// Runs the pending figure updates now, so the typed text is painted on each change instead
		// of waiting for a later update.
		getHostFigure().getUpdateManager().performUpdate();
	}

}
