/*
 * Connects .acme text to models. Reading parses the whole text with AcmeTextParser and builds a
 * model from the tree with AcmeModelBuilder. Writing prints the model with AcmeTextWriter.
 */
package org.valrilor.armani.language;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.resource.IAcmeStandaloneLanguagePack;
import org.valrilor.acme.model.IAcmeModel;

/**
 * The language pack of .acme files: Acme with Armani design rules.
 */
public class ArmaniLanguagePack implements IAcmeStandaloneLanguagePack {

    @Override
    public IAcmeModel readModel(Reader reader) throws AcmeException {
        // Syntax errors arrive from design() as AcmeException.
        return AcmeModelBuilder.build(new AcmeTextParser(reader).design());
    }

    @Override
    public void writeModel(IAcmeModel model, Writer writer) throws IOException {
        writer.write(AcmeTextWriter.modelToString(model));
        // The writer is flushed but not closed; closing is left to the caller.
        writer.flush();
    }
}
