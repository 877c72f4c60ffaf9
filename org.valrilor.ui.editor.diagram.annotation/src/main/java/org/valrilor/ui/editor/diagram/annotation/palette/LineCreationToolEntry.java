package org.valrilor.ui.editor.diagram.annotation.palette;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.annotation.model.command.LineAnnotationCreateCommand;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Tool;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A palette entry whose tool draws a line annotation with a {@link LineCreationTool}; released
 * over a system's diagram, it adds the line to the system's annotations.
 */
public class LineCreationToolEntry extends CombinedTemplateCreationEntry
{
    public LineCreationToolEntry(String label, String shortDesc, Object template, CreationFactory factory,
            ImageDescriptor iconSmall, ImageDescriptor iconLarge)
    {
        super(label, shortDesc, template, factory, iconSmall, iconLarge);
    }

    @Override
    public Tool createTool()
    {
        // getCommand is overridden so the command is built from the part under the pointer each
        // time the tool asks for it.
        LineCreationTool tool = new LineCreationTool(factory) {
            @Override
            protected Command getCommand()
            {
                IAcmeSystem system = getTargetSystem(getTargetEditPart());
                // With no system under the pointer there is no command, so nothing is created
                // there.
                return system == null ? null
                        : new LineAnnotationCreateCommand(system, (CreateRequest) getTargetRequest());
            }
        };
        // Carries the entry's tool properties over to the new tool.
        tool.setProperties(getToolProperties());
        return tool;
    }

    /**
     * Returns the system an annotation tool creates into: the model of the target part when it is
     * a system, else null.
     */
    static IAcmeSystem getTargetSystem(EditPart target)
    {
        // Shared with ShapeCreationToolEntry; a null target and a model that is not a system both
        // give null.
        return target != null && target.getModel() instanceof IAcmeSystem ? (IAcmeSystem) target.getModel() : null;
    }
}
