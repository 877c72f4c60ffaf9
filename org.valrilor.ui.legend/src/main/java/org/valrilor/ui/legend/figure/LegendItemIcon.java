package org.valrilor.ui.legend.figure;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.legend.data.IModelBearer;
import org.valrilor.ui.legend.data.ModelBearer;
import org.eclipse.draw2d.Label;

/**
 * The figure of a legend item's icon: the picture of the item's type, with the kind of type as
 * its tool tip.
 */
public class LegendItemIcon extends Label implements IModelBearer
{
    private final ModelBearer m_bearer;

    public LegendItemIcon(ModelBearer bearer)
    {
        m_bearer = bearer;
    }

    /**
     * Names the kind of the pictured type (component type, connector type...) in the tool tip.
     */
    public void setType(AcmeCategory category)
    {
        // Each call replaces the tool tip with a new Label. The category is read directly, so it
        // must not be null.
        setToolTip(new Label(category.toPrettyString()));
    }

    public ModelBearer modelBearer()
    {
        return m_bearer;
    }
}
