package org.valrilor.acme.core.resource;

import org.valrilor.acme.model.IAcmeModel;

/**
 * A loaded Acme design (for example an .acme file) and the model it holds.
 */
public interface IAcmeResource {

    /**
     * Returns the model this loaded design holds.
     */
    IAcmeModel getModel();
}
