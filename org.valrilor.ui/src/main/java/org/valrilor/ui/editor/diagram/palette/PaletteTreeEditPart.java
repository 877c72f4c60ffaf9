package org.valrilor.ui.editor.diagram.palette;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ButtonBorder;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.gef.internal.ui.palette.editparts.PaletteEditPart;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteListener;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.swt.widgets.Menu;

/**
 * The palette button of a tree of tools (such as the connection patterns). It shows the tree's
 * label and its active tool; pressing it opens the tree as a menu, from which a tool is chosen.
 * The tree's entries have edit parts, so that the palette viewer can make them its active tool,
 * but their figures are kept off the palette.
 */
public class PaletteTreeEditPart extends PaletteEditPart
{
    private Label m_label;

    /**
     * Children's figures go into this pane, which is never added to the button, so the tree's
     * entries have edit parts but nothing shows on the palette.
     */
    private final IFigure m_entries = new Figure();

    /**
     * Fires for every tool change in the viewer; a tool outside this tree is ignored, so the tree
     * keeps the last active entry it had.
     */
    private final PaletteListener m_toolListener = (viewer, tool) -> {
        if (getTree().treeContainsEntry(tool)) {
            getTree().setActiveEntry(tool);
        }
    };

    public PaletteTreeEditPart(PaletteTree tree)
    {
        super(tree);
    }

    private PaletteTree getTree()
    {
        return (PaletteTree) getModel();
    }

    @Override
    protected IFigure createFigure()
    {
        // Kept in a field so refreshVisuals can change the text later; it stays null until this
        // runs.
        m_label = new Label(getText());
        Clickable button = new Clickable(m_label);
        button.setBorder(new ButtonBorder());
        button.addActionListener((ActionEvent event) -> showMenu());
        return button;
    }

    private String getText()
    {
        PaletteEntry active = getTree().getActiveEntry();
        // Example: a tree labelled "Patterns" with active entry "Pipe" reads "Patterns: Pipe"
        // followed by the arrow; with no active entry, only "Patterns" and the arrow.
        return active == null ? getTree().getLabel() + " \u25b8" : getTree().getLabel() + ": " + active.getLabel() + " \u25b8";
    }

    /**
     * Opens the tree's menu under the button.
     */
    private void showMenu()
    {
        PaletteViewer viewer = (PaletteViewer) getViewer();
        Menu menu = getTree().getSubMenu(viewer).createContextMenu(viewer.getControl());
        menu.setVisible(true);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List getModelChildren()
    {
        return getTree().getChildren();
    }

    @Override
    public IFigure getContentPane()
    {
        return m_entries;
    }

    @Override
    public void activate()
    {
        // The listener is added after super.activate and removed before super.deactivate, so it is
        // registered only while the part is active.
        super.activate();
        ((PaletteViewer) getViewer()).addPaletteListener(m_toolListener);
    }

    @Override
    public void deactivate()
    {
        ((PaletteViewer) getViewer()).removePaletteListener(m_toolListener);
        super.deactivate();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        // An active-entry change only updates the label text; every other property goes to the
        // inherited handling.
        if (PaletteTree.PROPERTY_ACTIVE_ENTRY.equals(event.getPropertyName())) {
            refreshVisuals();
        } else {
            super.propertyChange(event);
        }
    }

    @Override
    protected void refreshVisuals()
    {
        // Null until createFigure has run.
        if (m_label != null) {
            m_label.setText(getText());
        }
    }
}
