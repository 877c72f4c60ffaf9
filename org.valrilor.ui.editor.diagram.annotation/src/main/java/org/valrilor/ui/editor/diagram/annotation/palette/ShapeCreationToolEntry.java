package org.valrilor.ui.editor.diagram.annotation.palette;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.annotation.model.command.AnnotationCreateCommand;
import org.eclipse.gef.Tool;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.palette.CombinedTemplateCreationEntry;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A palette entry whose tool draws a box-shaped annotation (rectangle, ellipse, rounded rectangle,
 * label, note) with a {@link ShapeCreationTool}; released over a system's diagram, it adds the
 * annotation to the system's annotations.
 */
public class ShapeCreationToolEntry extends CombinedTemplateCreationEntry
{
    public ShapeCreationToolEntry(String label, String shortDesc, Object template, CreationFactory factory,
            ImageDescriptor iconSmall, ImageDescriptor iconLarge)
    {
        super(label, shortDesc, template, factory, iconSmall, iconLarge);
    }

    @Override
    public Tool createTool()
    {
        // Same pattern as LineCreationToolEntry, but the request goes into an
        // AnnotationCreateCommand.
        ShapeCreationTool tool = new ShapeCreationTool(factory) {
            @Override
            protected Command getCommand()
            {
                // Both entries share this lookup, so both tools accept the same targets.
                IAcmeSystem system = LineCreationToolEntry.getTargetSystem(getTargetEditPart());
                return system == null ? null
                        : new AnnotationCreateCommand(system, (CreateRequest) getTargetRequest());
            }
        };
        tool.setProperties(getToolProperties());
        return tool;
    }
}
