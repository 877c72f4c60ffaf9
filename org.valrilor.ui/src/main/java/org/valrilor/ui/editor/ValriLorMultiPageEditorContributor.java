/*
 * Adds three top-level menus (View, Design, Family) with named groups to the editor's menu bar,
 * then initializes each page-kind contributor and puts its items on the toolbar. Only a
 * DiagramActionBarContributor is created here. When the multi-page editor switches pages, every
 * contributor gets the new page if it applies to it, or null otherwise, and the bars are
 * refreshed. Each contributor is disposed before the base class.
 */
package org.valrilor.ui.editor;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.ui.editor.diagram.DiagramActionBarContributor;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

/**
 * The action bar contributor of the ValriLor editor. It adds the View, Design and Family menus to
 * the menu bar, lets the contributor of each kind of page fill them and the toolbar, and hands the
 * active page to those contributors.
 */
public class ValriLorMultiPageEditorContributor extends MultiPageEditorActionBarContributor
{
    public static final String MENU_VIEW = "org.valrilor.ui.menu.view";

    public static final String MENU_DESIGN = "org.valrilor.ui.menu.design";

    public static final String MENU_FAMILY = "org.valrilor.ui.menu.family";

    private final List<IASEditorActionBarContributor> m_contributors = new ArrayList<IASEditorActionBarContributor>();

    public ValriLorMultiPageEditorContributor()
    {
        // The list order is the order of init, toolbar items, page switches and disposal.
        m_contributors.add(new DiagramActionBarContributor());
    }

    @Override
    public void init(IActionBars bars, IWorkbenchPage page)
    {
        // The menus are made here (contributeToMenu) before the page contributors look for them.
        super.init(bars, page);
        // Every contributor gets the same action bars, and its items are appended to the toolbar
        // after those of the contributors before it.
        for (IASEditorActionBarContributor contributor : m_contributors) {
            contributor.init(bars, page);
            for (IContributionItem item : contributor.getContributedActions()) {
                bars.getToolBarManager().add(item);
            }
        }
    }

    @Override
    public void contributeToMenu(IMenuManager menu)
    {
        MenuManager view = new MenuManager("&View", MENU_VIEW);
        // The group markers and separators give other code named slots to append to, such as
        // "zooming" or "types"; renaming one breaks any contribution that looks it up by that
        // name.
        view.add(new GroupMarker("zooming"));
        view.add(new Separator("options"));
        MenuManager design = new MenuManager("&Design", MENU_DESIGN);
        design.add(new GroupMarker("elements"));
        design.add(new Separator("additions"));
        design.add(new Separator("representations"));
        design.add(new Separator("types"));
        MenuManager family = new MenuManager("&Family", MENU_FAMILY);
        family.add(new GroupMarker("assignment"));
        // Appended in this order, the menus show as View, Design, Family inside the menu bar's
        // additions group.
        menu.appendToGroup(IWorkbenchActionConstants.MB_ADDITIONS, view);
        menu.appendToGroup(IWorkbenchActionConstants.MB_ADDITIONS, design);
        menu.appendToGroup(IWorkbenchActionConstants.MB_ADDITIONS, family);
    }

    @Override
    public void setActivePage(IEditorPart activeEditor)
    {
        for (IASEditorActionBarContributor contributor : m_contributors) {
            // With only the diagram contributor, switching to a page it does not apply to hands it
            // null, which detaches it from the previous page.
            contributor.setActiveEditor(contributor.appliesTo(activeEditor) ? activeEditor : null);
        }
        // Without this refresh the bars would keep showing the handlers of the previous page until
        // some other update.
        getActionBars().updateActionBars();
    }

    @Override
    public void dispose()
    {
        for (IASEditorActionBarContributor contributor : m_contributors) {
            contributor.dispose();
        }
        super.dispose();
    }
}
