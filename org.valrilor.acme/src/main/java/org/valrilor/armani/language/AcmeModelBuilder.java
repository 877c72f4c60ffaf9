/*
 * Builds a model in two passes over the top-level nodes. The first creates every family and system
 * by name, records imports and super families, collects property-type declarations, and refuses
 * any other top-level node. Property types are then built in rounds until all resolve. The second
 * pass fills each family body and system through a new builder whose scope is the element being
 * filled, so property-type names resolve against that element. Every create call goes through
 * created, which turns a refused name into an AcmeException that gives the declaration's line.
 */
package org.valrilor.armani.language;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.element.IAcmeDesignRule.DesignRuleType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.scope.IAcmeScope;
import org.valrilor.acme.model.util.core.UMBooleanValue;
import org.valrilor.acme.model.util.core.UMEnumType;
import org.valrilor.acme.model.util.core.UMEnumValue;
import org.valrilor.acme.model.util.core.UMFloatValue;
import org.valrilor.acme.model.util.core.UMIntValue;
import org.valrilor.acme.model.util.core.UMRecordField;
import org.valrilor.acme.model.util.core.UMRecordType;
import org.valrilor.acme.model.util.core.UMRecordValue;
import org.valrilor.acme.model.util.core.UMSequenceType;
import org.valrilor.acme.model.util.core.UMSequenceValue;
import org.valrilor.acme.model.util.core.UMSetType;
import org.valrilor.acme.model.util.core.UMSetValue;
import org.valrilor.acme.model.util.core.UMStringValue;
import org.valrilor.armani.parser.ASTAcmeCompUnit;
import org.valrilor.armani.parser.ArmaniParserTreeConstants;
import org.valrilor.armani.parser.SimpleNode;
import org.valrilor.basicmodel.command.AcmeCopier;
import org.valrilor.basicmodel.element.AcmeComponent;
import org.valrilor.basicmodel.element.AcmeConnector;
import org.valrilor.basicmodel.element.AcmeDesignAnalysisDeclaration;
import org.valrilor.basicmodel.element.AcmeDesignRule;
import org.valrilor.basicmodel.element.AcmeElement;
import org.valrilor.basicmodel.element.AcmeElementInstance;
import org.valrilor.basicmodel.element.AcmeElementType;
import org.valrilor.basicmodel.element.AcmeFamily;
import org.valrilor.basicmodel.element.AcmePropertyBearer;
import org.valrilor.basicmodel.element.AcmeSystem;
import org.valrilor.basicmodel.element.AcmeView;
import org.valrilor.basicmodel.element.property.AcmeProperty;
import org.valrilor.basicmodel.element.representation.AcmeRepresentation;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * Builds a model from the parse tree of an .acme text, and property values and types from
 * their nodes. Declared names are a node's first Identifier child, references hold the name
 * they refer to, and design rules and analyses keep their parse tree (see ArmaniParser.jjt).
 * Property types are resolved when built, so the property types of every family are built
 * first; all else refers to types by name. View types, and types declared outside a family, have
 * no place in the model and are refused.
 */
public class AcmeModelBuilder implements ArmaniParserTreeConstants {

    /**
     * Read only by type, when a property type is named rather than spelled out; all other lookups
     * go through the model by name.
     */
    private final Object m_scope;

    /**
     * @param scope where the names of declared property types are looked up: an AcmeElement, an
     *        IAcmeScope, or null for none
     */
    public AcmeModelBuilder(Object scope) {
        m_scope = scope;
    }

    /**
     * Builds the model of a parsed .acme text.
     * @throws AcmeException when the text names a property type that is not declared, repeats
     *         a name, or holds what the model cannot keep; the message names the line
     */
    public static AcmeModel build(ASTAcmeCompUnit unit) throws AcmeException {
        // Families and systems are created here, before any is filled, so the second pass and
        // propertyTypes can find each of them by name.
        AcmeModel model = new AcmeModel();
        List<SimpleNode> propertyTypes = new ArrayList<SimpleNode>();
        for (SimpleNode node : children(unit)) {
            if (node.getId() == JJTACMEIMPORTDECLARATION) {
                // An import's first child holds the referenced name as its value.
                model.addModelReference((String) text(child(node, 0)));
            } else if (node.getId() == JJTACMEFAMILYDECLARATION) {
                // Created through created, so a repeated or illegal family name is reported with
                // the declaration's line.
                AcmeFamily family = (AcmeFamily) created(node, () -> model.createFamily(name(node)));
                for (SimpleNode part : children(node)) {
                    if (part.getId() == JJTACMEFAMILYREF) {
                        // Super families are stored by name only; nothing here checks that the
                        // named family exists.
                        family.addSuperFamily((String) text(part));
                    } else if (part.getId() == JJTACMEFAMILYBODY) {
                        for (SimpleNode item : children(part)) {
                            if (item.getId() == JJTACMEPROPERTYTYPEDECLARATION) {
                                // Only property-type declarations are collected now; every other
                                // item of the body waits for the second pass.
                                propertyTypes.add(item);
                            }
                        }
                    }
                }
            } else if (node.getId() == JJTACMESYSTEMDECLARATION) {
                created(node, () -> model.createSystem(name(node)));
            } else {
                // Only imports, families and systems may appear at the top level; any other node
                // stops the build.
                throw refused(node, "Types outside a family are not supported");
            }
        }
        // Must run before the bodies are filled, since properties in any body look up their
        // declared property types while being built.
        propertyTypes(model, propertyTypes);
        for (SimpleNode node : children(unit)) {
            if (node.getId() == JJTACMEFAMILYDECLARATION) {
                AcmeFamily family = model.getFamily(name(node));
                // The last child is the body only when the family declares one; otherwise null is
                // passed, and children(null) yields an empty list.
                SimpleNode body = child(node, node.jjtGetNumChildren() - 1);
                // A builder scoped to the family, so type names in its body are looked up through
                // the family's findType.
                new AcmeModelBuilder(family).familyBody(family,
                        body.getId() == JJTACMEFAMILYBODY ? body : null);
            } else if (node.getId() == JJTACMESYSTEMDECLARATION) {
                AcmeSystem system = model.getSystem(name(node));
                new AcmeModelBuilder(system).instance(system, node);
            }
        }
        return model;
    }

    /**
     * Builds the property types of the families, each once the property types it names are
     * built, in whatever order they are declared.
     */
    private static void propertyTypes(AcmeModel model, List<SimpleNode> declarations) throws AcmeException {
        // Works in rounds: each round tries every remaining declaration and drops those that
        // build. For example, if A is a record with a field of type B and A is declared before B,
        // round one fails on A and builds B, and round two builds A. A round that builds nothing,
        // as with a cycle or a missing name, throws.
        while (!declarations.isEmpty()) {
            int before = declarations.size();
            AcmeException unresolved = null;
            // Iterates over a copy because built declarations are removed from the list during the
            // loop.
            for (SimpleNode declaration : new ArrayList<SimpleNode>(declarations)) {
                // The declaration's parent is the family body, whose parent is the family
                // declaration, which gives the family to build in.
                SimpleNode familyDeclaration = (SimpleNode) declaration.jjtGetParent().jjtGetParent();
                AcmeFamily family = model.getFamily(name(familyDeclaration));
                try {
                    // Child 0 is the name and child 1 the type structure; the builder is scoped to
                    // the family so named types resolve there.
                    IAcmeType structure = new AcmeModelBuilder(family).type(child(declaration, 1));
                    created(declaration, () -> family.createPropertyType(name(declaration), structure));
                    declarations.remove(declaration);
                } catch (AcmeException e) {
                    // Only the first failure of a round is kept. A refused name is also caught
                    // here, retried in later rounds, and reported once a round makes no progress.
                    unresolved = unresolved == null ? e : unresolved;
                }
            }
            // When nothing was built in a round, at least one declaration failed, so unresolved is
            // set when it is thrown.
            if (declarations.size() == before) {
                throw unresolved;
            }
        }
    }

    private void familyBody(AcmeFamily family, SimpleNode body) throws AcmeException {
        for (SimpleNode item : children(body)) {
            switch (item.getId()) {
            case JJTACMEPROPERTYTYPEDECLARATION:
                // Already built by propertyTypes before any body is filled.
                break;
            case JJTACMECOMPONENTTYPEDECLARATION:
                elementType(item, () -> family.createComponentType(name(item)));
                break;
            case JJTACMECONNECTORTYPEDECLARATION:
                elementType(item, () -> family.createConnectorType(name(item)));
                break;
            case JJTACMEPORTTYPEDECLARATION:
                elementType(item, () -> family.createPortType(name(item)));
                break;
            case JJTACMEROLETYPEDECLARATION:
                elementType(item, () -> family.createRoleType(name(item)));
                break;
            case JJTACMEGENERICELEMENTTYPEDECLARATION:
                elementType(item, () -> family.createGenericElementType(name(item)));
                break;
            case JJTACMEDESIGNANALYSISDECLARATION:
                // The analysis keeps its parse tree node, not a built expression.
                AcmeDesignAnalysisDeclaration analysis = (AcmeDesignAnalysisDeclaration) created(item,
                        () -> family.createDesignAnalysisDeclaration(name(item)));
                analysis.setDesignAnalysis(item);
                break;
            default:
                // Every other item (properties, rules, components and so on) goes on the family's
                // prototype as if it were an instance.
                bodyItem(family.getPrototype(), item);
            }
        }
    }

    /**
     * Children after the name are either the body, filled into the type's prototype, or names of
     * super types, added by name without checking that they exist.
     */
    private void elementType(SimpleNode declaration, Creation creation) throws AcmeException {
        AcmeElementType<?, ?> type = (AcmeElementType<?, ?>) created(declaration, creation);
        for (SimpleNode part : children(declaration)) {
            if (part.getId() == JJTIDENTIFIER) {
                continue;
            } else if (isBody(part)) {
                // The builder is scoped to the type itself, so property types in its body are
                // looked up from the type.
                new AcmeModelBuilder(type).body((AcmeElementInstance<?, ?>) type.getPrototype(), part);
            } else {
                type.addSuperType((String) text(part));
            }
        }
    }

    /**
     * Fills an instance (system, component, connector, port, role) from its declaration:
     * declared types, instantiated types and body.
     */
    private void instance(AcmeElementInstance<?, ?> instance, SimpleNode declaration) throws AcmeException {
        // Instantiated types are collected here and copied in only after every part, the body
        // included, has been read.
        List<IAcmeElementTypeRef<?>> instantiated = new ArrayList<IAcmeElementTypeRef<?>>();
        for (SimpleNode part : children(declaration)) {
            // The kind is read from the grammar's node name table, so any node whose name ends
            // with one of these suffixes counts as an instantiation.
            String kind = jjtNodeName[part.getId()];
            if (part.getId() == JJTIDENTIFIER) {
                continue;
            } else if (isBody(part)) {
                new AcmeModelBuilder(instance).body(instance, part);
            } else if (kind.endsWith("InstantiatedTypeRef") || kind.endsWith("InstantiationRef")) {
                instantiated.add(instance.addInstantiatedType((String) text(part)));
            } else {
                instance.addDeclaredType((String) text(part));
            }
        }
        // A ref whose type does not resolve returns null from getElementType and is skipped
        // without an error.
        for (IAcmeElementTypeRef<?> ref : instantiated) {
            if (ref.getElementType() != null) {
                AcmeCopier.instantiate(ref.getElementType(), instance);
            }
        }
    }

    /**
     * Decided by the node name's suffix, so a body node of any kind matches.
     */
    private static boolean isBody(SimpleNode node) {
        return jjtNodeName[node.getId()].endsWith("Body");
    }

    private void body(AcmeElementInstance<?, ?> instance, SimpleNode body) throws AcmeException {
        for (SimpleNode item : children(body)) {
            bodyItem(instance, item);
        }
    }

    private void bodyItem(AcmeElementInstance<?, ?> instance, SimpleNode item) throws AcmeException {
        // The casts rely on the grammar placing components and connectors in systems, ports in
        // components and roles in connectors; any other placement raises a ClassCastException
        // here.
        switch (item.getId()) {
        case JJTACMECOMPONENTDECLARATION:
            instance(created(item, () -> ((AcmeSystem) instance).createComponent(name(item))), item);
            break;
        case JJTACMECONNECTORDECLARATION:
            instance(created(item, () -> ((AcmeSystem) instance).createConnector(name(item))), item);
            break;
        case JJTACMEPORTDECLARATION:
            instance(created(item, () -> ((AcmeComponent) instance).createPort(name(item))), item);
            break;
        case JJTACMEROLEDECLARATION:
            instance(created(item, () -> ((AcmeConnector) instance).createRole(name(item))), item);
            break;
        // An attachment's first two children hold the two names it connects, passed as plain
        // strings.
        case JJTACMEATTACHMENTDECLARATION:
            ((AcmeSystem) instance).createAttachment((String) text(child(item, 0)),
                    (String) text(child(item, 1)));
            break;
        case JJTACMEPROPERTYDECLARATION:
            property(instance, item);
            break;
        case JJTDESIGNRULE:
            designRule(instance, item);
            break;
        case JJTACMEREPRESENTATIONDECLARATION:
            representation(instance, item);
            break;
        case JJTACMEVIEWDECLARATION:
            view((AcmeSystem) instance, item);
            break;
        default:
            // Every node kind not handled above is refused.
            throw refused(item, "View types are not supported");
        }
    }

    /**
     * Builds a view as Add View... makes it: of the type it names first, else of the type "view",
     * with its own system, named as the view, which holds what its body holds.
     */
    private void view(AcmeSystem system, SimpleNode declaration) throws AcmeException {
        SimpleNode last = child(declaration, declaration.jjtGetNumChildren() - 1);
        // With only the name, or with a body right after it, the type is "view"; otherwise child 1
        // names it. For example, name, T and a body as children give type T.
        String type = last == child(declaration, 0) || isBody(child(declaration, 1)) ? "view"
                : (String) text(child(declaration, 1));
        AcmeView view = created(declaration, () -> {
            // The name is checked inside created so a clash is reported with the declaration's
            // line, since the constructor itself does not check it.
            system.checkNewName(name(declaration), null);
            return new AcmeView(system.getModel(), name(declaration), type);
        });
        system.addChild(view);
        // The body fills the view's own system through a builder scoped to that system; a view
        // without a body gets null, which gives no items.
        new AcmeModelBuilder(view.getSystem()).body(view.getSystem(), isBody(last) ? last : null);
    }

    /** Builds a property, or an entry of a property block, and its block. */
    private void property(AcmePropertyBearer bearer, SimpleNode declaration) throws AcmeException {
        // The bearer is an element for a top-level property and a property for an entry of a
        // block, so blocks nest to any depth.
        AcmeProperty property = (AcmeProperty) created(declaration,
                () -> bearer.createProperty(name(declaration)));
        for (SimpleNode part : children(declaration)) {
            if (part.getId() == JJTACMEPROPERTYTYPEREF) {
                // type throws when a named property type is not found from this builder's scope.
                property.setPropertyType(type(child(part, 0)));
            } else if (part.getId() == JJTACMEPROPERTYVALUEDECLARATION) {
                property.setValue(value(child(part, 0)));
            } else if (part.getId() == JJTACMEPROPERTYBLOCK) {
                for (SimpleNode entry : children(part)) {
                    property(property, entry);
                }
            }
        }
    }

    /**
     * Builds a design rule holding its DesignRuleExpression node. A rule without name is named
     * after its kind and a number, as the model names every rule. A property block of a rule is
     * not kept: the model's rules hold no properties.
     */
    private void designRule(AcmeElementInstance<?, ?> instance, SimpleNode declaration) throws AcmeException {
        // The declaration node's own value is the rule kind, matched to the enum by upper case;
        // valueOf throws IllegalArgumentException for any other value.
        DesignRuleType ruleType = DesignRuleType.valueOf(((String) text(declaration)).toUpperCase());
        SimpleNode first = child(declaration, 0);
        String name = first.getId() == JJTIDENTIFIER ? (String) text(first) : null;
        // Tries kind plus 1, 2 and so on until a name is free among the instance's named children;
        // for example, if invariant1 is taken, an unnamed invariant becomes invariant2.
        for (int i = 1; name == null; i++) {
            String generated = ruleType.name().toLowerCase() + i;
            name = instance.getNamedChildren().containsKey(generated) ? null : generated;
        }
        // Copied into a final variable so the lambda below can capture it.
        String ruleName = name;
        AcmeDesignRule rule = (AcmeDesignRule) created(declaration,
                () -> instance.createDesignRule(ruleName));
        rule.setDesignRuleType(ruleType);
        // The expression node is child 1 when the rule is named, otherwise child 0.
        rule.setDesignRuleExpression(child(declaration, first.getId() == JJTIDENTIFIER ? 1 : 0));
    }

    /**
     * Builds a representation: its system, named as declared, and its bindings. A representation
     * without name takes its system's name.
     */
    private void representation(AcmeElementInstance<?, ?> instance, SimpleNode declaration)
            throws AcmeException {
        SimpleNode first = child(declaration, 0);
        // The first child is either the representation's name or, when it has none, the system
        // declaration itself.
        SimpleNode systemDeclaration = first.getId() == JJTIDENTIFIER ? child(declaration, 1) : first;
        String name = (String) text(first.getId() == JJTIDENTIFIER ? first : child(systemDeclaration, 0));
        AcmeRepresentation representation = (AcmeRepresentation) created(declaration,
                () -> instance.createRepresentation(name));
        // The system is renamed to the name in its own declaration, which may differ from the
        // representation's name.
        representation.getSystem().setName(name(systemDeclaration));
        instance(representation.getSystem(), systemDeclaration);
        // Bindings are the last child only when present; otherwise that child is the system
        // declaration and no binding is made.
        SimpleNode bindings = child(declaration, declaration.jjtGetNumChildren() - 1);
        if (bindings.getId() == JJTACMEBINDINGSMAPDECLARATION) {
            for (SimpleNode binding : children(bindings)) {
                representation.createBinding((String) text(child(binding, 0)),
                        (String) text(child(binding, 1)));
            }
        }
    }

    /**
     * Returns the type of a type structure node (an AcmePropertyType* node or an
     * AcmePropertyTypeDeclarationRef).
     * @throws AcmeException when a referenced property type is not found
     */
    private IAcmeType type(SimpleNode structure) throws AcmeException {
        // The built-in kinds return shared default types; enums, sets, sequences and records are
        // built from their children, and every other node is taken as a reference by name.
        switch (structure.getId()) {
        case JJTACMEPROPERTYTYPEINT:
            return DefaultAcmeModel.defaultIntType();
        case JJTACMEPROPERTYTYPEFLOAT:
            return DefaultAcmeModel.defaultFloatType();
        case JJTACMEPROPERTYTYPESTRING:
            return DefaultAcmeModel.defaultStringType();
        case JJTACMEPROPERTYTYPEBOOLEAN:
            return DefaultAcmeModel.defaultBooleanType();
        case JJTACMEPROPERTYTYPEANY:
            return DefaultAcmeModel.defaultAnyType();
        case JJTACMEPROPERTYTYPEENUM:
            List<String> values = new ArrayList<String>();
            for (SimpleNode value : children(structure)) {
                values.add((String) text(value));
            }
            return new UMEnumType(values);
        case JJTACMEPROPERTYTYPESET:
            // A set or sequence with no element type child gets null as its element type.
            return new UMSetType(structure.jjtGetNumChildren() == 0 ? null : type(child(structure, 0)));
        case JJTACMEPROPERTYTYPESEQUENCE:
            return new UMSequenceType(structure.jjtGetNumChildren() == 0 ? null : type(child(structure, 0)));
        case JJTACMEPROPERTYTYPERECORD:
            Map<String, IAcmeRecordField> fields = new LinkedHashMap<String, IAcmeRecordField>();
            for (SimpleNode field : children(structure)) {
                // A field's child 0 is its name and child 1 its type; fields keep declaration
                // order, and a repeated name replaces the earlier field.
                fields.put(name(field), new UMRecordField(name(field), type(child(field, 1)), null));
            }
            return new UMRecordType(fields);
        default:
            String name = (String) text(structure);
            // The lookup depends on the scope's kind; with null or any other scope the result is
            // null, so the name is refused.
            Object type = m_scope instanceof AcmeElement ? ((AcmeElement) m_scope).findType(name)
                    : m_scope instanceof IAcmeScope ? ((IAcmeScope) m_scope).lookupName(name, true) : null;
            if (!(type instanceof IAcmeType)) {
                throw refused(structure, "No property type " + name);
            }
            return (IAcmeType) type;
        }
    }

    /**
     * Returns the value of an AcmePropertyElement node.
     * @throws AcmeException when a record field names a property type that is not found
     */
    public IAcmePropertyValue value(SimpleNode element) throws AcmeException {
        // Literal values are stored directly on the node; any other element holds a child node.
        Object value = element.jjtGetValue();
        if (value instanceof Integer) {
            return new UMIntValue((Integer) value);
        } else if (value instanceof Double) {
            // A Double is narrowed to float, so digits beyond float precision are lost.
            return new UMFloatValue(((Double) value).floatValue());
        } else if (value instanceof Boolean) {
            return new UMBooleanValue((Boolean) value);
        } else if (value instanceof String) {
            return new UMStringValue((String) value);
        }
        SimpleNode inner = child(element, 0);
        if (inner.getId() == JJTENUMIDENTIFIER) {
            return new UMEnumValue((String) text(inner));
        }
        // The compound node below the inner node is a set, a sequence or a record.
        SimpleNode compound = child(inner, 0);
        List<IAcmePropertyValue> members = new ArrayList<IAcmePropertyValue>();
        Map<String, IAcmeRecordField> fields = new LinkedHashMap<String, IAcmeRecordField>();
        for (SimpleNode member : children(compound)) {
            if (member.getId() == JJTACMEPROPERTYRECORDENTRY) {
                SimpleNode typeRef = child(member, 1);
                // A record entry's child 1 is a type reference only when the entry is typed; its
                // value is always the last child.
                IAcmeType type = typeRef.getId() == JJTACMEPROPERTYTYPEREF ? type(child(typeRef, 0)) : null;
                fields.put(name(member), new UMRecordField(name(member), type,
                        value(child(member, member.jjtGetNumChildren() - 1))));
            } else {
                members.add(value(member));
            }
        }
        if (compound.getId() == JJTACMEPROPERTYSET) {
            // A LinkedHashSet keeps the first of equal members and their order.
            Set<IAcmePropertyValue> set = new LinkedHashSet<IAcmePropertyValue>(members);
            return new UMSetValue(set);
        }
        // Anything that is neither a set nor a sequence is taken as a record.
        return compound.getId() == JJTACMEPROPERTYSEQUENCE ? new UMSequenceValue(members)
                : new UMRecordValue(fields);
    }

    /** A call of a model's create method, which may refuse the name. */
    private interface Creation {
        Object create() throws AcmeIllegalNameException;
    }

    /**
     * Runs a create call for a declaration; a refused name becomes an AcmeException naming the
     * declaration's line.
     */
    @SuppressWarnings("unchecked")
    private static <E> E created(SimpleNode declaration, Creation creation) throws AcmeException {
        try {
            return (E) creation.create();
        } catch (AcmeIllegalNameException | IllegalArgumentException e) {
            throw refused(declaration, e.getMessage());
        }
    }

    private static AcmeException refused(SimpleNode node, String message) {
        // Uses the line where the node's first token begins.
        return new AcmeException("Line " + node.jjtGetFirstToken().beginLine + ": " + message);
    }

    private static String name(SimpleNode declaration) {
        return (String) text(child(declaration, 0));
    }

    private static Object text(SimpleNode node) {
        // Names, references and literals are all stored as the node's value, which callers cast to
        // what they expect.
        return node.jjtGetValue();
    }

    private static SimpleNode child(SimpleNode node, int i) {
        return (SimpleNode) node.jjtGetChild(i);
    }

    private static List<SimpleNode> children(SimpleNode node) {
        List<SimpleNode> children = new ArrayList<SimpleNode>();
        // A null node gives an empty list, which callers rely on for absent bodies.
        for (int i = 0; node != null && i < node.jjtGetNumChildren(); i++) {
            children.add(child(node, i));
        }
        return children;
    }
}
