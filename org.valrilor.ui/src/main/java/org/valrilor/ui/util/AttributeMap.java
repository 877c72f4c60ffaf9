/*
 * Holds typed attributes by string key and falls back to an optional delegate bearer for keys it
 * does not hold. Each typed has/get pair checks the stored value's runtime class through has, so a
 * value of another kind counts as missing for that kind. The has methods ask the delegate only
 * when the key is absent from the map altogether, so a key stored with null or another kind hides
 * the delegate's answer. Getters that find no usable value and have no delegate return null, false
 * or 0.
 */
package org.valrilor.ui.util;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Attributes held in a map by key. A key counts as holding a value of a kind only when its value
 * is of that kind; keys this map lacks are looked up in the delegate, if one is set.
 */
public class AttributeMap implements IAttributeBearer {

    /**
     * Keys may map to null, and such a key still counts as present in the containsKey checks
     * below.
     */
    private final Map<String, Object> m_values = new HashMap<>();

    private IAttributeBearer m_delegate;

    /**
     * @param delegate the bearer asked for keys this map lacks; null for none
     */
    public void setDelegate(IAttributeBearer delegate) {
        m_delegate = delegate;
    }

    public void put(String key, Object value) {
        m_values.put(key, value);
    }

    public void remove(String key) {
        m_values.remove(key);
    }

    private boolean has(String tag, Class<?> kind) {
        // isInstance is false for null, so an absent key and a key mapped to null both fail here.
        return kind.isInstance(m_values.get(tag));
    }

    public boolean hasBoolean(String tag) {
        return has(tag, Boolean.class) || !m_values.containsKey(tag) && m_delegate != null && m_delegate.hasBoolean(tag);
    }

    public boolean getBoolean(String tag) {
        return has(tag, Boolean.class) ? (Boolean) m_values.get(tag) : m_delegate != null && m_delegate.getBoolean(tag);
    }

    public boolean hasDimension(String tag) {
        return has(tag, Dimension.class) || !m_values.containsKey(tag) && m_delegate != null && m_delegate.hasDimension(tag);
    }

    public Dimension getDimension(String tag) {
        return has(tag, Dimension.class) ? (Dimension) m_values.get(tag) : m_delegate == null ? null : m_delegate.getDimension(tag);
    }

    public boolean hasRectangle(String tag) {
        return has(tag, Rectangle.class) || !m_values.containsKey(tag) && m_delegate != null && m_delegate.hasRectangle(tag);
    }

    public Rectangle getRectangle(String tag) {
        return has(tag, Rectangle.class) ? (Rectangle) m_values.get(tag) : m_delegate == null ? null : m_delegate.getRectangle(tag);
    }

    public boolean hasString(String tag) {
        return has(tag, String.class) || !m_values.containsKey(tag) && m_delegate != null && m_delegate.hasString(tag);
    }

    public String getString(String tag) {
        return has(tag, String.class) ? (String) m_values.get(tag) : m_delegate == null ? null : m_delegate.getString(tag);
    }

    public boolean hasPoint(String tag) {
        return has(tag, Point.class) || !m_values.containsKey(tag) && m_delegate != null && m_delegate.hasPoint(tag);
    }

    public Point getPoint(String tag) {
        return has(tag, Point.class) ? (Point) m_values.get(tag) : m_delegate == null ? null : m_delegate.getPoint(tag);
    }

    public boolean hasDouble(String tag) {
        // Any Number counts, so an Integer stored for a tag also reads as a double.
        return has(tag, Number.class) || !m_values.containsKey(tag) && m_delegate != null && m_delegate.hasDouble(tag);
    }

    public double getDouble(String tag) {
        // For example, an Integer 3 gives 3.0; with no value of the kind and no delegate the
        // result is 0.
        return has(tag, Number.class) ? ((Number) m_values.get(tag)).doubleValue() : m_delegate == null ? 0 : m_delegate.getDouble(tag);
    }

    public boolean hasObject(String tag) {
        // A key stored with null reads false here, yet because it is present the delegate is not
        // asked.
        return m_values.get(tag) != null || !m_values.containsKey(tag) && m_delegate != null && m_delegate.hasObject(tag);
    }

    public Object getObject(String tag) {
        // Unlike the typed getters, a present key returns its stored value, even null, without
        // asking the delegate.
        return m_values.containsKey(tag) ? m_values.get(tag) : m_delegate == null ? null : m_delegate.getObject(tag);
    }
}
