package org.valrilor.acme.core.resource;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.model.IAcmeModel;

/**
 * Reads and writes whole designs in the text of one design language, without a workbench.
 */
public interface IAcmeStandaloneLanguagePack {

    /**
     * Reads a design.
     * @throws AcmeException when the text is not a design of the language (the message names
     *         the line and what was expected) or does not make a model; no model is returned then
     */
    IAcmeModel readModel(Reader reader) throws IOException, AcmeException;

    /**
     * Writes a design as text that {@link #readModel(Reader)} reads back to an equal model.
     */
    void writeModel(IAcmeModel model, Writer writer) throws IOException;
}
