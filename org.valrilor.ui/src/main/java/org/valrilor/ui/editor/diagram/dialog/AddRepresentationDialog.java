/*
 * Fills the shared name-and-types dialog for a representation. The default name is the bearer's
 * name plus _Rep, numbered until it is free. The choices are the model's families, leaving out the
 * default ones. A name is refused when the bearer already has a representation with that name.
 */
package org.valrilor.ui.editor.diagram.dialog;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.representation.IAcmeRepresentationBearer;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the name of a new representation of a component or connector, and the families the
 * representation's system declares (chosen among the families of the design).
 */
public class AddRepresentationDialog extends NameAndTypesDialog
{
    private final IAcmeRepresentationBearer m_bearer;

    public AddRepresentationDialog(Shell shell, IAcmeRepresentationBearer bearer)
    {
        // The bearer is cast to IAcmeElement for its name, so a bearer passed here must also be an
        // Acme element.
        super(shell, "New Representation", "Name the representation of " + ((IAcmeElement) bearer).getName()
                + " and choose the families its system declares.", defaultName(bearer), "Families:",
                familyNames((IAcmeElement) bearer));
        m_bearer = bearer;
    }

    private static String defaultName(IAcmeRepresentationBearer bearer)
    {
        String base = ((IAcmeElement) bearer).getName() + "_Rep";
        String name = base;
        // If Server_Rep is taken on a bearer named Server, the loop tries Server_Rep1, then
        // Server_Rep2, and stops at the first name the bearer does not have.
        for (int i = 1; bearer.getRepresentation(name) != null; i++) {
            name = base + i;
        }
        return name;
    }

    private static List<String> familyNames(IAcmeElement element)
    {
        List<String> names = new ArrayList<String>();
        // The families come from the model reached through the element's context.
        for (IAcmeFamily family : element.getContext().getModel().getFamilies()) {
            if (!ModelHelper.isDefaultType(family)) {
                names.add(family.getName());
            }
        }
        return names;
    }

    @Override
    protected String checkName(String name)
    {
        // Null lets the base dialog enable OK. Any other value is shown as its error message.
        return m_bearer.getRepresentation(name) == null ? null
                : ((IAcmeElement) m_bearer).getName() + " already has a representation named " + name;
    }

    public String getRepName()
    {
        return getName();
    }

    /**
     * Returns the names of the families the representation's system declares.
     */
    public List<String> getSelectedFamilies()
    {
        return getCheckedTypes();
    }
}
