package org.valrilor.ui.legend.model;

import java.beans.PropertyChangeListener;

/**
 * A piece of a legend (the legend itself, an item icon or description, a column separator):
 * it announces its changes to listeners and is destroyed with its legend.
 */
public interface ILegendModel
{
    /**
     * Each edit part that adds itself here removes itself when it leaves the viewer or
     * deactivates.
     */
    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * Releases what the piece holds; it announces nothing afterwards.
     */
    void destroy();
}
