package org.valrilor.ui.editor.diagram.palette;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.valrilor.ui.editor.diagram.connection.palette.RuleBasedConnectionCreationToolEntry;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.actions.SetActivePaletteToolAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * This class represents a tree-like structure of palette entries, suitable
 * for nested menus.
 * 
 */

public class PaletteTree extends PaletteContainer {
    /**
     * This list is never read here; the tree's entries are kept through the PaletteContainer
     * children.
     */
    private List subtree = new ArrayList();
    /**
     * Constant indicated that this section in the palette is a tree.
     */
    public static final String PALETTE_TYPE_TREE = "$PaletteTree";
    /**
     * Property name hint to listeners that the active entry of this tree
     * has been changed.
     */
    public static final String PROPERTY_ACTIVE_ENTRY = "Active Entry";
    /**
     * Convenience class variable used to mimic the act of selecting the palette
     * item on the root palette of a given control (nominally for selecting
     * the default selection item or tree tab, if there is one).
     */
    private PaletteEntry activeEntry;
    
    /**
     * Class constructor.
     * @param label the short, text-based label used to display this tree palette
     * section to the user
     * @param shortDescription a summary of this palette section's purpose
     * @param icon the icon for this palette section to be used if it appears
     * in the normal page within the palette control
     */
    public PaletteTree(String label, String shortDescription, ImageDescriptor icon) {
        super(label, shortDescription, icon, PALETTE_TYPE_TREE);
        // Users get limited modification rights on this tree.
        setUserModificationPermission(PERMISSION_LIMITED_MODIFICATION);
    }
    /*
     * (non-javadoc)
     * Overridden check to ensure that tools, etc. are allowed (or not)
     * to be attached to another section of the palette.  This class allows
     * them and other palette trees.
     */
    public boolean acceptsType(Object type) {
        // Only tools and nested trees are accepted, each still subject to the inherited check.
        // getSubMenu relies on this when it casts leaf entries to ToolEntry.
        if(type.equals(ToolEntry.PALETTE_TYPE_TOOL)) return super.acceptsType(type);
        else if(type.equals(PaletteTree.PALETTE_TYPE_TREE)) return super.acceptsType(type);
        return false;
    }
    
    /*
     * (non-javadoc)
     * Method overriden simply to make this method visible from outside classes.
     * @see org.eclipse.gef.palette.PaletteContainer#add(int, org.eclipse.gef.palette.PaletteEntry)
     */
    public void add(int index, PaletteEntry entry) {
        // Unlike addAll and remove, this does not revalidate the active entry.
        super.add(index, entry);
    }
    
    /**
     * Method used to ensure that the current active entry, supposedly indicated
     * active in the UI and also in in tool selection for this palette, is valid
     * and, if not, changed to an equivalent (or default) entry.
     */
    public void checkActiveEntry() {
        // Validity is checked against the topmost enclosing tree, so an entry anywhere in the
        // hierarchy stays active. If none remains, the root's first tool is used. The entry stays
        // null when the root has no tool at any depth.
        PaletteTree root = this;
        while(root.getParent() instanceof PaletteTree) root = (PaletteTree)root.getParent();
        Object currEntry = activeEntry;
        if(!root.treeContainsEntry(activeEntry)) {
            activeEntry = null;
        }
        if(activeEntry==null && root.getChildren().size()>0) {
            activeEntry = root.getFirstNonTreeEntry();
        }
        listeners.firePropertyChange(PROPERTY_ACTIVE_ENTRY, currEntry, activeEntry);
    }
    /*
     * (non-javadoc)
     * Auxiliary method used by the above method to find the first non-tree
     * instance child node of this entry (eldest).
     */
    private PaletteEntry getFirstNonTreeEntry() {
        // This is a depth-first search for the first ToolEntry. Other leaf types are skipped, and
        // it returns null when no tool exists.
        PaletteEntry entry = null;
        Iterator iter = getChildren().iterator();
        while(iter.hasNext() && entry==null) {
            Object child = iter.next();
            if(child instanceof PaletteTree) {
                PaletteTree tree = (PaletteTree)child;
                entry = tree.getFirstNonTreeEntry();
            } else if(child instanceof ToolEntry) {
                ToolEntry tool = (ToolEntry)child;
                entry = tool;
            }
        }
        return entry;
    }
    /*
     * (non-javadoc)
     * Overridden simply to check to ensure that an active entry is still
     * the current one
     * @see org.eclipse.gef.palette.PaletteContainer#addAll(java.util.List)
     */
    public void addAll(List list) {
        super.addAll(list);
        checkActiveEntry();
    }
    /**
     * Returns the active entry associated with this palette entry.
     * @return a valid palette selection entry
     */
    public PaletteEntry getActiveEntry() {
        // Each call revalidates and may fire PROPERTY_ACTIVE_ENTRY.
        checkActiveEntry();
        return activeEntry;
    }
    
    /*
     * (non-javadoc)
     * Overriden simply to check to ensure the active entry for this tree
     * is still in this list.
     * @see org.eclipse.gef.palette.PaletteContainer#remove(org.eclipse.gef.palette.PaletteEntry)
     */
    public void remove(PaletteEntry entry) {
        super.remove(entry);
        checkActiveEntry();
    }
    /**
     * Convenience function used to indicate that upon tree-selection, this (or 
     * an equivalent tree member) is to be used as the selection tool, if
     * available.
     * @param entry the entry used in the check
     */
    public void setActiveEntry(PaletteEntry entry) {
        PaletteEntry oldEntry = activeEntry;
        // Re-setting the current entry returns before subtrees are updated. Otherwise the entry is
        // pushed to every nested tree, even ones that do not contain it.
        if(activeEntry!=null && activeEntry.equals(entry)) return;
        activeEntry=entry;
        listeners.firePropertyChange(PROPERTY_ACTIVE_ENTRY,oldEntry,activeEntry);
        Iterator iter = getChildren().iterator();
        while(iter.hasNext()){
            PaletteEntry nt = (PaletteEntry)iter.next();
            if(nt instanceof PaletteTree) {
                PaletteTree tree = (PaletteTree)nt;
                tree.setActiveEntry(entry);
            }
        }
    }
    /**
     * Method used to determine whether the palette tree contains (equivalence is
     * anchored on object reference) a specific palette entry, probably on its way
     * be used as the active selection tool, which may or may not be within this
     * tree.
     * @param entry the entry to be checked against for finding whether it exists
     * within this tree
     * @return <code>true</code> if this tree *or* any subtree within this tree
     * contains this entry
     */
    public boolean treeContainsEntry(PaletteEntry entry) {
        // Only leaf entries are compared, using equals. A subtree itself never matches, and null
        // is never found.
        boolean found = false;
        Iterator iter = getChildren().iterator();
        while(iter.hasNext() && !found) {
            Object object = iter.next();
            if(object instanceof PaletteTree) {
                PaletteTree tree = (PaletteTree)object;
                found = tree.treeContainsEntry(entry);
            } else {
                if(object.equals(entry)) found = true;
            }
        }
        return found;
    }
    /**
     * Builds and constructs the suitable submenu list for a menu manager to display
     * this palette tree.
     * @param viewer a viewer into the current palette control
     * @return a menu manager appropriate to display this palette tree
     */
    public MenuManager getSubMenu(PaletteViewer viewer) {
        MenuManager menuManager = new MenuManager(getLabel());
        Iterator children = getChildren().iterator();
        PaletteEntry entry = null;
        while(children.hasNext()) {
            entry = (PaletteEntry)children.next();
            if(entry instanceof PaletteTree) {
                PaletteTree tree = (PaletteTree)entry;
                MenuManager subMenu = tree.getSubMenu(viewer);
                menuManager.add(subMenu);
            } else {
                // getActiveEntry is evaluated for every leaf and may fire change events while the
                // menu is built.
                boolean active=this.getActiveEntry().equals(entry);
                // Connection tools are labelled with their description, not their label.
                if(entry instanceof RuleBasedConnectionCreationToolEntry) {
                    RuleBasedConnectionCreationToolEntry rbte = (RuleBasedConnectionCreationToolEntry)entry;
                    menuManager.add(new SetActivePaletteToolAction(viewer, rbte.getDescription(), entry.getSmallIcon(), active, rbte));
                } else {
                    menuManager.add(new SetActivePaletteToolAction(viewer, entry.getLabel(), entry.getSmallIcon(), active, (ToolEntry)entry));
                }
            }
        }
        return menuManager;
    }
}
