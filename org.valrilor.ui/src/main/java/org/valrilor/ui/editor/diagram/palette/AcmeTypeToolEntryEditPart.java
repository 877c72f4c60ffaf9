package org.valrilor.ui.editor.diagram.palette;

import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.eclipse.gef.internal.ui.palette.editparts.ToolEntryEditPart;

/**
 * The palette button of a tool that creates elements of an Acme type. Its tool tip names the
 * type and the types it extends.
 */
public class AcmeTypeToolEntryEditPart extends ToolEntryEditPart
{
    public AcmeTypeToolEntryEditPart(AcmeTypeToolEntry entry)
    {
        super(entry);
    }

    @Override
    protected String getToolTipText()
    {
        // The constructor takes only an AcmeTypeToolEntry, so the cast holds.
        IAcmeElementType<?, ?> type = ((AcmeTypeToolEntry) getModel()).getAcmeType();
        StringBuilder text = new StringBuilder(type.getName());
        // The first super type follows " extends " and later ones follow ", ", as in "Server
        // extends Node, Host"; a type with no super types shows its name alone.
        String separator = " extends ";
        for (IAcmeElementTypeRef<?> superType : type.getSuperTypes()) {
            text.append(separator).append(superType.getReferencedName());
            separator = ", ";
        }
        return text.toString();
    }
}
