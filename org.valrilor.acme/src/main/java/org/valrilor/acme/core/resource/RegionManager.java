package org.valrilor.acme.core.resource;

/**
 * The state that the value-to-text conversions of one run share; a caller creates one per run
 * and passes it to each {@link IAcmeLanguageHelper#propertyValueToString} call. The Acme
 * language prints every value on its own and keeps nothing in it.
 */
public class RegionManager {
}
