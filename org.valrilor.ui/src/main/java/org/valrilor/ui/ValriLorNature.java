/*
 * Marks a project as a ValriLor project; it only keeps the project it belongs to, and adding or
 * removing it changes no build setup.
 */
package org.valrilor.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * The nature of ValriLor projects. It configures no builder.
 */
public class ValriLorNature implements IProjectNature {

    /**
     * Null until setProject is called.
     */
    private IProject project;

    public void configure() {
    }

    public void deconfigure() {
    }

    public IProject getProject() {
        return project;
    }

    public void setProject(IProject project) {
        this.project = project;
    }
}
