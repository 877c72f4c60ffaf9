package org.valrilor.acme;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.valrilor.acme.ModelElementAggregator.Order;
import org.valrilor.acme.core.IAcmeScopedObject;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeFamilyRef;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.IAcmeModelRef;
import org.valrilor.acme.type.AcmeTypeHelper;

/**
 * Queries over an Acme model that the editors share: the system and families an element lives
 * in, the types it may take, attachments of ports and roles, and free names.
 */
public class ModelHelper {

    private ModelHelper() {
    }

    /**
     * Returns the nearest system that holds the element, or the element itself if it is a
     * system; null if the element is in no system (e.g. a type in a family).
     */
    public static IAcmeSystem getAcmeSystem(IAcmeElement element) {
        // The element itself counts, so a system gives back itself. A null element gives null.
        for (IAcmeElement e = element; e != null; e = e.getParent()) {
            if (e instanceof IAcmeSystem) {
                return (IAcmeSystem) e;
            }
        }
        return null;
    }

    /**
     * Returns the outermost system above the element (a system inside a representation leads
     * out to the system of the represented element), or null if there is none.
     */
    public static IAcmeSystem getRootAcmeSystem(IAcmeElementInstance element) {
        IAcmeSystem root = null;
        // Keeps overwriting on the way up, so the last system seen, the outermost one, is
        // returned.
        for (IAcmeElement e = element; e != null; e = e.getParent()) {
            if (e instanceof IAcmeSystem) {
                root = (IAcmeSystem) e;
            }
        }
        return root;
    }

    /**
     * Returns the attachment of the role in its system, or null if the role is not attached.
     */
    public static IAcmeAttachment findAttachment(IAcmeRole role) {
        IAcmeSystem system = getAcmeSystem(role);
        if (system == null) {
            return null;
        }
        // Only the first attachment is returned. If the role has several, getAttachments decides
        // which one comes back.
        for (IAcmeAttachment attachment : system.getAttachments(role)) {
            return attachment;
        }
        return null;
    }

    /**
     * Whether one connector of the ports' system has a role attached to each of the two ports.
     */
    public static boolean arePortsAttached(IAcmePort port1, IAcmePort port2) {
        // Only the system of port1 is searched. A port2 in another system is never found there, so
        // the result is false.
        IAcmeSystem system = getAcmeSystem(port1);
        if (system == null) {
            return false;
        }
        for (IAcmeConnector connector : system.getConnectors()) {
            // The set is built anew for each connector, so two ports attached through different
            // connectors do not count.
            Set<IAcmePort> attached = new LinkedHashSet<IAcmePort>();
            for (IAcmeRole role : connector.getRoles()) {
                for (IAcmeAttachment attachment : system.getAttachments(role)) {
                    attached.add(attachment.getPort());
                }
            }
            if (attached.contains(port1) && attached.contains(port2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a role may be attached to the port: the port is in a system and no attachment of
     * that system uses it yet.
     */
    public static boolean isAvailablePort(IAcmePort port) {
        IAcmeSystem system = getAcmeSystem(port);
        if (system == null) {
            return false;
        }
        for (IAcmeAttachment attachment : system.getAttachments()) {
            // Compared by identity: an equal port object that is not the same one does not block.
            if (attachment.getPort() == port) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the bindings of the representation the system is the inside of; none for a system
     * that is not in a representation.
     */
    public static Collection<? extends IAcmeRepresentationBinding> getBindings(IAcmeSystem system) {
        IAcmeRepresentation representation = system.getParentRepresentation();
        if (representation == null) {
            return Collections.emptySet();
        }
        return representation.getBindings();
    }

    /**
     * Returns the system and every element inside it, parents first.
     */
    public static Collection<? extends IAcmeElement> collectAllElements(IAcmeSystem system) {
        return ModelElementAggregator.getElementSet(system, Order.PRE);
    }

    /**
     * Returns the element as an element instance, or null if it is not one.
     */
    public static IAcmeElementInstance<?, ?> getElementAsInstance(IAcmeElement element) {
        return element instanceof IAcmeElementInstance ? (IAcmeElementInstance<?, ?>) element
                : null;
    }

    /**
     * Whether the element declares the type or a subtype of it (a type that extends it, directly
     * or not).
     */
    public static boolean declaresType(IAcmeElementInstance<?, ?> element,
            IAcmeElementType<?, ?> type) {
        if (element == null || type == null) {
            return false;
        }
        // Type references that are not satisfied are skipped, so an unresolved declared type never
        // matches.
        for (IAcmeElementTypeRef<?> ref : element.getDeclaredTypes()) {
            if (ref.isSatisfied() && AcmeTypeHelper.isLogicalSubtype(ref.getElementType(), type,
                    false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the object reached from the system by following the names of the path one scope
     * at a time, e.g. [client, request] gives the port request of the component client; null if
     * a name does not resolve.
     */
    public static Object getNamedDescendant(IAcmeSystem system, List<String> path) {
        Object current = system;
        // An empty path returns the system itself. A name that does not resolve makes current
        // null, and the next step or the end then returns null.
        for (String name : path) {
            if (!(current instanceof IAcmeScopedObject)) {
                return null;
            }
            current = ((IAcmeScopedObject) current).getNamedChildren().get(name);
        }
        return current;
    }

    /**
     * Returns the families an element draws its types from, the element itself excluded: for a
     * family the families it extends, directly or not; for any other element the families its
     * system declares (or, inside a family, that family) with the families they extend. The
     * default family is always among them.
     */
    public static Set<IAcmeFamily> gatherSuperFamilies(IAcmeElement element) {
        Set<IAcmeFamily> families = new LinkedHashSet<IAcmeFamily>();
        // For a family only its ancestors are added, never the family itself. familiesInScope adds
        // it.
        if (element instanceof IAcmeFamily) {
            addSuperFamilies((IAcmeFamily) element, families);
        } else {
            // Stops at the first family or system going up, whichever is nearer. Families declared
            // by outer systems are not gathered.
            for (IAcmeElement e = element; e != null; e = e.getParent()) {
                if (e instanceof IAcmeFamily) {
                    addFamily((IAcmeFamily) e, families);
                    break;
                }
                if (e instanceof IAcmeSystem) {
                    for (IAcmeElementTypeRef<?> ref : ((IAcmeSystem) e).getDeclaredTypes()) {
                        // Unresolved references and declared types that are not families are
                        // skipped.
                        if (ref.isSatisfied() && ref.getElementType() instanceof IAcmeFamily) {
                            addFamily((IAcmeFamily) ref.getElementType(), families);
                        }
                    }
                    break;
                }
            }
        }
        // The default family is always added last, except to its own set, so a family never lists
        // itself.
        if (element != DefaultAcmeModel.defaultFamily()) {
            families.add(DefaultAcmeModel.defaultFamily());
        }
        return families;
    }

    private static void addFamily(IAcmeFamily family, Set<IAcmeFamily> families) {
        // The add fails for a family already gathered. This stops recursion on cyclic extends and
        // avoids repeat work when two families share an ancestor.
        if (families.add(family)) {
            addSuperFamilies(family, families);
        }
    }

    private static void addSuperFamilies(IAcmeFamily family, Set<IAcmeFamily> families) {
        for (IAcmeFamilyRef ref : family.getSuperFamilies()) {
            // A super family is looked up by name in the model of the extending family. A name
            // that resolves to nothing or to a non-family is dropped.
            Object superFamily = family.getContext().getModel().lookupName(
                    ref.getReferencedName());
            if (superFamily instanceof IAcmeFamily) {
                addFamily((IAcmeFamily) superFamily, families);
            }
        }
    }

    /**
     * Returns the families whose types are visible from the element: a family itself and the
     * families of {@link #gatherSuperFamilies(IAcmeElement)}.
     */
    private static Set<IAcmeFamily> familiesInScope(IAcmeElement element) {
        Set<IAcmeFamily> families = new LinkedHashSet<IAcmeFamily>();
        // The family goes in first, so its own types are listed before inherited ones.
        if (element instanceof IAcmeFamily) {
            families.add((IAcmeFamily) element);
        }
        families.addAll(gatherSuperFamilies(element));
        return families;
    }

    /**
     * Returns the types of a category (component, connector, port, role or generic element
     * type) that the families in scope of the element declare, default types included.
     */
    public static Set<? extends IAcmeElementType> gatherSuitableTypes(IAcmeElement element,
            AcmeCategory category) {
        Set<IAcmeElementType> types = new LinkedHashSet<IAcmeElementType>();
        for (IAcmeFamily family : familiesInScope(element)) {
            switch (category) {
            case ACME_COMPONENT_TYPE:
                types.addAll(family.getComponentTypes());
                break;
            case ACME_CONNECTOR_TYPE:
                types.addAll(family.getConnectorTypes());
                break;
            case ACME_PORT_TYPE:
                types.addAll(family.getPortTypes());
                break;
            case ACME_ROLE_TYPE:
                types.addAll(family.getRoleTypes());
                break;
            case ACME_ELEMENT_TYPE:
                types.addAll(family.getGenericElementTypes());
                break;
            // Other categories add nothing, so the result is empty.
            default:
                break;
            }
        }
        return types;
    }

    /**
     * Returns the types the element may take: for a system or family the families of its model
     * and of the models it imports (itself excepted), for a component, connector, port, role or
     * generic element (or a type of one) the types of that kind in scope.
     */
    public static Set<? extends IAcmeElementType> gatherSuitableTypes(IAcmeElement element) {
        switch (element.getCategory()) {
        case ACME_SYSTEM:
        case ACME_FAMILY:
            IAcmeModel model = element.getContext().getModel();
            // A new set is built here, so removing the element below leaves the model's families
            // untouched.
            Set<IAcmeFamily> families = new LinkedHashSet<IAcmeFamily>(model.getFamilies());
            for (IAcmeModelRef ref : model.getReferencedModels()) {
                // Imported models that did not resolve are skipped.
                if (ref.getReferencedModel() != null) {
                    families.addAll(ref.getReferencedModel().getFamilies());
                }
            }
            // Keeps a family from being offered as its own super family. For a system this removes
            // nothing.
            families.remove(element);
            return families;
        case ACME_COMPONENT:
        case ACME_COMPONENT_TYPE:
            return gatherSuitableTypes(element, AcmeCategory.ACME_COMPONENT_TYPE);
        case ACME_CONNECTOR:
        case ACME_CONNECTOR_TYPE:
            return gatherSuitableTypes(element, AcmeCategory.ACME_CONNECTOR_TYPE);
        case ACME_PORT:
        case ACME_PORT_TYPE:
            return gatherSuitableTypes(element, AcmeCategory.ACME_PORT_TYPE);
        case ACME_ROLE:
        case ACME_ROLE_TYPE:
            return gatherSuitableTypes(element, AcmeCategory.ACME_ROLE_TYPE);
        case ACME_ELEMENT:
        case ACME_ELEMENT_TYPE:
            return gatherSuitableTypes(element, AcmeCategory.ACME_ELEMENT_TYPE);
        default:
            return Collections.emptySet();
        }
    }

    /**
     * Returns every type visible from the element: the element and property types of the
     * families in its scope.
     */
    public static Set<? extends IAcmeType> getAvailableTypes(IAcmeElement element) {
        Set<IAcmeType> types = new LinkedHashSet<IAcmeType>();
        for (IAcmeFamily family : familiesInScope(element)) {
            types.addAll(family.getTypes());
        }
        return types;
    }

    /**
     * Whether the type is the default family or one of its types, which every system has
     * without declaring them.
     */
    public static boolean isDefaultType(IAcmeElementType<?, ?> type) {
        IAcmeFamily defaultFamily = DefaultAcmeModel.defaultFamily();
        // The family is matched by identity, its types by contains.
        return type == defaultFamily || defaultFamily.getTypes().contains(type);
    }

    /**
     * Returns the name if no child of the element has it, else the name followed by the
     * smallest number from 1 that makes it free, e.g. "r", then "r1".
     */
    public static String getUniqueName(IAcmeElementInstance element, String name) {
        // The bare name is tried first. nextAvailableName always appends a number.
        return isFreeName(element, name) ? name : numberedName(element, name);
    }

    /**
     * Returns the prefix followed by the smallest number from 1 that no child of the system (or
     * component, connector) has as its name, e.g. "view1".
     */
    public static String nextAvailableName(IAcmeScopedObject scope, String prefix) {
        return numberedName(scope, prefix);
    }

    private static String numberedName(IAcmeScopedObject scope, String prefix) {
        // Counting starts at 1. With children "view1" and "view2" the result is "view3". The loop
        // ends because a scope has finitely many names.
        int i = 1;
        while (!isFreeName(scope, prefix + i)) {
            i++;
        }
        return prefix + i;
    }

    private static boolean isFreeName(IAcmeScopedObject scope, String name) {
        // An exact, case-sensitive key match: "View1" does not take "view1".
        return !scope.getNamedChildren().containsKey(name);
    }

    /**
     * Turns a value written as Acme text into the text it stands for: a quoted string loses its
     * quotes and its escapes (\n, \t, \r, \", \\) are resolved; other text is returned as it is.
     */
    public static String massageForInternalStorage(String text) {
        // At least two characters are needed, so a lone quote character, which both starts and
        // ends the text, is returned unchanged.
        if (text == null || text.length() < 2 || !text.startsWith("\"") || !text.endsWith("\"")) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            // A backslash just before the closing quote has nothing to escape and is kept. For
            // example, the five characters quote, a, backslash, backslash, quote give a followed
            // by one backslash.
            if (c == '\\' && i < text.length() - 2) {
                c = text.charAt(++i);
                // Any other escaped character stands for itself, so \" gives " and \\ gives \, and
                // an unknown escape such as \x gives x.
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
            }
            result.append(c);
        }
        return result.toString();
    }
}
