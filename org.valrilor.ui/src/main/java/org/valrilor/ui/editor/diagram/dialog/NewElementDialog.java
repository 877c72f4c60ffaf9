package org.valrilor.ui.editor.diagram.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementType;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the name and the types of a new component, connector, port or role. It may not take
 * the name of another element of its parent: the system, or the component or connector.
 */
public class NewElementDialog extends NameAndTypesDialog
{
    private final IAcmeElement m_parent;

    public NewElementDialog(Shell shell, Set<? extends IAcmeElementType> types, AcmeCategory category,
            IAcmeElement parent)
    {
        // The default name comes from nextAvailableName with the kind, such as "Component", as its
        // base.
        super(shell, "New " + kind(category), "Name the new " + kind(category).toLowerCase()
                + " and choose the types it declares.", ModelHelper.nextAvailableName(parent, kind(category)),
                "Types:", typeNames(types));
        m_parent = parent;
    }

    /**
     * Every category besides component, connector and port is named "Role".
     */
    private static String kind(AcmeCategory category)
    {
        switch (category) {
        case ACME_COMPONENT:
            return "Component";
        case ACME_CONNECTOR:
            return "Connector";
        case ACME_PORT:
            return "Port";
        default:
            return "Role";
        }
    }

    @SuppressWarnings("rawtypes")
    private static List<String> typeNames(Set<? extends IAcmeElementType> types)
    {
        List<String> names = new ArrayList<String>();
        for (IAcmeElementType type : types) {
            // Default types are left out, so they are never offered for choice.
            if (!ModelHelper.isDefaultType(type)) {
                names.add(type.getName());
            }
        }
        return names;
    }

    @Override
    protected String checkName(String name)
    {
        // A name clashes with any named child of the parent, whatever its category.
        if (m_parent.getNamedChildren().containsKey(name)) {
            return m_parent.getName() + " already has an element named " + name;
        }
        return null;
    }

    public String getNewName()
    {
        return getName();
    }

    /**
     * Returns the names of the types the new element declares.
     */
    public List<String> getSuperTypes()
    {
        return getCheckedTypes();
    }
}
