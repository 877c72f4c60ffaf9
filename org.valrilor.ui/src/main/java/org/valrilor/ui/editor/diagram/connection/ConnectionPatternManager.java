package org.valrilor.ui.editor.diagram.connection;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.DefaultAcmeModel;

/**
 * Finds the connection patterns of families and systems, kept in their user data under
 * {@link #KEY}, and provides the default pattern (a connector of the default type between two
 * ports of the default type).
 */
public class ConnectionPatternManager
{
    /** The user-data key of an element's connection patterns. */
    public static final String KEY = "connection-patterns";

    /** The pattern of the plain Connect tool. */
    public static final ConnectionPattern DEFAULT_CONNECTION_PATTERN = createDefaultPattern();

    /** Shown for a pattern whose types are not resolved. */
    private static final String UNRESOLVED = "?????";

    /**
     * Runs once at class initialisation; the one pattern is shared by every caller and by the
     * default family's info.
     */
    private static ConnectionPattern createDefaultPattern()
    {
        ConnectionPattern pattern = new ConnectionPattern();
        pattern.setConnectorType(DefaultAcmeModel.defaultConnectorType());
        // Two ends, each with any role and port name, and the default port, role and component
        // types.
        for (int i = 0; i < 2; i++) {
            pattern.addAssociation(new PortRoleAssociation(DefaultAcmeModel.defaultPortType(),
                    DefaultAcmeModel.defaultRoleType(), null, null, DefaultAcmeModel.defaultComponentType()));
        }
        pattern.setDirectionless();
        return pattern;
    }

    /**
     * Returns the connection patterns the family or system holds itself (the default family: the
     * default pattern); empty when it holds none.
     */
    public static ConnectionPatternInformation getConnectionPatternInfo(IAcmeElement element)
    {
        // Anything else stored under the key counts as no patterns.
        Object info = element.getUserData(KEY);
        if (!(info instanceof ConnectionPatternInformation)) {
            info = new ConnectionPatternInformation();
            // The default family, which every system is in, holds the plain Connect tool's pattern.
            if (element == DefaultAcmeModel.defaultFamily()) {
                ((ConnectionPatternInformation) info).addConnectionPattern(DEFAULT_CONNECTION_PATTERN);
            }
        }
        return (ConnectionPatternInformation) info;
    }

    /**
     * Returns the patterns that apply in the system: its own and those of the families it
     * declares (with their super families), resolved against the system's types.
     */
    public static List<ConnectionPattern> getConnectionPatterns(IAcmeSystem system)
    {
        // The system's own patterns come first, then each family's in the order gathered.
        List<ConnectionPattern> patterns = new ArrayList<ConnectionPattern>(
                getConnectionPatternInfo(system).getConnectionPatterns());
        for (IAcmeFamily family : ModelHelper.gatherSuperFamilies(system)) {
            for (ConnectionPattern pattern : getConnectionPatternInfo(family).getConnectionPatterns()) {
                // A pattern equal to one already listed, by its equals, is listed once.
                if (!patterns.contains(pattern)) {
                    patterns.add(pattern);
                }
            }
        }
        // Patterns are resolved in place, so the objects in the elements' user data change; one
        // already resolved, against any system, is left as it is.
        for (ConnectionPattern pattern : patterns) {
            if (!pattern.isResolved()) {
                pattern.resolve(system);
            }
        }
        return patterns;
    }

    /**
     * Returns the pattern's text at the level of component types, or a mark when its types are not
     * resolved.
     */
    public static String getCompLevelString(ConnectionPattern pattern)
    {
        // Callers always get a text, never the checked exception.
        try {
            return pattern.getCompLevelString();
        } catch (ConnectionPatternUnresolvedException e) {
            return UNRESOLVED;
        }
    }

    /**
     * Returns the pattern's text at the level of port types, or a mark when its types are not
     * resolved.
     */
    public static String getPortLevelString(ConnectionPattern pattern)
    {
        try {
            return pattern.getPortLevelString();
        } catch (ConnectionPatternUnresolvedException e) {
            return UNRESOLVED;
        }
    }
}
