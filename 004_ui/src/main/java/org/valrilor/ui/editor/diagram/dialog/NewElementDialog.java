package org.valrilor.ui.editor.diagram.dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeSystem;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the name and the types of a new component, connector, port or role. A component or
 * connector may not take the name of another one of the system.
 */
public class NewElementDialog extends NameAndTypesDialog
{
    private final AcmeCategory m_category;

    private final IAcmeSystem m_system;

    public NewElementDialog(Shell shell, Set<? extends IAcmeElementType> types, AcmeCategory category,
            IAcmeSystem system)
    {
        super(shell, "New " + kind(category), "Name the new " + kind(category).toLowerCase()
                + " and choose the types it declares.", ModelHelper.nextAvailableName(system, kind(category)),
                "Types:", typeNames(types));
        m_category = category;
        m_system = system;
    }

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
            if (!ModelHelper.isDefaultType(type)) {
                names.add(type.getName());
            }
        }
        return names;
    }

    @Override
    protected String checkName(String name)
    {
        if ((m_category == AcmeCategory.ACME_COMPONENT || m_category == AcmeCategory.ACME_CONNECTOR)
                && (m_system.getComponent(name) != null || m_system.getConnector(name) != null)) {
            return "The system already has an element named " + name;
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
