package org.valrilor.acme.model;

import org.valrilor.acme.environment.IAcmeEnvironment;

/**
 * Where an element lives: its model and the environment that checks it.
 */
public interface IAcmeContext {

    /**
     * Returns the model the element belongs to.
     */
    IAcmeModel getModel();

    /**
     * Returns the environment the model is open in.
     */
    IAcmeEnvironment getEnvironment();
}
