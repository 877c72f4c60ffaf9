package org.valrilor.ui.legend.part;

import java.util.Collections;
import java.util.List;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.extension.IDiagramElementFactory;
import org.valrilor.ui.legend.command.DeleteLegendCommand;
import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.valrilor.ui.legend.model.AcmeLegendItemIcon;
import org.valrilor.ui.legend.model.ColumnSeparator;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Puts a system's legend on its diagram: the legend is the system's user data under
 * "acme-legend" (AcmeLegend.generateFromSystem stores it there), shown by a LegendEditPart whose
 * children are the legend's separators, icons and descriptions.
 */
public class LegendElementFactory implements IDiagramElementFactory
{
    /** The user data key of a system's legend. */
    public static final String LEGEND_KEY = "acme-legend";

    public List<AcmeLegend> getModels(IAcmeSystem system)
    {
        Object legend = system.getUserData(LEGEND_KEY);
        // A legend read with the design gets its system here, and its items from its entries.
        if (legend instanceof AcmeLegend && ((AcmeLegend) legend).getModel() == null) {
            ((AcmeLegend) legend).setModel(system);
            ((AcmeLegend) legend).syncTempState();
        }
        // At most one legend per system; user data that is not an AcmeLegend gives an empty list.
        return legend instanceof AcmeLegend ? Collections.singletonList((AcmeLegend) legend)
                : Collections.<AcmeLegend> emptyList();
    }

    public EditPart getEditPart(Object model)
    {
        if (model instanceof AcmeLegend) {
            return new LegendEditPart();
        }
        if (model instanceof AcmeLegendItemIcon) {
            return new LegendItemIconEditPart();
        }
        if (model instanceof AcmeLegendItemDescription) {
            return new LegendItemDescriptionEditPart();
        }
        if (model instanceof ColumnSeparator) {
            return new ColumnSeparatorEditPart();
        }
        // Null for any model that is not a legend piece.
        return null;
    }

    public SelectionEditPolicy getSelectionPolicy(Object target)
    {
        // Only the legend box gets a selection policy here; items and separators get null.
        return target instanceof LegendEditPart ? new ResizableEditPolicy() {
            @Override
            protected Command getMoveCommand(ChangeBoundsRequest request)
            {
                // A move is handled as a resize, so both go through the same constraint command.
                return getResizeCommand(request);
            }

            /**
             * The box's bounds moved and resized by the request, given to the legend by the
             * legend's XY layout policy.
             */
            @Override
            protected Command getResizeCommand(ChangeBoundsRequest request)
            {
                // A PrecisionRectangle keeps fractional values through the absolute-relative round
                // trip. The bounds are taken to absolute coordinates, changed by the request, then
                // brought back.
                Rectangle bounds = new PrecisionRectangle(getHostFigure().getBounds());
                getHostFigure().translateToAbsolute(bounds);
                bounds = request.getTransformedRectangle(bounds);
                getHostFigure().translateToRelative(bounds);
                return new LegendXYLayoutEditPolicy().createChangeConstraintCommand(getHost(), bounds);
            }
        } : null;
    }

    public Command getDeleteCommand(Object model)
    {
        // Only a legend gets a delete command from the factory.
        return model instanceof AcmeLegend ? new DeleteLegendCommand((AcmeLegend) model) : null;
    }

    /**
     * Lists the diagram elements of the system again in the active diagram editor, so that a legend
     * set or taken off the system shows or goes.
     */
    public static void refreshSystem(IAcmeSystem system)
    {
        DiagramEditor editor = EclipseHelper.getCurrentDiagramEditor();
        EditPart part = editor == null ? null : editor.getEditPart(system);
        // With no active diagram editor, or no part for the system, nothing is refreshed.
        if (part != null) {
            part.refresh();
        }
    }
}
