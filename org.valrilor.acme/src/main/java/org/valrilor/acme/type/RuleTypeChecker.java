/*
 * Checks and runs Armani expressions with two parallel recursive walks over the expression tree.
 * typeOf and its helpers compute a static type for each node and throw AcmeException on a
 * mismatch; value and its helpers compute the Java value and throw on bad values. typecheckNode
 * and evaluateAsBoolean are the entry points, and each turns that exception into an AcmeError: the
 * first stores it in its result, the second pushes it onto the caller's stack and returns false.
 * Both walks share name resolution (resolve, child), design analysis lookup (analysis) and a
 * NodeScopeLookup whose frames are pushed around quantifiers, set constructors and analysis calls
 * and popped afterwards. kind reduces every type to a few kind names, which require, comparable
 * and assignable test.
 */
package org.valrilor.acme.type;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.IAcmeScopedObject;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.type.IAcmeAliasType;
import org.valrilor.acme.core.type.IAcmeBooleanValue;
import org.valrilor.acme.core.type.IAcmeEnumValue;
import org.valrilor.acme.core.type.IAcmeFloatValue;
import org.valrilor.acme.core.type.IAcmeIntValue;
import org.valrilor.acme.core.type.IAcmeSequenceValue;
import org.valrilor.acme.core.type.IAcmeSetType;
import org.valrilor.acme.core.type.IAcmeSetValue;
import org.valrilor.acme.core.type.IAcmeStringValue;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeDesignAnalysisDeclaration;
import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.environment.error.AcmeError;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.util.core.UMSetType;
import org.valrilor.acme.rule.SetType;
import org.valrilor.acme.rule.node.ExpressionNode;
import org.valrilor.acme.rule.node.IExpressionNode;
import org.valrilor.acme.rule.node.IExpressionNode.Kind;

/**
 * Type-checks and evaluates Armani expressions (design rules, design analyses, expressions a
 * caller hands in) against the element they belong to. <code>self</code> is that element, or for
 * a design rule the element that holds the rule.
 * <p>
 * Values while evaluating: Integer, Double, Boolean, String, sets (Set), sequences (List) and
 * model elements; a reference to a property gives the property's value. Static types: the
 * default types of {@link DefaultAcmeModel}, declared element types and {@link SetType}. A
 * reference that starts at <code>self</code> or at a named element is typed by resolving it in the
 * model; one that starts at a variable by the variable's type.
 * <p>
 * Built-in functions: size(set), sum(set), declaresType(e, T), satisfiesType(e, T),
 * connected(a, b) (components or ports joined by one connector), attached(port, role),
 * hasValue(property); any other call names a design analysis of the families in scope.
 */
public class RuleTypeChecker {

    /**
     * These are the kind names that kind() returns and that require() and comparable() test. INT,
     * FLOAT, BOOLEAN, STRING, SET, ELEMENT and ANY also serve as the built-in type keywords that
     * resolveType matches in a TYPE node.
     */
    private static final String ANY = "any";
    private static final String BOOLEAN = "boolean";
    private static final String INT = "int";
    private static final String FLOAT = "float";
    private static final String STRING = "string";
    private static final String SET = "set";
    private static final String ELEMENT = "element";

    /**
     * Used only by satisfiesType during evaluation, to ask the element type checker whether an
     * instance satisfies an element type.
     */
    private final SimpleModelTypeChecker m_checker;

    /** Names of the design analyses whose bodies are being type-checked. */
    private final Set<String> m_analysesInCheck = new LinkedHashSet<String>();

    public RuleTypeChecker(SimpleModelTypeChecker checker) {
        m_checker = checker;
    }

    /**
     * The variables in scope while an expression is checked or evaluated: those of the enclosing
     * quantifiers and set constructors and the parameters of a design analysis, innermost first.
     * While type-checking they are bound to their types, while evaluating to their values.
     */
    public static class NodeScopeLookup {

        /**
         * ArrayDeque.push adds at the front and iteration runs from the front, so isBound and
         * lookup see the most recently pushed frame first, and an inner variable hides an outer
         * one of the same name.
         */
        private final Deque<Map<String, Object>> m_frames = new ArrayDeque<Map<String, Object>>();

        public NodeScopeLookup() {
        }

        /**
         * Pushes a copy of the map, so later changes to the caller's map, such as the put and
         * remove in bind, never reach a frame already pushed.
         */
        void push(Map<String, ?> frame) {
            m_frames.push(new LinkedHashMap<String, Object>(frame));
        }

        /**
         * Callers in this class pair each push with a pop in a finally block, so a thrown
         * AcmeException leaves the scope as it was; the exception is a fresh lookup that is
         * dropped afterwards.
         */
        void pop() {
            m_frames.pop();
        }

        /**
         * Tells a name bound to null apart from an unbound one, which lookup cannot do. resolve
         * and typeOfReference test this first, so a variable hides an element or type of the same
         * name.
         */
        boolean isBound(String name) {
            for (Map<String, Object> frame : m_frames) {
                if (frame.containsKey(name)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the innermost binding, or null when no frame binds the name.
         */
        Object lookup(String name) {
            for (Map<String, Object> frame : m_frames) {
                if (frame.containsKey(name)) {
                    return frame.get(name);
                }
            }
            return null;
        }
    }

    /**
     * Type-checks the expression.
     * @param element the element the expression is about, or the design rule that holds it
     * @param expectedType the type the value must fit; null for a rule, whose value must be
     *        boolean
     * @param lookup the variables already in scope
     * @return TYPECHECKS, or DOES_NOT_TYPECHECK with the error
     */
    public TypecheckResult typecheckNode(IExpressionNode expression, IAcmeElement element,
            IAcmeType expectedType, NodeScopeLookup lookup) {
        // A fresh result for each call; its state is set on both paths below, so the caller always
        // gets TYPECHECKS or DOES_NOT_TYPECHECK.
        TypecheckResult result = new TypecheckResult();
        // A design rule's expression talks about the element holding the rule, so self moves up to
        // the parent; any other element is used as self unchanged.
        IAcmeElement self = self(element);
        try {
            IAcmeType type = typeOf(expression, self, lookup);
            // With no expected type the expression is a rule and must be boolean. A type of kind
            // any passes require, so an untyped property reference still typechecks here.
            if (expectedType == null) {
                require(expression, type, BOOLEAN);
            } else if (!assignable(self, type, expectedType)) {
                throw new AcmeException("Expected a value of type " + expectedType.getName() + " in "
                        + expression + ", found " + type.getName());
            }
            result.state = TypeCheckingState.TYPECHECKS;
        } catch (AcmeException e) {
            result.state = TypeCheckingState.DOES_NOT_TYPECHECK;
            result.error = error(e.getMessage());
        }
        return result;
    }

    /**
     * Evaluates a boolean expression; an evaluation error is pushed onto errors and gives false.
     * @param element the element the expression is about, or the design rule that holds it
     * @param arguments values bound to names before the expression's own variables (a design
     *        analysis's parameters), or null
     */
    public boolean evaluateAsBoolean(IAcmeElement element, Map<String, ?> arguments,
            IExpressionNode expression, Stack<AcmeError> errors, NodeScopeLookup lookup) {
        try {
            // The arguments become one more frame above those in lookup for the whole evaluation.
            // A value that is not a Boolean ends in toBoolean as an AcmeException, and so as false
            // with an error.
            return toBoolean(expression, evaluate(expression, self(element), arguments, lookup));
        } catch (AcmeException e) {
            errors.push(error(e.getMessage()));
            return false;
        }
    }

    private static IAcmeElement self(IAcmeElement element) {
        return element instanceof IAcmeDesignRule ? element.getParent() : element;
    }

    /**
     * Wraps a message in an AcmeError; only the message text is set.
     */
    static AcmeError error(String message) {
        AcmeError error = new AcmeError();
        error.setMessageText(message);
        return error;
    }

    // ---------------------------------------------------------------- types

    private IAcmeType typeOf(IExpressionNode node, IAcmeElement self, NodeScopeLookup lookup)
            throws AcmeException {
        List<IExpressionNode> children = node.getChildren();
        Object op = node.getValue();
        // The static type is computed bottom-up: each child is typed first, and any mismatch
        // throws an AcmeException that names the node.
        switch (node.getKind()) {
        case LITERAL:
            return typeOfValue(op);
        case UNARY:
            IAcmeType operand = typeOf(children.get(0), self, lookup);
            // Logical not wants a boolean. Any other unary operator is numeric negation and keeps
            // the operand's type, so -x is int for an int x.
            if ("!".equals(op)) {
                return require(node, operand, BOOLEAN);
            }
            return require(node, operand, INT, FLOAT);
        case BINARY:
            IAcmeType left = typeOf(children.get(0), self, lookup);
            IAcmeType right = typeOf(children.get(1), self, lookup);
            switch ((String) op) {
            case "==":
            case "!=":
                // == and != need both sides of the same kind, except that int and float mix and
                // any matches everything; comparing a string with an int fails.
                if (!comparable(kind(left), kind(right))) {
                    throw new AcmeException("Cannot compare " + left.getName() + " with "
                            + right.getName() + " in " + node);
                }
                return DefaultAcmeModel.defaultBooleanType();
            case "<":
            case ">":
            case "<=":
            case ">=":
                require(node, left, INT, FLOAT);
                require(node, right, INT, FLOAT);
                return DefaultAcmeModel.defaultBooleanType();
            case "+":
            case "-":
            case "*":
            case "/":
            case "%":
                require(node, left, INT, FLOAT);
                require(node, right, INT, FLOAT);
                // Only int with int stays int: 3 / 2 types as int (and evaluates to 1), while 3 /
                // 2.0 types as float. A side of kind any passes require but is not int, so the
                // result is then float.
                return INT.equals(kind(left)) && INT.equals(kind(right))
                        ? DefaultAcmeModel.defaultIntType() : DefaultAcmeModel.defaultFloatType();
            default:
                // The remaining operators (and, or, implication, equivalence) need booleans on
                // both sides.
                require(node, left, BOOLEAN);
                return require(node, right, BOOLEAN);
            }
        case REFERENCE:
            return typeOfReference(node, self, lookup);
        case CALL:
            return typeOfCall(node, self, lookup);
        case SET_LITERAL:
            Set<IAcmeType> memberTypes = new LinkedHashSet<IAcmeType>();
            for (IExpressionNode member : children) {
                memberTypes.add(typeOf(member, self, lookup));
            }
            // Member types are collected in a set, so {1, 2} gives a set of int. Members of
            // differing types, or an empty literal, give a set with no member type, which
            // memberType treats as any.
            return new SetType(memberTypes.size() == 1 ? memberTypes.iterator().next() : null);
        case QUANTIFIER:
        case SET_CONSTRUCTOR:
            // The set child is typed before the frame is pushed, so the set expression cannot see
            // this node's own variables.
            IAcmeType variableType = variableType(node, self, lookup);
            // Every variable of the node gets the same type.
            Map<String, IAcmeType> frame = new LinkedHashMap<String, IAcmeType>();
            for (String variable : node.getVariables()) {
                frame.put(variable, variableType);
            }
            lookup.push(frame);
            try {
                // Child 1 is the condition and must be boolean for quantifiers and set
                // constructors alike.
                require(children.get(1), typeOf(children.get(1), self, lookup), BOOLEAN);
                if (node.getKind() == Kind.QUANTIFIER) {
                    return DefaultAcmeModel.defaultBooleanType();
                }
                // A select keeps the members, so its set has the variables' type. Any other set
                // constructor collects child 2, so its set has that expression's type.
                return new SetType("select".equals(op) ? variableType
                        : typeOf(children.get(2), self, lookup));
            } finally {
                // Popped even when typing throws, so the caller's scope is left unchanged.
                lookup.pop();
            }
        default:
            // TYPE nodes and any other kind end here; types are only read through resolveType.
            throw new AcmeException("A type is not a value: " + node);
        }
    }

    /**
     * The type of a quantifier's or set constructor's variables: the type given, which must fit
     * the members of the set, or else the members' type.
     */
    private IAcmeType variableType(IExpressionNode node, IAcmeElement self, NodeScopeLookup lookup)
            throws AcmeException {
        // Child 0 is the set ranged over; it must be of set kind, or of kind any.
        IExpressionNode setNode = node.getChildren().get(0);
        IAcmeType setType = require(setNode, typeOf(setNode, self, lookup), SET);
        IAcmeType memberType = memberType(setType);
        if (node.getVariableType() == null) {
            return memberType;
        }
        // A given type is an error only if it neither fits the member type nor is fitted by it. A
        // narrower type is allowed because range keeps only the members that conform to it, for
        // example a set of components ranged over with a declared component type.
        IAcmeType given = resolveType(node.getVariableType(), self);
        if (!ANY.equals(kind(memberType)) && !assignable(self, given, memberType)
                && !assignable(self, memberType, given)) {
            throw new AcmeException(node.getVariables() + " : " + given.getName()
                    + " cannot range over members of type " + memberType.getName() + " in " + node);
        }
        return given;
    }

    private static IAcmeType memberType(IAcmeType setType) {
        // Digs through to the member type: the reference of a SetType, the set type of an
        // IAcmeSetType, or the structure of a property or alias type, which is examined again
        // recursively.
        Object member = setType instanceof SetType ? ((SetType) setType).getReference()
                : setType instanceof IAcmeSetType ? ((IAcmeSetType) setType).getSetType()
                : setType instanceof IAcmePropertyType
                        ? memberType(((IAcmePropertyType) setType).getTypeStructure())
                : setType instanceof IAcmeAliasType
                        ? memberType(((IAcmeAliasType) setType).getAliasedTypeDefinition())
                : null;
        // Anything that is not a type, including the null reference of SetType(null), becomes any,
        // so an unknown member type never blocks checking.
        return member instanceof IAcmeType ? (IAcmeType) member : DefaultAcmeModel.defaultAnyType();
    }

    private IAcmeType typeOfReference(IExpressionNode node, IAcmeElement self,
            NodeScopeLookup lookup) throws AcmeException {
        // Only the first name decides the path: a variable is typed by its bound type, and
        // anything else is looked up in the model as it is at evaluation.
        String[] names = ((String) node.getValue()).split("\\.");
        if (!lookup.isBound(names[0])) {
            // This is the same resolve that evaluation uses, so a name that cannot be found is a
            // type error here rather than an evaluation error.
            Object target = resolve((String) node.getValue(), self, lookup);
            if (target instanceof IAcmeType) {
                throw new AcmeException(node + " is a type, not a value");
            }
            // Only a property carries a declared type; elements and the sets from child() are
            // typed from the object itself.
            IAcmeType declared = target instanceof IAcmeProperty
                    ? ((IAcmeProperty) target).getType() : null;
            // a property without a telling type is typed by its value, if it has one
            if (declared != null && (!ANY.equals(kind(declared))
                    || ((IAcmeProperty) target).getValue() == null)) {
                return declared;
            }
            // typeOfValue of an element gives its category type, and of a set from child() gives a
            // set typed by its first member. deref throws for a property with no value.
            return typeOfValue(deref(target, node));
        }
        // During type-checking the frames hold types: typeOf and typeOfCall push maps of
        // IAcmeType.
        IAcmeType type = (IAcmeType) lookup.lookup(names[0]);
        // Each further name narrows the type. For a variable c of kind element, c.ports gives a
        // set of port and c.load gives any; once any is reached, the rest of the path is not
        // checked.
        for (int i = 1; i < names.length; i++) {
            String kind = kind(type);
            if (ANY.equals(kind)) {
                return type;
            }
            // Sets, numbers, strings and booleans have no named members to follow.
            if (!ELEMENT.equals(kind)) {
                throw new AcmeException("A value of type " + type.getName() + " has no " + names[i]
                        + " in " + node);
            }
            switch (names[i]) {
            case "components":
                type = new SetType(DefaultAcmeModel.defaultComponentType());
                break;
            case "connectors":
                type = new SetType(DefaultAcmeModel.defaultConnectorType());
                break;
            case "ports":
                type = new SetType(DefaultAcmeModel.defaultPortType());
                break;
            case "roles":
                type = new SetType(DefaultAcmeModel.defaultRoleType());
                break;
            default:
                // a property or child that only some elements of the type may have
                type = DefaultAcmeModel.defaultAnyType();
            }
        }
        return type;
    }

    private IAcmeType typeOfCall(IExpressionNode node, IAcmeElement self, NodeScopeLookup lookup)
            throws AcmeException {
        String name = (String) node.getValue();
        List<IExpressionNode> args = node.getChildren();
        // Built-in names are matched ignoring case, so SIZE(x) is size, and a design analysis
        // whose name equals one of them in any case is never reached.
        switch (name.toLowerCase()) {
        case "size":
            arguments(node, 1);
            // size takes a set or a string; for a string, call returns its length.
            require(node, typeOf(args.get(0), self, lookup), SET, STRING);
            return DefaultAcmeModel.defaultIntType();
        case "sum":
            arguments(node, 1);
            // sum is int only over a set of int. A set of float, or of members of unknown type
            // (any), sums to float.
            IAcmeType member = memberType(require(node, typeOf(args.get(0), self, lookup), SET));
            require(node, member, INT, FLOAT);
            return INT.equals(kind(member)) ? DefaultAcmeModel.defaultIntType()
                    : DefaultAcmeModel.defaultFloatType();
        case "declarestype":
        case "satisfiestype":
            arguments(node, 2);
            // The first argument is typed only for its errors and its kind is not checked; at
            // evaluation a non-element subject is compared with conforms.
            typeOf(args.get(0), self, lookup);
            // resolveType throws for an unknown type name, so a misspelt type fails here.
            resolveType(args.get(1), self);
            return DefaultAcmeModel.defaultBooleanType();
        case "connected":
        case "attached":
            arguments(node, 2);
            require(node, typeOf(args.get(0), self, lookup), ELEMENT);
            require(node, typeOf(args.get(1), self, lookup), ELEMENT);
            return DefaultAcmeModel.defaultBooleanType();
        case "hasvalue":
            arguments(node, 1);
            // hasValue needs the reference itself, not its value, so the argument is not typed.
            // Resolving it is left to evaluation, where a failure gives false.
            if (args.get(0).getKind() != Kind.REFERENCE) {
                throw new AcmeException("hasValue takes a property reference in " + node);
            }
            return DefaultAcmeModel.defaultBooleanType();
        default:
            // Any other name is a design analysis. Its node lists the parameter names as
            // variables; its children are the parameter types in order, then the result type, then
            // the body.
            IExpressionNode analysis = analysis(name, self);
            // The argument count must match exactly, so args.size() below equals the number of
            // parameters and indexes the result type and the body.
            arguments(node, analysis.getVariables().size());
            List<IExpressionNode> parts = analysis.getChildren();
            Map<String, IAcmeType> formals = new LinkedHashMap<String, IAcmeType>();
            for (int i = 0; i < args.size(); i++) {
                IAcmeType formal = resolveType(parts.get(i), self);
                IAcmeType actual = typeOf(args.get(i), self, lookup);
                // Each actual argument must fit its parameter's type; an int actual fits a float
                // parameter.
                if (!assignable(self, actual, formal)) {
                    throw new AcmeException("Argument " + args.get(i) + " of " + name
                            + " is not of type " + formal.getName());
                }
                formals.put(analysis.getVariables().get(i), formal);
            }
            IAcmeType result = resolveType(parts.get(args.size()), self);
            // An analysis that is already being checked further up the stack, as when it calls
            // itself, returns its declared result type without its body being checked again, so
            // the recursion ends.
            if (!m_analysesInCheck.add(name)) {
                return result;
            }
            try {
                // The body starts with a fresh lookup, so it sees only its parameters and not the
                // caller's quantifier variables.
                NodeScopeLookup bodyScope = new NodeScopeLookup();
                bodyScope.push(formals);
                // Calling typecheckNode with the result type as the expected type checks that the
                // body's value fits that type.
                TypecheckResult body = typecheckNode(parts.get(args.size() + 1), self, result,
                        bodyScope);
                if (!body.typechecks()) {
                    throw new AcmeException("In design analysis " + name + ": "
                            + body.error.getMessageText());
                }
            } finally {
                // Removed even on failure, so a later call of the same analysis is checked in
                // full.
                m_analysesInCheck.remove(name);
            }
            return result;
        }
    }

    private static void arguments(IExpressionNode call, int count) throws AcmeException {
        // For example, size(a, b) gives "size takes 1 argument, found 2 in ...".
        if (call.getChildren().size() != count) {
            throw new AcmeException(call.getValue() + " takes " + count + " argument"
                    + (count == 1 ? "" : "s") + ", found " + call.getChildren().size() + " in " + call);
        }
    }

    /**
     * Returns the type a TYPE node or a reference (e.g. the second argument of declaresType)
     * names: a built-in type, or an element or property type of the families in scope.
     */
    private IAcmeType resolveType(IExpressionNode node, IAcmeElement self) throws AcmeException {
        // A TYPE node naming a built-in type maps to a default type; system, property,
        // representation, sequence and any all give any.
        String name = (String) node.getValue();
        if (node.getKind() == Kind.TYPE) {
            switch (name) {
            case INT:
                return DefaultAcmeModel.defaultIntType();
            case FLOAT:
                return DefaultAcmeModel.defaultFloatType();
            case BOOLEAN:
                return DefaultAcmeModel.defaultBooleanType();
            case STRING:
                return DefaultAcmeModel.defaultStringType();
            case "component":
                return DefaultAcmeModel.defaultComponentType();
            case "connector":
                return DefaultAcmeModel.defaultConnectorType();
            case "port":
                return DefaultAcmeModel.defaultPortType();
            case "role":
                return DefaultAcmeModel.defaultRoleType();
            case ELEMENT:
                return DefaultAcmeModel.defaultElementType();
            case "family":
                return DefaultAcmeModel.defaultFamily();
            // set{T} carries its member type as child 0; a bare set has none.
            case SET:
                return new SetType(node.getChildren().isEmpty() ? null
                        : resolveType(node.getChildren().get(0), self));
            case "system":
            case "property":
            case "representation":
            case "sequence":
            case ANY:
                return DefaultAcmeModel.defaultAnyType();
            default:
                // Any other TYPE name is treated like a reference and looked up among the
                // available types below.
                break;
            }
        } else if (node.getKind() != Kind.REFERENCE) {
            throw new AcmeException("Not a type: " + node);
        }
        // For an undotted name lastIndexOf gives -1, so simpleName is the whole name. A dotted
        // name such as F.T matches a type named T whose qualified name is F.T; the first available
        // type that matches in either way is returned.
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        for (IAcmeType type : ModelHelper.getAvailableTypes(self)) {
            if (type.getName().equals(name) || (name.contains(".")
                    && type.getName().equals(simpleName) && type instanceof IAcmeElement
                    && name.equals(((IAcmeElement) type).getQualifiedName()))) {
                return type;
            }
        }
        throw new AcmeException("Unknown type " + name);
    }

    /**
     * Returns the type of a value met while evaluating or of a literal.
     */
    private static IAcmeType typeOfValue(Object value) {
        if (value instanceof Integer) {
            return DefaultAcmeModel.defaultIntType();
        }
        if (value instanceof Double) {
            return DefaultAcmeModel.defaultFloatType();
        }
        if (value instanceof Boolean) {
            return DefaultAcmeModel.defaultBooleanType();
        }
        if (value instanceof String) {
            return DefaultAcmeModel.defaultStringType();
        }
        // A collection is typed by its first member only: {1, 2.5} gives a set of int, and an
        // empty collection gives a set with no member type.
        if (value instanceof Collection) {
            for (Object member : (Collection<?>) value) {
                return new SetType(typeOfValue(member));
            }
            return new SetType(null);
        }
        // The specific element categories are tested before the general IAcmeElement.
        if (value instanceof IAcmeComponent) {
            return DefaultAcmeModel.defaultComponentType();
        }
        if (value instanceof IAcmeConnector) {
            return DefaultAcmeModel.defaultConnectorType();
        }
        if (value instanceof IAcmePort) {
            return DefaultAcmeModel.defaultPortType();
        }
        if (value instanceof IAcmeRole) {
            return DefaultAcmeModel.defaultRoleType();
        }
        if (value instanceof IAcmeElement) {
            return DefaultAcmeModel.defaultElementType();
        }
        // Anything else types as any, which every check accepts.
        return DefaultAcmeModel.defaultAnyType();
    }

    /**
     * Returns the kind of a type: boolean, int, float, string, set, element, or any for a type
     * that says nothing about its values.
     */
    private static String kind(IAcmeType type) {
        // SetType and element types are recognised by class; other types are recognised by being a
        // logical subtype of a default type.
        if (type instanceof SetType) {
            return SET;
        }
        if (type instanceof IAcmeElementType) {
            return ELEMENT;
        }
        String[] kinds = { BOOLEAN, INT, FLOAT, STRING, SET };
        // The types are tried in the order of kinds and the first match decides, so int is tried
        // before float. The set slot uses a set type with no member type.
        IAcmeType[] types = { DefaultAcmeModel.defaultBooleanType(),
            DefaultAcmeModel.defaultIntType(), DefaultAcmeModel.defaultFloatType(),
            DefaultAcmeModel.defaultStringType(), new UMSetType(null) };
        for (int i = 0; i < kinds.length; i++) {
            if (AcmeTypeHelper.isLogicalSubtype(type, types[i], false)) {
                return kinds[i];
            }
        }
        // A type that matches none of these is any, which require, comparable and assignable all
        // let through.
        return ANY;
    }

    private static IAcmeType require(IExpressionNode node, IAcmeType type, String... kinds)
            throws AcmeException {
        String kind = kind(type);
        // any passes every requirement, so errors in untyped parts show only at evaluation.
        if (ANY.equals(kind) || List.of(kinds).contains(kind)) {
            return type;
        }
        throw new AcmeException("Expected " + String.join(" or ", kinds) + " in " + node
                + ", found " + type.getName());
    }

    /**
     * For example, comparable(int, float) and comparable(set, set) are true, and
     * comparable(string, int) is false.
     */
    private static boolean comparable(String left, String right) {
        return ANY.equals(left) || ANY.equals(right) || left.equals(right)
                || ((INT.equals(left) || FLOAT.equals(left))
                        && (INT.equals(right) || FLOAT.equals(right)));
    }

    /**
     * Whether a value of type sub may stand where type sup is asked for: numbers widen from int
     * to float; other types follow {@link SimpleModelTypeChecker#isLogicalSubtype}.
     */
    private static boolean assignable(IAcmeElement self, IAcmeType sub, IAcmeType sup) {
        String subKind = kind(sub);
        String supKind = kind(sup);
        // any on either side fits, in both directions.
        if (ANY.equals(subKind) || ANY.equals(supKind)) {
            return true;
        }
        if (!ELEMENT.equals(subKind) && !SET.equals(subKind)) {
            // Scalars fit only their own kind, plus int into float: assignable(int, float) is true
            // and assignable(float, int) is false. A scalar never fits an element or set.
            return subKind.equals(supKind) || (INT.equals(subKind) && FLOAT.equals(supKind));
        }
        return SimpleModelTypeChecker.isLogicalSubtype(self, sub, sup);
    }

    // ---------------------------------------------------------------- values

    private Object evaluate(IExpressionNode node, IAcmeElement self, Map<String, ?> arguments,
            NodeScopeLookup lookup) throws AcmeException {
        // Without arguments no frame is pushed; with them, the frame is popped even when
        // evaluation throws.
        if (arguments == null) {
            return value(node, self, lookup);
        }
        lookup.push(arguments);
        try {
            return value(node, self, lookup);
        } finally {
            lookup.pop();
        }
    }

    private Object value(IExpressionNode node, IAcmeElement self, NodeScopeLookup lookup)
            throws AcmeException {
        List<IExpressionNode> children = node.getChildren();
        Object op = node.getValue();
        // Each case gives one of the Java values listed in the class comment; a literal node
        // already holds its value.
        switch (node.getKind()) {
        case LITERAL:
            return op;
        case UNARY:
            if ("!".equals(op)) {
                // Unary minus keeps an Integer as an Integer and turns a Double into its negated
                // double; toNumber accepts only Integer or Double.
                return !toBoolean(node, value(children.get(0), self, lookup));
            }
            Number operand = toNumber(node, value(children.get(0), self, lookup));
            return operand instanceof Integer ? (Object) (-operand.intValue())
                    : (Object) (-operand.doubleValue());
        case BINARY:
            return binary(node, self, lookup);
        case REFERENCE:
            // A reference resolves to a model object and is then dereferenced, so a property gives
            // its value and an element gives itself.
            return deref(resolve((String) op, self, lookup), node);
        case CALL:
            return call(node, self, lookup);
        case SET_LITERAL:
            // A set literal collapses duplicates: {1, 1, 2} has two members.
            Set<Object> members = new LinkedHashSet<Object>();
            for (IExpressionNode member : children) {
                members.add(value(member, self, lookup));
            }
            return members;
        case QUANTIFIER:
        case SET_CONSTRUCTOR:
            return range(node, self, lookup);
        default:
            throw new AcmeException("A type is not a value: " + node);
        }
    }

    private Object binary(IExpressionNode node, IAcmeElement self, NodeScopeLookup lookup)
            throws AcmeException {
        String op = (String) node.getValue();
        IExpressionNode leftNode = node.getChildren().get(0);
        IExpressionNode rightNode = node.getChildren().get(1);
        // and, or and implication evaluate the right side only when the left side does not decide,
        // so false and x never evaluates x and never fails on it.
        switch (op) {
        case "and":
            return toBoolean(node, value(leftNode, self, lookup))
                    && toBoolean(node, value(rightNode, self, lookup));
        case "or":
            return toBoolean(node, value(leftNode, self, lookup))
                    || toBoolean(node, value(rightNode, self, lookup));
        case "->":
            return !toBoolean(node, value(leftNode, self, lookup))
                    || toBoolean(node, value(rightNode, self, lookup));
        default:
            break;
        }
        // Every other operator evaluates both sides, left first.
        Object left = value(leftNode, self, lookup);
        Object right = value(rightNode, self, lookup);
        switch (op) {
        case "<->":
            // Equivalence needs booleans on both sides.
            return toBoolean(node, left) == toBoolean(node, right);
        case "==":
            return same(left, right);
        case "!=":
            return !same(left, right);
        default:
            break;
        }
        // What remains is numeric; a non-number on either side throws here.
        Number a = toNumber(node, left);
        Number b = toNumber(node, right);
        switch (op) {
        // Comparisons go through double, so 2 < 2.5 can mix int and float.
        case "<":
            return a.doubleValue() < b.doubleValue();
        case ">":
            return a.doubleValue() > b.doubleValue();
        case "<=":
            return a.doubleValue() <= b.doubleValue();
        case ">=":
            return a.doubleValue() >= b.doubleValue();
        default:
            break;
        }
        // Two Integers give int arithmetic: 7 / 2 is 3 and 7 % 2 is 1, and results wrap on
        // overflow as Java int does.
        if (a instanceof Integer && b instanceof Integer) {
            int x = a.intValue();
            int y = b.intValue();
            // Integer division or remainder by zero is reported as an AcmeException instead of
            // Java's ArithmeticException.
            if (y == 0 && ("/".equals(op) || "%".equals(op))) {
                throw new AcmeException("Division by zero in " + node);
            }
            switch (op) {
            case "+":
                return x + y;
            case "-":
                return x - y;
            case "*":
                return x * y;
            case "/":
                return x / y;
            default:
                return x % y;
            }
        }
        // Any Double makes both sides double, so 7 / 2.0 is 3.5. Division by zero follows IEEE
        // rules and gives infinity or NaN rather than an error.
        double x = a.doubleValue();
        double y = b.doubleValue();
        switch (op) {
        case "+":
            return x + y;
        case "-":
            return x - y;
        case "*":
            return x * y;
        case "/":
            return x / y;
        default:
            return x % y;
        }
    }

    /**
     * Numbers compare by double value, so 1 == 1.0 holds. Everything else uses equals, so two sets
     * with the same members are equal, while a set and a sequence (a List) are not; two nulls are
     * equal.
     */
    private static boolean same(Object left, Object right) {
        if (left instanceof Number && right instanceof Number) {
            return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        }
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Evaluates a quantifier (a Boolean) or a set constructor (a Set) by binding its variables
     * to each combination of members of its set that fit the variables' type.
     */
    private Object range(IExpressionNode node, IAcmeElement self, NodeScopeLookup lookup)
            throws AcmeException {
        IExpressionNode setNode = node.getChildren().get(0);
        // The set is evaluated in the outer scope, before any variable of this node is bound.
        Object set = value(setNode, self, lookup);
        if (!(set instanceof Collection)) {
            throw new AcmeException("Expected a set in " + setNode + ", found " + set);
        }
        // With a declared variable type, members that do not conform to it are dropped before
        // binding, so they neither count nor fail the condition.
        IAcmeType type = node.getVariableType() == null ? null
                : resolveType(node.getVariableType(), self);
        List<Object> members = new ArrayList<Object>();
        for (Object member : (Collection<?>) set) {
            if (type == null || conforms(member, type)) {
                members.add(member);
            }
        }
        List<Object> results = new ArrayList<Object>();
        // holds counts the satisfying combinations; for a quantifier, results gets one Boolean per
        // combination.
        int holds = bind(node, self, lookup, members, new LinkedHashMap<String, Object>(), results);
        if (node.getKind() == Kind.SET_CONSTRUCTOR) {
            // Collected values go into a set, so equal values collapse.
            return new LinkedHashSet<Object>(results);
        }
        switch ((String) node.getValue()) {
        case "forall":
            // forall holds when every combination satisfies the condition, so it is true over an
            // empty set; exists needs at least one. Any other quantifier word needs exactly one,
            // so two satisfying members give false.
            return holds == results.size();
        case "exists":
            return holds > 0;
        default:
            return holds == 1;
        }
    }

    /**
     * Binds the variables not yet in frame in turn to each member and evaluates the condition;
     * returns how many combinations satisfy it. results gets one entry per combination
     * (quantifier), or per satisfying one: the member or the collected value (set constructor).
     */
    private int bind(IExpressionNode node, IAcmeElement self, NodeScopeLookup lookup,
            List<Object> members, Map<String, Object> frame, List<Object> results)
            throws AcmeException {
        List<String> variables = node.getVariables();
        // Recurses once per variable. With variables x, y and members p, q it tries (p,p), (p,q),
        // (q,p) and (q,q), so the same member may fill several variables.
        if (frame.size() < variables.size()) {
            int holds = 0;
            for (Object member : members) {
                // frame.size() is the index of the next unbound variable. After the recursive call
                // the frame is back to that size plus one, so the remove below drops exactly this
                // binding.
                frame.put(variables.get(frame.size()), member);
                holds += bind(node, self, lookup, members, frame, results);
                frame.remove(variables.get(frame.size() - 1));
            }
            return holds;
        }
        // Once every variable is bound, they are pushed as one innermost frame while the condition
        // and any collected expression are evaluated.
        lookup.push(frame);
        try {
            List<IExpressionNode> children = node.getChildren();
            boolean holds = toBoolean(children.get(1), value(children.get(1), self, lookup));
            if (node.getKind() == Kind.QUANTIFIER) {
                results.add(holds);
            } else if (holds) {
                // A set constructor with a third child collects that child's value; without one it
                // keeps the member bound to the first variable.
                results.add(children.size() > 2 ? value(children.get(2), self, lookup)
                        : frame.get(variables.get(0)));
            }
            return holds ? 1 : 0;
        } finally {
            lookup.pop();
        }
    }

    /**
     * Whether a value is of the type: a number, boolean or string of its kind, a set, or an
     * element of its category (default types) or declaring it or a subtype of it.
     */
    private static boolean conforms(Object value, IAcmeType type) {
        // The default category types are tested by identity and instanceof first, so membership in
        // a category does not depend on declared types.
        if (type == DefaultAcmeModel.defaultComponentType()) {
            return value instanceof IAcmeComponent;
        }
        if (type == DefaultAcmeModel.defaultConnectorType()) {
            return value instanceof IAcmeConnector;
        }
        if (type == DefaultAcmeModel.defaultPortType()) {
            return value instanceof IAcmePort;
        }
        if (type == DefaultAcmeModel.defaultRoleType()) {
            return value instanceof IAcmeRole;
        }
        switch (kind(type)) {
        case INT:
            return value instanceof Integer;
        case FLOAT:
            // float accepts any Number, so an Integer member conforms to a float variable.
            return value instanceof Number;
        case BOOLEAN:
            return value instanceof Boolean;
        case STRING:
            return value instanceof String;
        case SET:
            return value instanceof Collection;
        case ELEMENT:
            // The default element type accepts any element instance; other element types need
            // ModelHelper.declaresType.
            return value instanceof IAcmeElementInstance && (type == DefaultAcmeModel.defaultElementType()
                    || ModelHelper.declaresType((IAcmeElementInstance<?, ?>) value,
                            (IAcmeElementType<?, ?>) type));
        default:
            // A type of kind any accepts every value.
            return true;
        }
    }

    private Object call(IExpressionNode node, IAcmeElement self, NodeScopeLookup lookup)
            throws AcmeException {
        String name = (String) node.getValue();
        List<IExpressionNode> args = node.getChildren();
        switch (name.toLowerCase()) {
        case "size":
            // The size of a string is its length; the size of a set or sequence is its member
            // count.
            Object sized = value(args.get(0), self, lookup);
            if (sized instanceof String) {
                return ((String) sized).length();
            }
            return toCollection(node, sized).size();
        case "sum":
            // The running total stays an Integer while every member is an Integer and turns Double
            // at the first Double: {1, 2, 3.5} goes 1, 3, 6.5. An empty set sums to Integer 0.
            Number total = 0;
            for (Object member : toCollection(node, value(args.get(0), self, lookup))) {
                Number n = toNumber(node, member);
                total = total instanceof Integer && n instanceof Integer ? (Number) (total.intValue()
                        + n.intValue()) : (Number) (total.doubleValue() + n.doubleValue());
            }
            return total;
        case "declarestype":
        case "satisfiestype":
            Object subject = value(args.get(0), self, lookup);
            IAcmeType type = resolveType(args.get(1), self);
            // A non-element subject or a non-element type falls back to conforms, so in these
            // cases declaresType and satisfiesType agree; for example, declaresType(3, int) is
            // true.
            if (!(subject instanceof IAcmeElementInstance) || !(type instanceof IAcmeElementType)) {
                return conforms(subject, type);
            }
            IAcmeElementInstance<?, ?> instance = (IAcmeElementInstance<?, ?>) subject;
            IAcmeElementType<?, ?> elementType = (IAcmeElementType<?, ?>) type;
            if (name.equalsIgnoreCase("declaresType")) {
                return ModelHelper.declaresType(instance, elementType);
            }
            // The errors the element type checker reports go into a list that is then dropped;
            // only its answer is used.
            return m_checker.getElementTypeChecker().satisfies(instance, elementType,
                    new ArrayList<AcmeError>());
        case "connected":
            // Each side gives one port, or all ports of a component. The result is true as soon as
            // two different ports are attached according to ModelHelper.
            for (IAcmePort a : ports(node, value(args.get(0), self, lookup))) {
                for (IAcmePort b : ports(node, value(args.get(1), self, lookup))) {
                    if (a != b && ModelHelper.arePortsAttached(a, b)) {
                        return true;
                    }
                }
            }
            return false;
        case "attached":
            Object first = value(args.get(0), self, lookup);
            Object second = value(args.get(1), self, lookup);
            // The arguments may come in either order: whichever one is a role is taken as the
            // role, and the other must be a port.
            Object candidate = first instanceof IAcmeRole ? first : second;
            Object port = first instanceof IAcmeRole ? second : first;
            if (!(candidate instanceof IAcmeRole) || !(port instanceof IAcmePort)) {
                throw new AcmeException("attached takes a port and a role in " + node);
            }
            IAcmeRole role = (IAcmeRole) candidate;
            // Attachments are looked up in the role's system, so a role outside any system is not
            // attached.
            IAcmeSystem system = ModelHelper.getAcmeSystem(role);
            // Port identity, not equality, decides.
            return system != null && system.getAttachments(role).stream()
                    .anyMatch(attachment -> attachment.getPort() == port);
        case "hasvalue":
            try {
                // The reference is resolved but not dereferenced, so a property without a value is
                // found and tested. A name that cannot be resolved gives false instead of an
                // error, and a target that is not a property counts as having a value.
                Object target = resolve((String) args.get(0).getValue(), self, lookup);
                return !(target instanceof IAcmeProperty)
                        || ((IAcmeProperty) target).getValue() != null;
            } catch (AcmeException e) {
                return false;
            }
        default:
            // Arguments are evaluated in the caller's scope and bound by position to the
            // analysis's parameter names.
            IExpressionNode analysis = analysis(name, self);
            Map<String, Object> actuals = new LinkedHashMap<String, Object>();
            for (int i = 0; i < args.size(); i++) {
                actuals.put(analysis.getVariables().get(i), value(args.get(i), self, lookup));
            }
            // The body runs with a fresh lookup that holds only the parameters, so the caller's
            // variables are not visible in it.
            return evaluate(analysis.getChildren().get(args.size() + 1), self, actuals,
                    new NodeScopeLookup());
        }
    }

    /**
     * Returns the design analysis of that name among the families in the element's scope.
     */
    private static IExpressionNode analysis(String name, IAcmeElement self) throws AcmeException {
        // Families are searched in the order gatherSuperFamilies returns them, and the first
        // declaration whose name matches exactly, case included, wins.
        for (IAcmeFamily family : ModelHelper.gatherSuperFamilies(self)) {
            for (IAcmeDesignAnalysisDeclaration declaration : family.getDesignAnalyses()) {
                if (declaration.getName().equals(name)) {
                    // The declaration is converted to an expression tree on every lookup.
                    return ExpressionNode.toExpression(declaration.getDesignAnalysis());
                }
            }
        }
        throw new AcmeException("Unknown function or design analysis " + name);
    }

    private static Collection<? extends IAcmePort> ports(IExpressionNode node, Object element)
            throws AcmeException {
        // A port stands for itself and a component for all its ports; anything else is an error.
        if (element instanceof IAcmePort) {
            return List.of((IAcmePort) element);
        }
        if (element instanceof IAcmeComponent) {
            return ((IAcmeComponent) element).getPorts();
        }
        throw new AcmeException("Expected a component or port in " + node + ", found " + element);
    }

    /**
     * Follows a dotted name: the first name is a variable, <code>self</code>, a child of self or of
     * an element around it, or a family, system or type of the model; each further name is a
     * property or child of what came before, or components, connectors, ports or roles.
     */
    private static Object resolve(String name, IAcmeElement self, NodeScopeLookup lookup)
            throws AcmeException {
        // The first name is tried, in order, as a variable, as self, as a named child of self or
        // of the nearest enclosing element that has one, as a name the model knows, and then as a
        // type available to self.
        String[] names = name.split("\\.");
        Object current = null;
        if (lookup.isBound(names[0])) {
            current = lookup.lookup(names[0]);
        } else if ("self".equals(names[0])) {
            current = self;
        } else {
            // Walks up through the parents and stops at the first scope that yields a child, so an
            // inner name hides an outer one.
            for (IAcmeElement scope = self; scope != null && current == null;
                    scope = scope.getParent()) {
                current = child(scope, names[0]);
            }
            if (current == null && self != null) {
                current = self.getContext().getModel().lookupName(names[0]);
            }
            // The loop does not stop at a match, so when several available types share the name,
            // the last one wins.
            for (IAcmeType type : current == null && self != null
                    ? ModelHelper.getAvailableTypes(self) : List.<IAcmeType>of()) {
                if (type.getName().equals(names[0])) {
                    current = type;
                }
            }
        }
        // Each later name is looked up with child on the object before it; the walk stops at the
        // first null, which is then reported.
        for (int i = 1; i < names.length && current != null; i++) {
            current = child(current, names[i]);
        }
        if (current == null) {
            throw new AcmeException("Cannot resolve " + name);
        }
        return current;
    }

    private static Object child(Object parent, String name) {
        // The four collection names take precedence over a property of the same name, and each
        // gives a new LinkedHashSet of the members.
        if (parent instanceof IAcmeSystem && "components".equals(name)) {
            return new LinkedHashSet<Object>(((IAcmeSystem) parent).getComponents());
        }
        if (parent instanceof IAcmeSystem && "connectors".equals(name)) {
            return new LinkedHashSet<Object>(((IAcmeSystem) parent).getConnectors());
        }
        if (parent instanceof IAcmeComponent && "ports".equals(name)) {
            return new LinkedHashSet<Object>(((IAcmeComponent) parent).getPorts());
        }
        if (parent instanceof IAcmeConnector && "roles".equals(name)) {
            return new LinkedHashSet<Object>(((IAcmeConnector) parent).getRoles());
        }
        // After those, a property of that name is tried, then a named child; null means nothing of
        // that name was found.
        if (parent instanceof IAcmePropertyBearer
                && ((IAcmePropertyBearer) parent).getProperty(name) != null) {
            return ((IAcmePropertyBearer) parent).getProperty(name);
        }
        if (parent instanceof IAcmeScopedObject) {
            return ((IAcmeScopedObject) parent).getNamedChildren().get(name);
        }
        return null;
    }

    /**
     * Returns the value a property holds, as a Java value (see the class comment), or the object
     * itself if it is no property or property value.
     */
    private static Object deref(Object target, IExpressionNode node) throws AcmeException {
        if (target instanceof IAcmeProperty) {
            // A property is unwrapped to its value, and that value is then converted in turn.
            IAcmePropertyValue value = ((IAcmeProperty) target).getValue();
            if (value == null) {
                throw new AcmeException("Property " + ((IAcmeProperty) target).getName()
                        + " has no value in " + node);
            }
            return deref(value, node);
        }
        if (target instanceof IAcmeIntValue) {
            return ((IAcmeIntValue) target).getValue();
        }
        if (target instanceof IAcmeFloatValue) {
            // Float values become Double, the only floating type that toNumber accepts.
            return (double) ((IAcmeFloatValue) target).getValue();
        }
        if (target instanceof IAcmeBooleanValue) {
            return ((IAcmeBooleanValue) target).getValue();
        }
        if (target instanceof IAcmeStringValue) {
            return ((IAcmeStringValue) target).getValue();
        }
        if (target instanceof IAcmeEnumValue) {
            return ((IAcmeEnumValue) target).getValue();
        }
        // Sets become LinkedHashSets and sequences become ArrayLists, keeping their order, with
        // each member converted recursively.
        if (target instanceof IAcmeSetValue || target instanceof IAcmeSequenceValue) {
            Collection<Object> members = target instanceof IAcmeSetValue ? new LinkedHashSet<Object>()
                    : new ArrayList<Object>();
            for (IAcmePropertyValue member : target instanceof IAcmeSetValue
                    ? ((IAcmeSetValue) target).getValues() : ((IAcmeSequenceValue) target).getValues()) {
                members.add(deref(member, node));
            }
            return members;
        }
        // Elements and other objects stay as they are.
        return target;
    }

    private static boolean toBoolean(IExpressionNode node, Object value) throws AcmeException {
        // Only a Boolean counts; no other value is read as true or false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw new AcmeException("Expected a boolean in " + node + ", found " + value);
    }

    private static Number toNumber(IExpressionNode node, Object value) throws AcmeException {
        // Only Integer and Double are numbers here; other Number types are rejected.
        if (value instanceof Integer || value instanceof Double) {
            return (Number) value;
        }
        throw new AcmeException("Expected a number in " + node + ", found " + value);
    }

    private static Collection<?> toCollection(IExpressionNode node, Object value)
            throws AcmeException {
        // A string is not a set here; size handles strings before it calls this.
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        throw new AcmeException("Expected a set in " + node + ", found " + value);
    }
}
