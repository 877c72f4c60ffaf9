package org.valrilor.ui.legend.action;

import java.util.Iterator;

import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.ui.editor.diagram.request.RequestExtendedDataType;
import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

/**
 * Builds the commands that add an item to a legend: for the type a palette tool creates when it is
 * used over the legend, or for the (first declared) type of an element dropped on it. A type the
 * legend already lists gives no command.
 */
public class ItemCommandFactory
{
    private ItemCommandFactory()
    {
    }

    /**
     * location is not used. The legend decides where a new item goes.
     */
    public static Command getCreateCommand(CreateRequest request, EditPart host, Point location)
    {
        // Gives null unless the request's extended data holds an element type under AcmeType.
        return addCommand(host, request.getExtendedData().get(RequestExtendedDataType.AcmeType));
    }

    public static Command getAddCommand(EditPart child, EditPart host, Point location)
    {
        Object model = child.getModel();
        if (model instanceof IAcmeElementInstance) {
            Iterator<? extends IAcmeElementTypeRef<?>> types = ((IAcmeElementInstance<?, ?>) model).getDeclaredTypes().iterator();
            // Only the first declared type counts, and an instance with none gives no command. A
            // model that is not an instance passes on unchanged, so a dropped type is taken as it
            // is.
            model = types.hasNext() ? types.next().getElementType() : null;
        }
        return addCommand(host, model);
    }

    private static Command addCommand(EditPart host, Object type)
    {
        // No command when the host is not a legend, the object is not an element type, or the
        // legend lists the type already.
        if (!(host.getModel() instanceof AcmeLegend) || !(type instanceof IAcmeElementType)
                || ((AcmeLegend) host.getModel()).containsType((IAcmeElementType) type)) {
            return null;
        }
        final AcmeLegend legend = (AcmeLegend) host.getModel();
        // The item is made once, so redo adds back the same object that undo removed.
        final AcmeLegendItemDescription item = new AcmeLegendItemDescription(legend, (IAcmeElementType) type);
        return new Command("Add " + ((IAcmeElementType) type).getName() + " to the legend") {
            @Override
            public void execute()
            {
                legend.addLegendItem(item);
            }

            @Override
            public void undo()
            {
                // Undo takes out the item's icon as well as its description.
                legend.removeItem(item.getItemIcon());
                legend.removeItem(item);
            }
        };
    }
}
