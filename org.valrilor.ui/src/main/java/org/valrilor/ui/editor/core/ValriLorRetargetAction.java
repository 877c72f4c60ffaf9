package org.valrilor.ui.editor.core;

import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.RetargetAction;

/**
 * A retarget action that can also be bound to an action explicitly. The explicit action serves
 * whenever the active part offers no global handler for the id.
 */
public class ValriLorRetargetAction extends RetargetAction
{
    /**
     * The explicit action used whenever the active part offers no handler. Null means there is
     * none.
     */
    private IAction m_action;

    public ValriLorRetargetAction(String id, String label)
    {
        super(id, label);
    }

    /**
     * Binds this action to the given action, or unbinds it when the action is null.
     */
    public void setAction(IAction action)
    {
        m_action = action;
        // Going through setActionHandler applies the fallback below. A null action here clears the
        // handler too.
        setActionHandler(action);
    }

    @Override
    protected void setActionHandler(IAction handler)
    {
        // A null handler, given when the part offers none, falls back to the bound action.
        super.setActionHandler(handler != null ? handler : m_action);
    }
}
