package org.valrilor.ui.legend.data;

import org.valrilor.ui.legend.model.ILegendModel;

/**
 * Holds the legend model a figure shows.
 */
public class ModelBearer
{
    private final ILegendModel m_model;

    /**
     * The model is fixed here and never replaced, since the field is final.
     */
    public ModelBearer(ILegendModel model)
    {
        m_model = model;
    }

    public ILegendModel getModel()
    {
        return m_model;
    }
}
