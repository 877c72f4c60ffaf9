/*
 * Keeps the patterns in insertion order, and adding one that equals a held pattern does nothing.
 * getConnectionPatterns hands out the live list, not a copy. The holder reports itself persistent
 * and not distinct in derived views. A clone gets its own list, so adding to the copy leaves the
 * original unchanged.
 */
package org.valrilor.ui.editor.diagram.connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.valrilor.acme.core.extension.IAcmeElementExtension;

/**
 * The connection patterns of a family or system, kept in its user data.
 */
public class ConnectionPatternInformation implements IAcmeElementExtension
{
    private List<ConnectionPattern> m_patterns = new ArrayList<ConnectionPattern>();

    public void addConnectionPattern(ConnectionPattern pattern)
    {
        if (!m_patterns.contains(pattern)) {
            m_patterns.add(pattern);
        }
    }

    public Collection<ConnectionPattern> getConnectionPatterns()
    {
        return m_patterns;
    }

    @Override
    public boolean isPersistent()
    {
        return true;
    }

    @Override
    public boolean isDistinctInDerivedViews()
    {
        return false;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        ConnectionPatternInformation copy = (ConnectionPatternInformation) super.clone();
        // Without a new list, the clone would share m_patterns with the original, and patterns
        // added to one would appear in both.
        copy.m_patterns = new ArrayList<ConnectionPattern>(m_patterns);
        return copy;
    }
}
