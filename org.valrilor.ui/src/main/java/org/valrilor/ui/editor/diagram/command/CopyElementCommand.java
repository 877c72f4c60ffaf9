package org.valrilor.ui.editor.diagram.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Copies the components and connectors of the selected edit parts to the clipboard: the elements
 * themselves for {@link PasteElementCommand}, and their names as text to the system clipboard (GEF's
 * clipboard is not used, since it lives in the system clipboard and text put there would clear it).
 * Undo puts back what both held before.
 */
public class CopyElementCommand extends Command
{
    /**
     * This is shared by all copy commands. It is never null: it starts empty and is only replaced
     * by a new list or by an earlier value.
     */
    private static List<IAcmeElementInstance> s_copied = Collections.emptyList();

    private final List<IAcmeElementInstance> m_elements = new ArrayList<IAcmeElementInstance>();

    private List<IAcmeElementInstance> m_previousContents;

    private String m_previousText;

    public CopyElementCommand(List selectedEditParts)
    {
        super("Copy");
        for (Object part : selectedEditParts) {
            // Parts that are not edit parts, and models that are not components or connectors, are
            // skipped.
            Object model = part instanceof EditPart ? ((EditPart) part).getModel() : null;
            if (model instanceof IAcmeComponent || model instanceof IAcmeConnector) {
                m_elements.add((IAcmeElementInstance) model);
            }
        }
    }

    /**
     * Returns the copied elements in selection order, as a new list.
     */
    public List<IAcmeElementInstance> getAcmeElements()
    {
        return new ArrayList<IAcmeElementInstance>(m_elements);
    }

    @Override
    public boolean canExecute()
    {
        return !m_elements.isEmpty();
    }

    @Override
    public void execute()
    {
        // Both previous values are captured before redo() overwrites them. Capturing them in redo
        // would record this copy's own contents.
        m_previousContents = s_copied;
        org.eclipse.swt.dnd.Clipboard system = new org.eclipse.swt.dnd.Clipboard(Display.getCurrent());
        try {
            // With no text on the clipboard this is null, and put then clears the clipboard on
            // undo.
            m_previousText = (String) system.getContents(TextTransfer.getInstance());
        } finally {
            system.dispose();
        }
        redo();
    }

    @Override
    public void undo()
    {
        put(m_previousContents, m_previousText);
    }

    @Override
    public void redo()
    {
        StringBuilder names = new StringBuilder();
        for (IAcmeElementInstance element : m_elements) {
            // Names are joined by newlines, e.g. "a" and "b" give "a\nb".
            names.append(names.length() == 0 ? "" : "\n").append(element.getName());
        }
        put(getAcmeElements(), names.toString());
    }

    /**
     * Returns the elements last copied, or those copied before if that copy was undone.
     */
    static List<IAcmeElementInstance> copiedElements()
    {
        return s_copied;
    }

    private static void put(List<IAcmeElementInstance> contents, String text)
    {
        s_copied = contents;
        // Display.getCurrent() returns a display only on the UI thread, so put must run there.
        org.eclipse.swt.dnd.Clipboard system = new org.eclipse.swt.dnd.Clipboard(Display.getCurrent());
        try {
            // The system clipboard takes no empty text: it is cleared instead.
            if (text == null || text.isEmpty()) {
                system.clearContents();
            } else {
                system.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
            }
        } finally {
            system.dispose();
        }
    }
}
