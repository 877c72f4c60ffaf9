package org.valrilor.ui.editor.diagram.connection;

/**
 * Thrown when a connection pattern is used before the names of its types were resolved to the
 * types of a family or system.
 */
public class ConnectionPatternUnresolvedException extends Exception
{
    /**
     * Exception is serializable; a fixed version keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 1L;

    public ConnectionPatternUnresolvedException()
    {
        super("The connection pattern's types are not resolved");
    }
}
