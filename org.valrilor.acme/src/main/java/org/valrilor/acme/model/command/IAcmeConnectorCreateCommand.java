package org.valrilor.acme.model.command;

import org.valrilor.acme.element.IAcmeConnector;

/**
 * Creates a connector; {@link #execute()} returns it.
 */
public interface IAcmeConnectorCreateCommand extends IAcmeCommand<IAcmeConnector> {
}
