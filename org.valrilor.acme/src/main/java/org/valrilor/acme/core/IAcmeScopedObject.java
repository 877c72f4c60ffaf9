package org.valrilor.acme.core;

import java.util.Map;
import org.valrilor.acme.model.scope.IAcmeScope;

/**
 * A model object that is a naming scope: its named children can be listed and looked up by
 * (possibly dotted) name.
 */
public interface IAcmeScopedObject extends IAcmeObject, IAcmeScope {

    /**
     * Returns the children of this object that have names (for a component its ports and
     * properties, for a system its components, connectors and properties, ...), keyed by name.
     */
    Map<String, Object> getNamedChildren();
}
