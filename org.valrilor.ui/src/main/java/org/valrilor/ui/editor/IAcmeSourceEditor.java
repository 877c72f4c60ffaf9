package org.valrilor.ui.editor;

import org.eclipse.ui.IEditorPart;

/**
 * A text editor of the designs of one language, contributed with the language's pack.
 */
public interface IAcmeSourceEditor extends IEditorPart
{
}
