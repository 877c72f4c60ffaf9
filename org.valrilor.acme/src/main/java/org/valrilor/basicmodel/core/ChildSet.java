package org.valrilor.basicmodel.core;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The children of one kind of a model object, in the order they were added. A child that is
 * removed and added again goes back to the place it had, so that undoing a removal restores the
 * order of the children.
 *
 * @param <E> the kind of child
 */
public class ChildSet<E> extends AbstractSet<E> {

    private final List<E> m_items = new ArrayList<E>();
    /**
     * Keyed by identity, so equal but distinct items keep their own positions.
     */
    private final Map<E, Integer> m_removedAt = new IdentityHashMap<E, Integer>();

    @Override
    public boolean add(E item) {
        // An equal item already present is rejected, and any remembered position stays.
        if (m_items.contains(item)) {
            return false;
        }
        Integer index = m_removedAt.remove(item);
        // Clamped to the end when fewer items remain. Example: [a, b, c], remove c (at 2), remove
        // b (at 1), giving [a]; add c at min(2, 1) = 1, then b at 1, giving [a, b, c].
        m_items.add(index == null ? m_items.size() : Math.min(index, m_items.size()), item);
        return true;
    }

    @Override
    public boolean remove(Object item) {
        int index = m_items.indexOf(item);
        if (index < 0) {
            return false;
        }
        E removed = m_items.remove(index);
        // A later removal of the same item overwrites the position kept.
        m_removedAt.put(removed, index);
        return true;
    }

    @Override
    public Iterator<E> iterator() {
        return m_items.iterator();
    }

    @Override
    public int size() {
        return m_items.size();
    }
}
