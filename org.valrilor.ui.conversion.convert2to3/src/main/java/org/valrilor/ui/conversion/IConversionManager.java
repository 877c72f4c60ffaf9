package org.valrilor.ui.conversion;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Converts the files of an older ValriLor project with a set of converters.
 */
public interface IConversionManager {

    /**
     * Sets the converters convertProject runs.
     */
    void setConverters(Set<IResourceConverter> converters);

    /**
     * Converts every file of the project that a converter applies to.
     * @return whether the project was converted
     */
    boolean convertProject(IProject project, IProgressMonitor monitor);
}
