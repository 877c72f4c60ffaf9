package org.valrilor.acme.model.command;

import org.valrilor.acme.element.IAcmeRole;

/**
 * Creates a role; {@link #execute()} returns it.
 */
public interface IAcmeRoleCreateCommand extends IAcmeCommand<IAcmeRole> {
}
