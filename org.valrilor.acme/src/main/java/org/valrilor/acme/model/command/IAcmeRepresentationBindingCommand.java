package org.valrilor.acme.model.command;

import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;

/**
 * Changes a representation binding; {@link #execute()} returns the binding.
 */
public interface IAcmeRepresentationBindingCommand
        extends IAcmeCommand<IAcmeRepresentationBinding> {
}
