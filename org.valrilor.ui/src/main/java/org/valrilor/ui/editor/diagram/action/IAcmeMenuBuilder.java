package org.valrilor.ui.editor.diagram.action;

import org.eclipse.jface.action.IMenuManager;

/**
 * An action that builds a submenu of actions for the current selection.
 */
public interface IAcmeMenuBuilder
{
    /**
     * Builds the submenu for the current selection.
     */
    IMenuManager buildMenu();
}
