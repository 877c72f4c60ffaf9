/*
 * Copies element types and their contents into the copier's model by building new basic-model
 * objects and filling them recursively. copyType chooses the concrete type class from the source's
 * category, records super types by name, then hands the source prototype and the new prototype to
 * copyInstance. copyInstance copies declared and instantiated type names, properties through
 * copyProperties, design rules and representations, then ports, roles, or a system's components,
 * connectors and attachments, calling itself through copyChild for each nested instance.
 * instantiate instead merges a type's prototype into an existing instance, skipping names already
 * present and repeating for each resolved super type.
 */
package org.valrilor.basicmodel.command;

import java.util.Collections;

import org.valrilor.acme.core.IAcmeObject;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.basicmodel.element.AcmeComponent;
import org.valrilor.basicmodel.element.AcmeComponentType;
import org.valrilor.basicmodel.element.AcmeConnector;
import org.valrilor.basicmodel.element.AcmeConnectorType;
import org.valrilor.basicmodel.element.AcmeDesignRule;
import org.valrilor.basicmodel.element.AcmeElementInstance;
import org.valrilor.basicmodel.element.AcmeElementType;
import org.valrilor.basicmodel.element.AcmeGenericElementType;
import org.valrilor.basicmodel.element.AcmePort;
import org.valrilor.basicmodel.element.AcmePortType;
import org.valrilor.basicmodel.element.AcmePropertyBearer;
import org.valrilor.basicmodel.element.AcmeRole;
import org.valrilor.basicmodel.element.AcmeRoleType;
import org.valrilor.basicmodel.element.AcmeSystem;
import org.valrilor.basicmodel.element.property.AcmeProperty;
import org.valrilor.basicmodel.element.representation.AcmeRepresentation;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * Copies element types, from any model, into a model: super types by name, and the prototype
 * with its types, properties (values are shared), design rules, representations, ports, roles,
 * components, connectors and attachments.
 */
public class AcmeCopier {

    /**
     * Model passed to every constructor below; the source objects may belong to another model.
     */
    private final AcmeModel m_model;

    AcmeCopier(AcmeModel model) {
        m_model = model;
    }

    /**
     * Returns a detached copy of the type under the given name.
     * @throws AcmeException if the type is a family
     */
    AcmeElementType<?, ?> copyType(IAcmeElementType<?, ?> type, String name) throws AcmeException {
        AcmeElementType<?, ?> copy;
        // Only these five categories are copied; any other category, a family among them, reaches
        // the default and throws before any super type or prototype content is touched.
        switch (type.getCategory()) {
        case ACME_COMPONENT_TYPE:
            copy = new AcmeComponentType(m_model, name);
            break;
        case ACME_CONNECTOR_TYPE:
            copy = new AcmeConnectorType(m_model, name);
            break;
        case ACME_PORT_TYPE:
            copy = new AcmePortType(m_model, name);
            break;
        case ACME_ROLE_TYPE:
            copy = new AcmeRoleType(m_model, name);
            break;
        case ACME_ELEMENT_TYPE:
            copy = new AcmeGenericElementType(m_model, name);
            break;
        default:
            throw new AcmeException("Cannot copy " + type.getCategory().toPrettyString() + " "
                    + type.getName());
        }
        // Only the referenced names are stored, not the source type objects.
        for (IAcmeElementTypeRef<?> ref : type.getSuperTypes()) {
            copy.addSuperType(ref.getReferencedName());
        }
        // The new type's prototype is filled in place; both casts assume the prototypes are
        // element instances.
        copyInstance((IAcmeElementInstance<?, ?>) type.getPrototype(),
                (AcmeElementInstance<?, ?>) copy.getPrototype());
        return copy;
    }

    /**
     * Gives an instance the structure of a type it instantiates ("new T"): the properties, ports
     * and roles of the type's prototype, and of its super types, that the instance does not have
     * under the same name. Its ports and roles named as the prototype's are inherited from them.
     */
    public static void instantiate(IAcmeElementType<?, ?> type, AcmeElementInstance<?, ?> to) {
        AcmeCopier copier = new AcmeCopier(to.getModel());
        IAcmeElementInstance<?, ?> from = (IAcmeElementInstance<?, ?>) type.getPrototype();
        // Properties are merged one by one so that one the instance already has under the same
        // name keeps its own value; the singleton lets copyProperties also copy its nested
        // properties.
        for (IAcmeProperty property : from.getProperties()) {
            if (to.getProperty(property.getName()) == null) {
                copier.copyProperties(Collections.singleton(property), to);
            }
        }
        if (from instanceof IAcmeComponent) {
            for (IAcmePort port : ((IAcmeComponent) from).getPorts()) {
                // A port is added only when nothing in the instance answers to its name; inherit
                // then runs either way, for the existing child or the fresh copy.
                if (to.lookupName(port.getName()) == null) {
                    to.addChild(copier.copyChild(port, new AcmePort(to.getModel(), port.getName())));
                }
                inherit(to, port);
            }
        } else if (from instanceof IAcmeConnector) {
            for (IAcmeRole role : ((IAcmeConnector) from).getRoles()) {
                if (to.lookupName(role.getName()) == null) {
                    to.addChild(copier.copyChild(role, new AcmeRole(to.getModel(), role.getName())));
                }
                inherit(to, role);
            }
        }
        // Super types are handled after the prototype's own items, and later passes skip names
        // already present, so the nearer type wins: if T and its super type S both define property
        // x, T's x is copied and S's is skipped. References whose type is not resolved are
        // skipped.
        for (IAcmeElementTypeRef<?> ref : type.getSuperTypes()) {
            if (ref.getElementType() != null) {
                instantiate(ref.getElementType(), to);
            }
        }
    }

    /**
     * Marks the port or role of the instance named as the prototype's child as inherited from it.
     */
    private static void inherit(AcmeElementInstance<?, ?> to, IAcmeElementInstance<?, ?> from) {
        // If no named child matches, or it is not an element instance, nothing changes.
        Object child = to.getNamedChildren().get(from.getName());
        if (child instanceof AcmeElementInstance) {
            ((AcmeElementInstance<?, ?>) child).setInheritedSources(Collections.<IAcmeObject> singleton(from));
        }
    }

    private void copyInstance(IAcmeElementInstance<?, ?> from, AcmeElementInstance<?, ?> to) {
        // Type references are copied as names only, like super types in copyType.
        for (IAcmeElementTypeRef<?> ref : from.getDeclaredTypes()) {
            to.addDeclaredType(ref.getReferencedName());
        }
        for (IAcmeElementTypeRef<?> ref : from.getInstantiatedTypes()) {
            to.addInstantiatedType(ref.getReferencedName());
        }
        copyProperties(from.getProperties(), to);
        for (IAcmeDesignRule rule : from.getDesignRules()) {
            // A rule keeps its name, type and expression; the expression is set as returned, not
            // rebuilt here.
            AcmeDesignRule copy = new AcmeDesignRule(m_model, rule.getName());
            copy.setDesignRuleType(rule.getDesignRuleType());
            copy.setDesignRuleExpression(rule.getDesignRuleExpression());
            to.addChild(copy);
        }
        for (IAcmeRepresentation representation : from.getRepresentations()) {
            AcmeRepresentation copy = new AcmeRepresentation(m_model, representation.getName());
            // The inner system is renamed to match the source's before its contents are copied
            // recursively.
            copy.getSystem().setName(representation.getSystem().getName());
            copyInstance(representation.getSystem(), copy.getSystem());
            for (IAcmeRepresentationBinding binding : representation.getBindings()) {
                // Bindings are rebuilt from the names of the outer and inner references.
                copy.createBinding(binding.getOuterReference().getReferencedName(),
                        binding.getInnerReference().getReferencedName());
            }
            to.addChild(copy);
        }
        // Only one branch applies, and the checks run in this order, so an object that is a
        // component is never handled as a system.
        if (from instanceof IAcmeComponent) {
            for (IAcmePort port : ((IAcmeComponent) from).getPorts()) {
                to.addChild(copyChild(port, new AcmePort(m_model, port.getName())));
            }
        } else if (from instanceof IAcmeConnector) {
            for (IAcmeRole role : ((IAcmeConnector) from).getRoles()) {
                to.addChild(copyChild(role, new AcmeRole(m_model, role.getName())));
            }
        } else if (from instanceof IAcmeSystem) {
            IAcmeSystem system = (IAcmeSystem) from;
            for (IAcmeComponent component : system.getComponents()) {
                to.addChild(copyChild(component, new AcmeComponent(m_model, component.getName())));
            }
            for (IAcmeConnector connector : system.getConnectors()) {
                to.addChild(copyChild(connector, new AcmeConnector(m_model, connector.getName())));
            }
            // Attachments are created after the components and connectors, by port and role names;
            // the cast assumes the target is a system whenever the source is.
            for (IAcmeAttachment attachment : system.getAttachments()) {
                ((AcmeSystem) to).createAttachment(attachment.getReferencedPortName(),
                        attachment.getReferencedRoleName());
            }
        }
    }

    /**
     * Returns the filled target so a new port, role, component or connector can be copied and
     * added in one expression.
     */
    private <E extends AcmeElementInstance<?, ?>> E copyChild(IAcmeElementInstance<?, ?> from, E to) {
        copyInstance(from, to);
        return to;
    }

    private void copyProperties(Iterable<? extends IAcmeProperty> properties, AcmePropertyBearer to) {
        for (IAcmeProperty property : properties) {
            // Name and type are copied, and the value object is shared with the source rather than
            // copied.
            AcmeProperty copy = new AcmeProperty(m_model, property.getName());
            copy.setPropertyType(property.getType());
            copy.setValue(property.getValue());
            // Nested properties are filled before the copy is added; an empty iterable adds
            // nothing and ends the recursion.
            copyProperties(property.getProperties(), copy);
            to.addChild(copy);
        }
    }
}
