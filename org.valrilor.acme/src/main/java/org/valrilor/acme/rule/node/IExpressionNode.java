package org.valrilor.acme.rule.node;

import java.util.List;

/**
 * A node of an Armani expression tree, the form in which design rules and design analyses are
 * type-checked and evaluated (see {@link ExpressionNode#toExpression(Object)} for building one).
 */
public interface IExpressionNode {

    /**
     * The kinds of node.
     */
    enum Kind {
        /** A literal: the value is an Integer, Double, String or Boolean. */
        LITERAL,
        /** "!" or unary "-" (the value) applied to the one child. */
        UNARY,
        /** A binary operator (the value: "->", "and", "==", "+", ...) on the two children. */
        BINARY,
        /** A dotted name (the value), e.g. self.components. */
        REFERENCE,
        /** A call of the function or analysis named by the value; the children: its arguments. */
        CALL,
        /** "forall", "exists" or "exists unique"; children: the set, the condition. */
        QUANTIFIER,
        /**
         * A set constructor, "select" or "collect"; children: the set, the condition, for
         * collect the collected expression.
         */
        SET_CONSTRUCTOR,
        /** A set written out: the children are its members. */
        SET_LITERAL,
        /**
         * A type named by the value ("component", "int", "set", or a declared type); a set type
         * may have its member type as child.
         */
        TYPE,
        /**
         * A design analysis named by the value: the variables are its parameters; children: one
         * type per parameter, the result type, the body.
         */
        ANALYSIS
    }

    /**
     * Returns the kind of node.
     */
    Kind getKind();

    /**
     * Returns the operator, name or literal value, as the kind says.
     */
    Object getValue();

    /**
     * Returns the sub-expressions, in the order the kind says.
     */
    List<IExpressionNode> getChildren();

    /**
     * Returns the names of the variables a quantifier, set constructor or analysis introduces.
     */
    List<String> getVariables();

    /**
     * Returns the type given to the variables (a TYPE node), or null if none is given.
     */
    IExpressionNode getVariableType();
}
