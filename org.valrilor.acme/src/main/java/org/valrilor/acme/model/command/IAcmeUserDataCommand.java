package org.valrilor.acme.model.command;

import org.valrilor.acme.core.extension.IAcmeElementExtension;

/**
 * Sets user data of an element; {@link #execute()} returns the data set.
 */
public interface IAcmeUserDataCommand extends IAcmeCommand<IAcmeElementExtension> {
}
