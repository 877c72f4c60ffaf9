package org.valrilor.acme.model.command;

import org.valrilor.acme.element.IAcmePort;

/**
 * Creates a port; {@link #execute()} returns it.
 */
public interface IAcmePortCreateCommand extends IAcmeCommand<IAcmePort> {
}
