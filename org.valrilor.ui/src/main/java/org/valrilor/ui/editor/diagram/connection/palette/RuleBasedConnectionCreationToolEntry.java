package org.valrilor.ui.editor.diagram.connection.palette;

import org.valrilor.ui.editor.diagram.connection.ConnectionPattern;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.palette.ConnectionCreationToolEntry;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.AbstractTool;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A palette tool that connects elements following a connection pattern: the connection requests
 * of its tool carry the pattern as the type of the object to create, and the element node policy
 * builds the connector, roles and ports the pattern describes. Without a pattern (the plain
 * Connect tool) the default pattern is followed. The tool is unloaded once a connection is made,
 * so that the edit domain returns to its default tool.
 */
public class RuleBasedConnectionCreationToolEntry extends ConnectionCreationToolEntry
{
    /**
     * When factory is null, a factory is used that returns pattern both as the new object and as
     * its type, so connection requests carry the pattern; pattern itself may be null for the plain
     * Connect tool.
     */
    public RuleBasedConnectionCreationToolEntry(String label, String description, CreationFactory factory,
            ImageDescriptor iconSmall, ImageDescriptor iconLarge, EditDomain domain, final ConnectionPattern pattern)
    {
        super(label, description, factory != null ? factory : new CreationFactory() {
            @Override
            public Object getNewObject()
            {
                return pattern;
            }

            @Override
            public Object getObjectType()
            {
                return pattern;
            }
        }, iconSmall, iconLarge);
        // Without this property the tool stays loaded after a connection is made, and the next
        // click would start another connection.
        setToolProperty(AbstractTool.PROPERTY_UNLOAD_WHEN_FINISHED, Boolean.TRUE);
    }
}
