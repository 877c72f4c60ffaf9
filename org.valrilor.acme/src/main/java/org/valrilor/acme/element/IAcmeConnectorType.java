package org.valrilor.acme.element;

/**
 * A type of connectors.
 */
public interface IAcmeConnectorType extends IAcmeElementType<IAcmeConnector, IAcmeConnectorType> {
}
