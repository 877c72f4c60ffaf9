package org.valrilor.ui.editor.family;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Receives a new selection made in a part of the family editor (a type list, the type hierarchy
 * graph) so that it can be shown elsewhere.
 */
public interface ISelectionDispatcher {

    /**
     * Called with each new selection of the part that made it.
     */
    void dispatchNewSelection(IStructuredSelection selection);
}
