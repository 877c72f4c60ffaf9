package org.valrilor.ui.conversion;

import org.valrilor.acme.model.IAcmeModel;
import org.eclipse.core.resources.IFile;

/**
 * Converts one kind of file of an older ValriLor project into data of the design it belongs to.
 */
public interface IResourceConverter {

    /**
     * Tells whether this converter handles the file.
     */
    boolean appliesToFile(IFile file);

    /**
     * Returns the project-relative path of the design the file's data belongs to.
     */
    String getRequiredModelName(IFile file);

    /**
     * Moves the data of the file into the model of its design.
     * @return whether the conversion succeeded
     */
    boolean convert(IFile file, IAcmeModel model);
}
