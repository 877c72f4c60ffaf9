package org.valrilor.ui.editor;

import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IEditorActionBarContributor;
import org.eclipse.ui.IEditorPart;

/**
 * Contributes the actions of one kind of page of the ValriLor multi-page editor. The multi-page
 * contributor hands it the active page and puts its contributed items on the editor's toolbar.
 */
public interface IASEditorActionBarContributor extends IEditorActionBarContributor
{
    /**
     * Tells whether this contributor binds its actions to the given page.
     */
    boolean appliesTo(IEditorPart part);

    /**
     * Returns the toolbar items this contributor collected while contributing.
     */
    List<IContributionItem> getContributedActions();
}
