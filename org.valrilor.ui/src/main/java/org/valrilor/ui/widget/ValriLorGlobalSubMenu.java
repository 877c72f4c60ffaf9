package org.valrilor.ui.widget;

import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.action.IAcmeMenuBuilder;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;

/**
 * A submenu of a global menu whose entries are rebuilt, each time it opens, by the menu builder
 * of the active diagram editor. While no editor is hooked the submenu holds only a disabled
 * placeholder.
 */
public class ValriLorGlobalSubMenu extends MenuManager implements IMenuListener
{
    private IAcmeMenuBuilder m_builder;

    private DiagramEditor m_editor;

    private IMenuManager m_parent;

    public ValriLorGlobalSubMenu(String id, String label)
    {
        super(label, id);
        // The submenu is emptied before each menuAboutToShow, so entries are rebuilt fresh and
        // placeholders never pile up.
        setRemoveAllWhenShown(true);
        addMenuListener(this);
    }

    public void setBuilder(IAcmeMenuBuilder builder)
    {
        m_builder = builder;
    }

    /**
     * Binds the submenu to the given editor; its builder's entries are shown from now on.
     */
    public void hook(DiagramEditor editor)
    {
        m_editor = editor;
        refreshParent();
    }

    /**
     * Unbinds the submenu from its editor.
     */
    public void unhook()
    {
        m_editor = null;
        refreshParent();
    }

    /**
     * Tells the submenu which menu it was appended to (in the given group), so that hooking and
     * unhooking refresh that menu.
     */
    public void setMenu(IMenuManager parent, String group)
    {
        m_parent = parent;
    }

    private void refreshParent()
    {
        if (m_parent != null) {
            // Marking the parent dirty makes it rebuild, so a change of editor shows the next time
            // the menu appears.
            m_parent.markDirty();
        }
    }

    @Override
    public void menuAboutToShow(IMenuManager manager)
    {
        // A builder that is also an action contributes entries only while it is enabled. Otherwise
        // the placeholder shows.
        if (m_editor != null && m_builder != null
                && (!(m_builder instanceof IAction) || ((IAction) m_builder).isEnabled())) {
            for (IContributionItem item : m_builder.buildMenu().getItems()) {
                // Items wrapped in a SubContributionItem are added as their inner item, not as the
                // wrapper.
                manager.add(item instanceof SubContributionItem ? ((SubContributionItem) item).getInnerItem() : item);
            }
        }
        // The disabled placeholder keeps an open submenu from being empty.
        if (manager.isEmpty()) {
            IAction none = new Action("(none)") {
            };
            none.setEnabled(false);
            manager.add(none);
        }
    }
}
