package org.valrilor.acme.core.resource.datapersistence;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.w3c.dom.Element;

/**
 * Reads and writes one kind of element user data as XML, so that the data can be saved with the
 * model.
 */
public interface IAcmePersistentXMLData {

    /**
     * The user-data key of the data this persistor handles.
     */
    String getUserDataKey();

    /**
     * The kind of resource the XML belongs to.
     */
    String getResourceType();

    /**
     * The version of the XML this persistor writes; passed back to
     * {@link #updateUserDataFromXML(IAcmeElementExtension, Element, int)} on reading.
     */
    int getPersistorVersion();

    /**
     * Builds or updates the user data from XML.
     * @param userData the element's current data, or null
     * @param xmlElement the XML to read
     * @param version the persistor version the XML was written with
     * @return the data to store on the element
     */
    IAcmeElementExtension updateUserDataFromXML(IAcmeElementExtension userData,
            Element xmlElement, int version);

    /**
     * Writes the user data into the given XML element.
     */
    void updateXMLFromUserData(IAcmeElementExtension userData, Element xmlElement);
}
