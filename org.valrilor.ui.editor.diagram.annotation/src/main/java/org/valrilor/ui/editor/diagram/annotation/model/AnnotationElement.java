package org.valrilor.ui.editor.diagram.annotation.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.valrilor.ui.editor.diagram.extension.IDiagramModelExtension;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * The base of every annotation: notifies listeners of property changes, shows its properties in
 * the Properties view and keeps its place in the diagram's z-order.
 */
public abstract class AnnotationElement implements IDiagramModelExtension, IPropertySource
{
    /**
     * Events are sent with this element as their source.
     */
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    /**
     * Starts at -1 until setZOrder is called.
     */
    private int zOrder = -1;

    private Object inFrontOf;

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        listeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        listeners.removePropertyChangeListener(listener);
    }

    /**
     * Tells the listeners that the property changed. The old value is null throughout the
     * annotations, so the event is always sent.
     */
    protected void firePropertyChange(String property, Object oldValue, Object newValue)
    {
        listeners.firePropertyChange(property, oldValue, newValue);
    }

    /**
     * Rejects a null value for a property.
     */
    protected void checkArgument(Object value)
    {
        if (value == null) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public Object getEditableValue()
    {
        // The Properties view edits the element itself.
        return this;
    }

    @Override
    public Object getPropertyValue(Object id)
    {
        // Subclasses fall back here for ids they do not handle, which then yield null.
        return null;
    }

    @Override
    public boolean isPropertySet(Object id)
    {
        // Reports every property as not set.
        return false;
    }

    @Override
    public void resetPropertyValue(Object id)
    {
    }

    @Override
    public void setPropertyValue(Object id, Object value)
    {
    }

    @Override
    public int getZOrder()
    {
        return zOrder;
    }

    @Override
    public void setZOrder(int zOrder)
    {
        this.zOrder = zOrder;
    }

    @Override
    public Object getInFrontOf()
    {
        return inFrontOf;
    }

    @Override
    public void setInFrontOf(Object inFrontOf)
    {
        this.inFrontOf = inFrontOf;
    }
}
