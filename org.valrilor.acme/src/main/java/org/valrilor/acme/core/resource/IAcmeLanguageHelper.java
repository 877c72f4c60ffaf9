package org.valrilor.acme.core.resource;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * Converts property values and property types between the model and the text of a design
 * language, for editors where users type values.
 */
public interface IAcmeLanguageHelper {

    /**
     * Returns the text of a value as the language writes it.
     * @param value the value to print
     * @param regionManager shared by the conversions of one run; may be null
     */
    String propertyValueToString(IAcmePropertyValue value, RegionManager regionManager);

    /**
     * Parses the text of one value.
     * @param text the value as a user typed it
     * @param context where the value is used; may be null
     * @throws AcmeException when the text is not a value of the language; the message names
     *         the column and what was expected
     */
    IAcmePropertyValue propertyValueFromString(String text, Object context) throws AcmeException;

    /**
     * Returns the text of a type as the language writes it.
     * @param type the type to print
     * @param context where the type is used; may be null
     */
    String propertyTypeToString(IAcmeType type, Object context);
}
