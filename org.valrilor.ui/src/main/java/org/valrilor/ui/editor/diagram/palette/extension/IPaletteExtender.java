package org.valrilor.ui.editor.diagram.palette.extension;

import org.valrilor.acme.element.IAcmeSystem;
import org.eclipse.gef.palette.PaletteGroup;

/**
 * Contributed through the extension point org.valrilor.ui.DiagramEditorPaletteTab: adds a group
 * of tools to the palette of system diagrams.
 */
public interface IPaletteExtender
{
    /**
     * Tells whether this extender adds tools to the palette of the system's diagram.
     */
    boolean isApplicable(IAcmeSystem system);

    /**
     * Adds this extender's tools to the group.
     */
    void createPaletteChildren(PaletteGroup group, IAcmeSystem system);
}
