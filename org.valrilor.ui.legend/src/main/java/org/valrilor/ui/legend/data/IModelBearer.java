package org.valrilor.ui.legend.data;

/**
 * A figure that carries the legend model it shows.
 */
public interface IModelBearer
{
    /**
     * Returns the ModelBearer that holds the model this figure shows.
     */
    ModelBearer modelBearer();
}
