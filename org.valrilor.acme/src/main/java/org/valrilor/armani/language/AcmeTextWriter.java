/*
 * Turns a model and its parts back into Acme text. The static helpers (valueToString,
 * typeToString, quote, expressionToString) each build a string recursively and keep no state. The
 * instance methods write indented lines into one shared buffer. modelToString makes a fresh writer
 * and writes imports, then families, then systems; these descend through systemBody and
 * instanceBody. Every open() is paired with a close(). The indent depth and the end position of
 * the last opened body are shared between them, which lets close() fold a body with nothing in it
 * onto its opening line.
 */
package org.valrilor.armani.language;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeBooleanType;
import org.valrilor.acme.core.type.IAcmeBooleanValue;
import org.valrilor.acme.core.type.IAcmeEnumType;
import org.valrilor.acme.core.type.IAcmeEnumValue;
import org.valrilor.acme.core.type.IAcmeFloatType;
import org.valrilor.acme.core.type.IAcmeFloatValue;
import org.valrilor.acme.core.type.IAcmeIntType;
import org.valrilor.acme.core.type.IAcmeIntValue;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.core.type.IAcmeRecordType;
import org.valrilor.acme.core.type.IAcmeRecordValue;
import org.valrilor.acme.core.type.IAcmeSequenceType;
import org.valrilor.acme.core.type.IAcmeSequenceValue;
import org.valrilor.acme.core.type.IAcmeSetType;
import org.valrilor.acme.core.type.IAcmeSetValue;
import org.valrilor.acme.core.type.IAcmeStringType;
import org.valrilor.acme.core.type.IAcmeStringValue;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeDesignAnalysisDeclaration;
import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeFamilyRef;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.IAcmeModelRef;
import org.valrilor.armani.parser.ArmaniParserTreeConstants;
import org.valrilor.armani.parser.SimpleNode;
import org.valrilor.basicmodel.element.AcmeView;

/**
 * Prints a model, a property value, a property type or an Armani expression as Acme text that
 * the ArmaniParser reads back to the same thing. Design rules and analyses are printed from the
 * parse tree they hold (or as their text when they hold a string).
 */
public class AcmeTextWriter implements ArmaniParserTreeConstants {

    /**
     * The text written so far. Each line() ends with '\n', and close() depends on that when it
     * drops the last character to fold an empty body.
     */
    private final StringBuilder m_out = new StringBuilder();

    /**
     * Number of four-space steps put before each line. open() raises it by one and close() lowers
     * it by one, so nested writes must stay balanced.
     */
    private int m_indent;

    /** Where the output ends right after the last body opened, while that body is empty. */
    private int m_emptyBodyEnd = -1;

    /**
     * Returns the text of a whole design: its imports, families and systems.
     */
    public static String modelToString(IAcmeModel model) {
        // A new writer starts at indent 0 with m_emptyBodyEnd at -1. A buffer length is never
        // negative, so no body counts as empty before the first open().
        AcmeTextWriter writer = new AcmeTextWriter();
        for (IAcmeModelRef ref : model.getReferencedModels()) {
            // Imports are written first, then families, then systems, each in the order the
            // model's getters return them.
            writer.line("import " + quote(ref.getReferencedName()) + ";");
        }
        for (IAcmeFamily family : model.getFamilies()) {
            writer.family(family);
        }
        for (IAcmeSystem system : model.getSystems()) {
            writer.system(system);
        }
        return writer.m_out.toString();
    }

    /**
     * Returns the text of a property value, as it stands after "=" in a property declaration.
     */
    public static String valueToString(IAcmePropertyValue value) {
        // Each branch tests one value interface and formats that kind. For example, an int value 3
        // gives "3" and a set holding 1 and 2 gives "{1, 2}". A value that matches no branch ends
        // in IllegalArgumentException.
        if (value instanceof IAcmeIntValue) {
            return Integer.toString(((IAcmeIntValue) value).getValue());
        } else if (value instanceof IAcmeFloatValue) {
            // Float.toString gives forms such as "1.0" for one and "1.0E10" for large magnitudes.
            return Float.toString(((IAcmeFloatValue) value).getValue());
        } else if (value instanceof IAcmeBooleanValue) {
            return Boolean.toString(((IAcmeBooleanValue) value).getValue());
        } else if (value instanceof IAcmeStringValue) {
            // Strings go through quote(), so the text a"b comes out as "a\"b" with the quotes
            // included.
            return quote(((IAcmeStringValue) value).getValue());
        } else if (value instanceof IAcmeEnumValue) {
            // Enum values are written bare, without quotes.
            return ((IAcmeEnumValue) value).getValue();
        } else if (value instanceof IAcmeSetValue) {
            return "{" + valuesToString(((IAcmeSetValue) value).getValues()) + "}";
        } else if (value instanceof IAcmeSequenceValue) {
            return "<" + valuesToString(((IAcmeSequenceValue) value).getValues()) + ">";
        } else if (value instanceof IAcmeRecordValue) {
            // A record opens with "[", and each field adds " name = value;", with " : type" placed
            // before " =" when the field has a type. For example, a field x of type int holding 1
            // gives "[ x : int = 1; ]", and a record with no fields gives "[ ]".
            StringBuilder text = new StringBuilder("[");
            for (IAcmeRecordField field : ((IAcmeRecordValue) value).getFields()) {
                text.append(' ').append(field.getName());
                if (field.getType() != null) {
                    text.append(" : ").append(typeToString(field.getType()));
                }
                text.append(" = ").append(valueToString(field.getValue())).append(';');
            }
            return text.append(" ]").toString();
        }
        throw new IllegalArgumentException("Not an Acme property value: " + value);
    }

    /**
     * Puts ", " before every member except the first, found by testing whether anything has been
     * written yet. An empty collection gives "", so an empty set prints as "{}".
     */
    private static String valuesToString(Collection<? extends IAcmePropertyValue> values) {
        StringBuilder text = new StringBuilder();
        for (IAcmePropertyValue member : values) {
            text.append(text.length() == 0 ? "" : ", ").append(valueToString(member));
        }
        return text.toString();
    }

    /**
     * Returns the text of a type as it stands after ":" in a property declaration: the name of
     * a declared property type, or the structure of an anonymous one.
     */
    public static String typeToString(IAcmeType type) {
        // Declared property types are tested first, so they are written by name even when they
        // also match one of the structural interfaces below.
        if (type instanceof IAcmePropertyType) {
            return type.getName();
        } else if (type instanceof IAcmeIntType) {
            return "int";
        } else if (type instanceof IAcmeFloatType) {
            return "float";
        } else if (type instanceof IAcmeBooleanType) {
            return "boolean";
        } else if (type instanceof IAcmeStringType) {
            return "string";
        } else if (type instanceof IAcmeEnumType) {
            // The enum's values are joined with ", ", so a and b give "enum {a, b}".
            return "enum {" + String.join(", ", ((IAcmeEnumType) type).getValues()) + "}";
        } else if (type instanceof IAcmeSetType) {
            IAcmeType member = ((IAcmeSetType) type).getSetType();
            // A set type with no member type is written as the bare keyword "set". A set of int is
            // written as "set {int}".
            return member == null ? "set" : "set {" + typeToString(member) + "}";
        } else if (type instanceof IAcmeSequenceType) {
            IAcmeType member = ((IAcmeSequenceType) type).getSequenceType();
            // The same rule as for sets, with angle brackets: a sequence of int gives "sequence
            // <int>", and one with no member type gives "sequence".
            return member == null ? "sequence" : "sequence <" + typeToString(member) + ">";
        } else if (type instanceof IAcmeRecordType) {
            // A record type with one field x of type int gives "record [ x : int; ]". Unlike
            // record values, every field's type is written here.
            StringBuilder text = new StringBuilder("record [");
            for (IAcmeRecordField field : ((IAcmeRecordType) type).getFields()) {
                text.append(' ').append(field.getName()).append(" : ")
                        .append(typeToString(field.getType())).append(';');
            }
            return text.append(" ]").toString();
        }
        // A type that matches none of the branches falls back to its name.
        return type.getName();
    }

    /**
     * Returns an Acme string literal holding the text.
     */
    private static String quote(String text) {
        // Puts a backslash before double quotes and backslashes, and writes newline, tab and
        // carriage return as \n, \t and \r. Every other character is copied unchanged. For
        // example, the three characters a\b become "a\\b" with surrounding quotes.
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
            case '"':
            case '\\':
                quoted.append('\\').append(c);
                break;
            case '\n':
                quoted.append("\\n");
                break;
            case '\t':
                quoted.append("\\t");
                break;
            case '\r':
                quoted.append("\\r");
                break;
            default:
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    /**
     * Returns the text of an Armani parse tree: an expression, or a design analysis declaration
     * without its leading keywords. A string is returned as it is.
     */
    public static String expressionToString(Object expression) {
        // Anything that is not a parse node, such as rule text held as a string, goes through
        // String.valueOf, so null comes out as "null".
        if (!(expression instanceof SimpleNode)) {
            return String.valueOf(expression);
        }
        SimpleNode node = (SimpleNode) expression;
        // The node's value holds the operator, keyword, name or literal for its kind. The cases
        // below decide which.
        Object value = node.jjtGetValue();
        switch (node.getId()) {
        // These wrapper nodes print nothing of their own and only print their first child.
        case JJTDESIGNRULEEXPRESSION:
        case JJTSETEXPRESSION:
            return expressionToString(node.jjtGetChild(0));
        case JJTACMEDESIGNANALYSISDECLARATION:
            // Child 0 holds the name. Children 1 to last-2 are the parameters, child last-1 is the
            // result type and child last is the body. With five children, for example, last is 4
            // and the text is "name(c1, c2) : c3 = c4".
            int last = node.jjtGetNumChildren() - 1;
            return value(child(node, 0)) + "(" + children(node, 1, last - 1, ", ") + ") : "
                    + expressionToString(node.jjtGetChild(last - 1)) + " = "
                    + expressionToString(node.jjtGetChild(last));
        case JJTFORMALPARAM:
            // A formal parameter prints as its name, " : ", and its type, for example "x : int".
            return value(child(node, 0)) + " : " + expressionToString(node.jjtGetChild(1));
        case JJTDRNEGATEEXPRESSION:
        case JJTDRNEGATIVEEXPRESSION:
            // The unary operator in the value is written directly in front of its operand with no
            // space, for example "!" and "a" give "!a".
            return value + expressionToString(node.jjtGetChild(0));
        case JJTPARENTHETICALEXPRESSION:
            return "(" + expressionToString(node.jjtGetChild(0)) + ")";
        case JJTLITERALCONSTANT:
            // String literals are quoted again so that escapes survive a second parse. Other
            // literals go through String.valueOf.
            return value instanceof String ? quote((String) value) : String.valueOf(value);
        case JJTREFERENCE:
        case JJTSETREFERENCE:
            // The value holds the name, and an optional child such as actual parameters is
            // appended with no space. For example, "f" and "(a, b)" give "f(a, b)".
            return value + (node.jjtGetNumChildren() == 0 ? "" : expressionToString(node.jjtGetChild(0)));
        case JJTACTUALPARAMS:
            // An actual-parameter list prints all of its children between parentheses, separated
            // by ", ". No children give "()".
            return "(" + children(node, 0, node.jjtGetNumChildren(), ", ") + ")";
        case JJTSETLITERALNODE:
            return "{" + children(node, 0, node.jjtGetNumChildren(), ", ") + "}";
        case JJTQUANTIFIEDEXPRESSION:
            // The value holds the quantifier keyword, child 0 the variable declaration and child 1
            // the predicate. The result reads "keyword decl | predicate".
            return value + " " + expressionToString(node.jjtGetChild(0)) + " | "
                    + expressionToString(node.jjtGetChild(1));
        case JJTSETCONSTRUCTOR:
            // For "select", child 0 is a full variable declaration and is printed whole. For any
            // other keyword, child 0 is the projected expression and child 1 the declaration, and
            // only that declaration's type and set are printed, through variableTail. The last
            // child is always the condition, giving for example "{select v : T in s | cond}".
            SimpleNode variables = child(node, "select".equals(value) ? 0 : 1);
            String head = "select".equals(value) ? expressionToString(variables)
                    : expressionToString(node.jjtGetChild(0)) + variableTail(variables);
            return "{" + value + " " + head + " | "
                    + expressionToString(node.jjtGetChild(node.jjtGetNumChildren() - 1)) + "}";
        case JJTVARIABLESETDECLARATION:
            StringBuilder names = new StringBuilder();
            // Reads variable names from the leading identifier children and stops at the first
            // child that is not an identifier. That child is the type or the set, and the loop
            // depends on it being present.
            for (int i = 0; child(node, i).getId() == JJTIDENTIFIER; i++) {
                names.append(i == 0 ? "" : ", ").append(value(child(node, i)));
            }
            return names + variableTail(node);
        case JJTACMETYPEREF:
            // A type reference with no child is a plain name such as "int". With a child, the
            // value "set" gives "set {member}" and any other value gives "sequence <member>".
            if (node.jjtGetNumChildren() == 0) {
                return String.valueOf(value);
            }
            String member = expressionToString(node.jjtGetChild(0));
            return "set".equals(value) ? "set {" + member + "}" : "sequence <" + member + ">";
        default:
            // the binary operators: DRImplies, DRIff, DRAnd (and, or), DREquality,
            // DRRelational, DRAdditive, DRMultiplicative
            return expressionToString(node.jjtGetChild(0)) + " " + value + " "
                    + expressionToString(node.jjtGetChild(1));
        }
    }

    /** The part of a variable set declaration after its variables: type and set. */
    private static String variableTail(SimpleNode declaration) {
        // The last child is the set expression. The child before it is the type only when it is a
        // type reference; otherwise it is the last variable name and no type is written. For
        // example, children a, b, T, s give " : T in s", and children a, s give " in s".
        int count = declaration.jjtGetNumChildren();
        SimpleNode type = child(declaration, count - 2);
        return (type.getId() == JJTACMETYPEREF ? " : " + expressionToString(type) : "") + " in "
                + expressionToString(declaration.jjtGetChild(count - 1));
    }

    /**
     * Prints children from index from (inclusive) to index to (exclusive), with the separator
     * between them. An empty range gives "".
     */
    private static String children(SimpleNode node, int from, int to, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) {
            text.append(i == from ? "" : separator).append(expressionToString(node.jjtGetChild(i)));
        }
        return text.toString();
    }

    private static SimpleNode child(SimpleNode node, int i) {
        return (SimpleNode) node.jjtGetChild(i);
    }

    private static Object value(SimpleNode node) {
        return node.jjtGetValue();
    }

    /**
     * Indents by four spaces per level, so at depth 2 a line starts with eight spaces.
     */
    private void line(String text) {
        for (int i = 0; i < m_indent; i++) {
            m_out.append("    ");
        }
        m_out.append(text).append('\n');
    }

    /** Writes a line that opens a body, then the body is indented until close(). */
    private void open(String text) {
        // The opening line is written at the current depth, and only then is the depth raised for
        // the body.
        line(text + " {");
        m_indent++;
        // Records the buffer length right after the opening line. If the next close() finds the
        // length unchanged, nothing was written inside the body.
        m_emptyBodyEnd = m_out.length();
    }

    /** Closes the innermost body; an empty one closes on the line that opened it. */
    private void close() {
        // The depth is lowered first, so the closing "};" lines up with the line that opened the
        // body.
        m_indent--;
        if (m_out.length() == m_emptyBodyEnd) {
            // For an empty body, the trailing newline of the opening line is dropped and " };" is
            // appended. For example, "Family F with {\n" becomes "Family F with { };\n". After
            // this the buffer is longer than the recorded mark, so an enclosing close() writes its
            // own line.
            m_out.setLength(m_out.length() - 1);
            m_out.append(" };\n");
        } else {
            line("};");
        }
    }

    private void family(IAcmeFamily family) {
        // The first super family is preceded by " extends " and later ones by ", ", giving for
        // example "Family F extends A, B with".
        StringBuilder head = new StringBuilder("Family " + family.getName());
        String separator = " extends ";
        for (IAcmeFamilyRef superFamily : family.getSuperFamilies()) {
            head.append(separator).append(superFamily.getReferencedName());
            separator = ", ";
        }
        open(head + " with");
        // The family body is written in a fixed order: property types, then element types grouped
        // as port, role, component, connector and generic, then design analyses, then the
        // prototype's contents.
        for (IAcmePropertyType type : family.getPropertyTypes()) {
            line("Property Type " + type.getName() + " = " + typeToString(type.getTypeStructure()) + ";");
        }
        elementTypes("Port", family.getPortTypes());
        elementTypes("Role", family.getRoleTypes());
        elementTypes("Component", family.getComponentTypes());
        elementTypes("Connector", family.getConnectorTypes());
        elementTypes("Element", family.getGenericElementTypes());
        for (IAcmeDesignAnalysisDeclaration analysis : family.getDesignAnalyses()) {
            line("Design Analysis " + expressionToString(analysis.getDesignAnalysis()) + ";");
        }
        if (family.getPrototype() != null) {
            // The prototype system's contents are written straight into the family body, without a
            // System line of its own.
            systemBody(family.getPrototype());
        }
        close();
    }

    private void elementTypes(String keyword, Set<? extends IAcmeElementType<?, ?>> types) {
        for (IAcmeElementType<?, ?> type : types) {
            StringBuilder head = new StringBuilder(keyword + " Type " + type.getName());
            String separator = " extends ";
            for (IAcmeElementTypeRef<?> superType : type.getSuperTypes()) {
                head.append(separator).append(superType.getReferencedName());
                separator = ", ";
            }
            // The separator turns into ", " only after a super type has been written. A type with
            // super types therefore opens with " with", as in "Component Type C extends B with {",
            // and one without opens with " =", as in "Component Type C = {".
            open(head + (separator.equals(", ") ? " with" : " ="));
            if (type.getPrototype() != null) {
                // A type's prototype is written like an instance body, including its
                // representations.
                instanceBody(type.getPrototype(), true);
            }
            close();
        }
    }

    /** Writes the head of an instance: keyword, name, declared and instantiated types. */
    private void openInstance(String keyword, IAcmeElementInstance<?, ?> instance) {
        // Produces for example "Component c : T1, T2 = new T3 extended with {". With no
        // instantiated types the line ends at "=", as in "Component c : T1 = {", and with no
        // declared types the " : " part is left out.
        StringBuilder head = new StringBuilder(keyword + " " + instance.getName());
        head.append(typeRefs(" : ", instance.getDeclaredTypes())).append(" =");
        String instantiated = typeRefs(" new ", instance.getInstantiatedTypes());
        open(head + (instantiated.isEmpty() ? "" : instantiated + " extended with"));
    }

    /**
     * The lead goes before the first reference and ", " before each later one. An empty set gives
     * "", which openInstance tests for.
     */
    private static String typeRefs(String lead, Set<? extends IAcmeElementTypeRef<?>> refs) {
        StringBuilder text = new StringBuilder();
        for (IAcmeElementTypeRef<?> ref : refs) {
            text.append(text.length() == 0 ? lead : ", ").append(ref.getReferencedName());
        }
        return text.toString();
    }

    private void system(IAcmeSystem system) {
        openInstance("System", system);
        systemBody(system);
        close();
    }

    private void systemBody(IAcmeSystem system) {
        // A system's contents are written in this order: components, connectors, attachments,
        // views, and then the system's own properties and rules.
        for (IAcmeComponent component : system.getComponents()) {
            openInstance("Component", component);
            instanceBody(component, true);
            close();
        }
        for (IAcmeConnector connector : system.getConnectors()) {
            openInstance("Connector", connector);
            instanceBody(connector, true);
            close();
        }
        for (IAcmeAttachment attachment : system.getAttachments()) {
            line("Attachment " + attachment.getReferencedPortName() + " to "
                    + attachment.getReferencedRoleName() + ";");
        }
        for (IAcmeView view : system.getViews()) {
            // A view of the type "view" (a keyword), as Add View... makes it, is written without type.
            String type = ((AcmeView) view).getViewType();
            // Each view is cast to the AcmeView class to read its view type, so every view passed
            // here has to be an AcmeView.
            open("View " + view.getName() + ("view".equals(type) ? "" : " : " + type) + " =");
            // The view's system contents go directly inside the View block, without a separate
            // System line.
            systemBody(view.getSystem());
            close();
        }
        // Passing false writes the system's own properties and rules but not its representations.
        instanceBody(system, false);
    }

    /**
     * Writes what an instance body may hold: the ports of a component, the roles of a connector,
     * properties, design rules and, but in a system, representations.
     */
    private void instanceBody(IAcmeElementInstance<?, ?> instance, boolean withRepresentations) {
        // The nested parts are the ports of a component or the roles of a connector. Any other
        // instance has no nested parts.
        Set<? extends IAcmeElementInstance<?, ?>> parts = instance instanceof IAcmeComponent
                ? ((IAcmeComponent) instance).getPorts()
                : instance instanceof IAcmeConnector ? ((IAcmeConnector) instance).getRoles() : Set.of();
        for (IAcmeElementInstance<?, ?> part : parts) {
            // Any part that is not a port is written with the Role keyword.
            openInstance(part instanceof IAcmePort ? "Port" : "Role", part);
            instanceBody(part, true);
            close();
        }
        // Within an instance body, nested parts come first, then properties, then design rules,
        // then representations.
        properties(instance);
        for (IAcmeDesignRule rule : instance.getDesignRules()) {
            // The rule type's enum constant name is written in lower case, so a constant named X
            // is written as "x".
            line("rule " + rule.getName() + " = " + rule.getDesignRuleType().name().toLowerCase() + " "
                    + expressionToString(rule.getDesignRuleExpression()) + ";");
        }
        for (IAcmeRepresentation representation : withRepresentations
                ? instance.getRepresentations() : Set.<IAcmeRepresentation>of()) {
            // A representation block holds a complete System block, followed by a Bindings block
            // when there are bindings.
            open("Representation " + representation.getName() + " =");
            system(representation.getSystem());
            // The Bindings block is written only when there are bindings, so no empty "Bindings {
            // };" line appears.
            if (!representation.getBindings().isEmpty()) {
                open("Bindings");
                for (IAcmeRepresentationBinding binding : representation.getBindings()) {
                    line(binding.getOuterReference().getReferencedName() + " to "
                            + binding.getInnerReference().getReferencedName() + ";");
                }
                close();
            }
            close();
        }
    }

    private void properties(IAcmePropertyBearer bearer) {
        for (IAcmeProperty property : bearer.getProperties()) {
            // Each property takes one line, for example "Property p : int = 3 << q = 1; >>;".
            line("Property " + property(property) + block(property) + ";");
        }
    }

    /** The text of a property without keyword, block and semicolon: name, type and value. */
    private static String property(IAcmeProperty property) {
        String text = property.getName();
        // The type is left out when it is null or is the model's default unspecified type. That
        // type is recognised by identity.
        if (property.getType() != null && property.getType() != DefaultAcmeModel.defaultUnspecifiedType()) {
            text += " : " + typeToString(property.getType());
        }
        // The value is left out when it is null, which leaves for example "Property p;".
        if (property.getValue() != null) {
            text += " = " + valueToString(property.getValue());
        }
        return text;
    }

    /** The property block (" << ... >>") of a property, or "" when it has none. */
    private static String block(IAcmePropertyBearer bearer) {
        // Inner properties are written on one line with property() only, so each inner entry has
        // its name, type and value but no block of its own.
        Iterator<? extends IAcmeProperty> entries = bearer.getProperties().iterator();
        if (!entries.hasNext()) {
            return "";
        }
        StringBuilder text = new StringBuilder(" <<");
        while (entries.hasNext()) {
            text.append(' ').append(property(entries.next())).append(';');
        }
        return text.append(" >>").toString();
    }
}
