package org.valrilor.armani.language;

import java.io.StringReader;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.resource.IAcmeLanguageHelper;
import org.valrilor.acme.core.resource.RegionManager;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.model.scope.IAcmeScope;

/**
 * The language helper of .acme files: values and types as Acme text, read by the same parser
 * as whole designs.
 */
public class ArmaniLanguageHelper implements IAcmeLanguageHelper {

    @Override
    public String propertyValueToString(IAcmePropertyValue value, RegionManager regionManager) {
        return AcmeTextWriter.valueToString(value);
    }

    /**
     * @param context an IAcmeScope that resolves the names of declared property types given to
     *        record fields; may be null
     */
    @Override
    public IAcmePropertyValue propertyValueFromString(String text, Object context) throws AcmeException {
        // A context that is not an IAcmeScope, null included, is dropped, and the builder then
        // gets no scope. The text is parsed whole before the builder sees it.
        return new AcmeModelBuilder(context instanceof IAcmeScope ? (IAcmeScope) context : null)
                .value(new AcmeTextParser(new StringReader(text)).value());
    }

    @Override
    public String propertyTypeToString(IAcmeType type, Object context) {
        return AcmeTextWriter.typeToString(type);
    }
}
