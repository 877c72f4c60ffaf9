package org.valrilor.ui.resource;

import org.valrilor.acme.core.resource.IAcmeResource;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Loads and saves the designs of a project. A provider is contributed through the extension point
 * org.valrilor.ui.ValriLorResourceProvider and chosen per project. It keeps each design it loaded
 * open, so that all its users share one model, until the design is released.
 */
public interface IASResourceProvider
{
    /**
     * Loads the design held in the file, with the data of its elements stored beside it.
     * @throws CoreException when the file cannot be read or is not a design of its language; the
     *         message says why
     */
    IAcmeResource loadAcmeResource(IFile file, IProgressMonitor monitor) throws CoreException;

    /**
     * Returns the open design of the file, or null when it is not open.
     */
    IAcmeResource acmeResourceForResource(IFile file);

    /**
     * Writes the design back to its file, and the data of its elements beside it.
     */
    void saveAcmeResource(IAcmeResource resource, IProgressMonitor monitor) throws CoreException;

    /**
     * Writes only the data of the design's elements (their layout and styles), beside the design;
     * a failure is logged.
     */
    void saveAutopersistedData(IAcmeResource resource, IProgressMonitor monitor);

    /**
     * Closes an open design: the next load reads it from its file again.
     */
    void releaseAcmeResource(IAcmeResource resource);
}
