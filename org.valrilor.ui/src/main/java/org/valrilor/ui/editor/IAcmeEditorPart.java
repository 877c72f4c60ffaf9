package org.valrilor.ui.editor;

import org.valrilor.acme.element.IAcmeSystem;

/**
 * An editor part that shows one Acme system.
 */
public interface IAcmeEditorPart
{
    /**
     * Returns the system the editor shows, or null when it shows none.
     */
    IAcmeSystem getSystem();
}
