package org.valrilor.ui.editor.diagram.connection;

/**
 * A map key standing for a connection pattern: keys of patterns with the same text are equal,
 * and stay so when the pattern changes afterwards.
 */
public class ConnectionPatternKey
{
    private final String m_text;

    public ConnectionPatternKey(ConnectionPattern pattern)
    {
        // The text is taken once, so the hash stays fixed when the pattern changes and map entries
        // are still found.
        m_text = pattern.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof ConnectionPatternKey && ((ConnectionPatternKey) obj).m_text.equals(m_text);
    }

    @Override
    public int hashCode()
    {
        return m_text.hashCode();
    }
}
