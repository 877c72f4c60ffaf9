/*
 * Serves the persistence framework. getUserDataKey, getResourceType and getPersistorVersion
 * identify the data it handles. Reading merges matching children into a
 * ConnectionPatternInformation, and writing appends one child per held pattern.
 */
package org.valrilor.ui.editor.diagram.connection;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.resource.datapersistence.IAcmePersistentXMLData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads and writes the "connection-patterns" user data as one portConnectionRule child per pattern
 * in the "mtd" resource. Patterns read back are unresolved until resolved against their element.
 */
public class ConnectionPatternXMLPersistence implements IAcmePersistentXMLData {

    public String getUserDataKey() {
        return ConnectionPatternManager.KEY;
    }

    public String getResourceType() {
        return "mtd";
    }

    public int getPersistorVersion() {
        return 1;
    }

    public IAcmeElementExtension updateUserDataFromXML(IAcmeElementExtension userData, Element xmlElement, int version) {
        // Reading adds to the patterns already held rather than replacing them. Any other kind of
        // user data is replaced by a fresh, empty holder.
        ConnectionPatternInformation info = userData instanceof ConnectionPatternInformation
                ? (ConnectionPatternInformation) userData : new ConnectionPatternInformation();
        // Only direct children are scanned. Text nodes, comments and elements with other names are
        // skipped, and a child that equals a held pattern is dropped by addConnectionPattern.
        for (Node n = xmlElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "portConnectionRule".equals(n.getNodeName())) {
                info.addConnectionPattern(ConnectionPattern.importFromXMLElement((Element) n));
            }
        }
        return info;
    }

    public void updateXMLFromUserData(IAcmeElementExtension userData, Element xmlElement) {
        // User data of any other kind writes nothing and leaves xmlElement as it was.
        if (userData instanceof ConnectionPatternInformation) {
            for (ConnectionPattern pattern : ((ConnectionPatternInformation) userData).getConnectionPatterns()) {
                xmlElement.appendChild(pattern.exportAsXMLElement(xmlElement));
            }
        }
    }
}
