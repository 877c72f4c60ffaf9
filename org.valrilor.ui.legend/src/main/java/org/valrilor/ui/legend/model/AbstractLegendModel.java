/*
 * Holds the property-change listeners that a legend model notifies. destroy empties and nulls the
 * list, after which adding, removing and firing silently do nothing.
 */
package org.valrilor.ui.legend.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractLegendModel implements ILegendModel {

    protected List<PropertyChangeListener> listeners = null;

    public AbstractLegendModel() {
        listeners = new ArrayList<PropertyChangeListener>();
    }

    public void destroy() {
        listeners.clear();
        listeners = null;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
    }

    public void firePropertyChange(PropertyChangeEvent event) {
        if (listeners == null) {
            return;
        }
        // Listeners are called on a copy, so one that adds or removes listeners during dispatch
        // does not break the iteration.
        LinkedList<PropertyChangeListener> listenersC = new LinkedList<PropertyChangeListener>(listeners);
        for (PropertyChangeListener listener : listenersC) {
            listener.propertyChange(event);
        }
    }

}
