/*
 * Turns Armani parse trees, or expression text parsed on the spot, into a tree of nodes, each with
 * a kind, a value, ordered children and, for quantifiers, set constructors and analyses, declared
 * variable names. toExpression dispatches on the input's class, and build recurses over parser
 * nodes by their id. Wrapper nodes are collapsed, and add and declare turn chosen ranges of parser
 * children into node children. Nodes are filled only while being built and are then exposed
 * through read-only views; toString writes a tree back as Armani text.
 */
package org.valrilor.acme.rule.node;

import static org.valrilor.armani.parser.ArmaniParserTreeConstants.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.armani.parser.ArmaniParser;
import org.valrilor.armani.parser.ArmaniParserConstants;
import org.valrilor.armani.parser.ParseException;
import org.valrilor.armani.parser.SimpleNode;
import org.valrilor.armani.parser.TokenMgrError;

/**
 * An Armani expression tree node, built from the parser's design-rule nodes by
 * {@link #toExpression(Object)}.
 */
public class ExpressionNode implements IExpressionNode {

    private final Kind m_kind;
    private final Object m_value;
    private final List<IExpressionNode> m_children = new ArrayList<IExpressionNode>();
    private final List<String> m_variables = new ArrayList<String>();
    private IExpressionNode m_variableType;

    private ExpressionNode(Kind kind, Object value) {
        m_kind = kind;
        m_value = value;
    }

    /**
     * Returns the expression tree of a design rule's expression or a design analysis as the model
     * holds it: an IExpressionNode as it is, a parse tree (a DesignRuleExpression, any expression
     * node below one, or an AcmeDesignAnalysisDeclaration), or the text of an expression.
     * @throws AcmeException if the text has a syntax error or the object is none of these
     */
    public static IExpressionNode toExpression(Object expression) throws AcmeException {
        // An already built tree is returned unchanged, so passing a result back in gives the same
        // object.
        if (expression instanceof IExpressionNode) {
            return (IExpressionNode) expression;
        }
        if (expression instanceof SimpleNode) {
            return build((SimpleNode) expression);
        }
        if (expression instanceof String) {
            ArmaniParser parser = new ArmaniParser(new StringReader((String) expression));
            try {
                SimpleNode tree = parser.DesignRuleExpression();
                // DesignRuleExpression can stop after a complete expression; requiring EOF as the
                // next token rejects text that has extra tokens after it.
                if (parser.getToken(1).kind != ArmaniParserConstants.EOF) {
                    throw new AcmeException("Syntax error in \"" + expression + "\": unexpected \""
                            + parser.getToken(1).image + "\"");
                }
                return build(tree);
            } catch (ParseException | TokenMgrError e) {
                throw new AcmeException("Syntax error in \"" + expression + "\": " + e.getMessage());
            }
        }
        throw new AcmeException("Not an Armani expression: " + expression);
    }

    private static IExpressionNode build(SimpleNode node) {
        Object value = node.jjtGetValue();
        ExpressionNode result;
        switch (node.getId()) {
        // Wrapper nodes add no node of their own: their first child stands in for them, so
        // parentheses leave no trace in the tree.
        case JJTDESIGNRULEEXPRESSION:
        case JJTPARENTHETICALEXPRESSION:
        case JJTSETEXPRESSION:
            return build(child(node, 0));
        case JJTLITERALCONSTANT:
            return new ExpressionNode(Kind.LITERAL, value);
        case JJTDRNEGATEEXPRESSION:
        case JJTDRNEGATIVEEXPRESSION:
            // Parser child 0 is the only operand; toString prints the node's value directly before
            // it.
            return new ExpressionNode(Kind.UNARY, value).add(node, 0, 1);
        case JJTDRIMPLIESEXPRESSION:
        case JJTDRIFFEXPRESSION:
        case JJTDRANDEXPRESSION:
        case JJTDREQUALITYEXPRESSION:
        case JJTDRRELATIONALEXPRESSION:
        case JJTDRADDITIVEEXPRESSION:
        case JJTDRMULTIPLICATIVEEXPRESSION:
            // Parser children 0 and 1 become the two operands, and toString prints the node's
            // value between them inside parentheses.
            return new ExpressionNode(Kind.BINARY, value).add(node, 0, 2);
        case JJTREFERENCE:
        case JJTSETREFERENCE:
            // A reference without children is a plain name. One with a child is a call whose
            // arguments are that child's children; for example, a child holding two nodes gives a
            // CALL with two children.
            if (node.jjtGetNumChildren() == 0) {
                return new ExpressionNode(Kind.REFERENCE, value);
            }
            return new ExpressionNode(Kind.CALL, value).add(child(node, 0), 0,
                    child(node, 0).jjtGetNumChildren());
        case JJTSETLITERALNODE:
            return new ExpressionNode(Kind.SET_LITERAL, null).add(node, 0, node.jjtGetNumChildren());
        case JJTQUANTIFIEDEXPRESSION:
            result = new ExpressionNode(Kind.QUANTIFIER, value);
            // Parser child 0 is the variable declaration, which puts the set at result child 0;
            // parser child 1, the predicate, becomes result child 1.
            return result.declare(child(node, 0)).add(node, 1, 2);
        case JJTSETCONSTRUCTOR:
            result = new ExpressionNode(Kind.SET_CONSTRUCTOR, value);
            // The declaration and body are counted from the end. With 3 children, child 1 is the
            // declaration and child 2 the body, giving the set as result child 0 and the body as
            // child 1. For "collect", parser child 0 is appended as result child 2.
            int last = node.jjtGetNumChildren() - 1;
            result.declare(child(node, last - 1)).add(node, last, last + 1);
            return "collect".equals(value) ? result.add(node, 0, 1) : result;
        case JJTACMETYPEREF:
            return new ExpressionNode(Kind.TYPE, value).add(node, 0, node.jjtGetNumChildren());
        case JJTACMEDESIGNANALYSISDECLARATION:
            result = new ExpressionNode(Kind.ANALYSIS, child(node, 0).jjtGetValue());
            int count = node.jjtGetNumChildren();
            // Child 0 gives the name, and the last two children are added at the end; each child
            // in between contributes its child 0 as a variable name and its child 1 as a built
            // node. For example, 5 children give parameters from children 1 and 2, then children 3
            // and 4.
            for (int i = 1; i < count - 2; i++) {
                result.m_variables.add((String) child(child(node, i), 0).jjtGetValue());
                result.add(child(node, i), 1, 2);
            }
            return result.add(node, count - 2, count);
        default:
            throw new IllegalArgumentException("Not an expression node: " + node);
        }
    }

    /**
     * Takes the variables, their type and the set from a VariableSetDeclaration; the set becomes
     * the first child.
     */
    private ExpressionNode declare(SimpleNode declaration) {
        // The last child is the set. Each earlier child is a variable name if it is an identifier
        // and is otherwise built as the variable type; a later type overwrites an earlier one.
        int count = declaration.jjtGetNumChildren();
        for (int i = 0; i < count - 1; i++) {
            SimpleNode part = child(declaration, i);
            if (part.getId() == JJTIDENTIFIER) {
                m_variables.add((String) part.jjtGetValue());
            } else {
                m_variableType = build(part);
            }
        }
        // The set is added before any other child, and toString and the callers in build rely on
        // it being child 0.
        return add(declaration, count - 1, count);
    }

    /**
     * Builds parser children from through to-1 in order and returns this so that calls can be
     * chained.
     */
    private ExpressionNode add(SimpleNode node, int from, int to) {
        for (int i = from; i < to; i++) {
            m_children.add(build(child(node, i)));
        }
        return this;
    }

    private static SimpleNode child(SimpleNode node, int i) {
        return (SimpleNode) node.jjtGetChild(i);
    }

    @Override
    public Kind getKind() {
        return m_kind;
    }

    @Override
    public Object getValue() {
        return m_value;
    }

    @Override
    public List<IExpressionNode> getChildren() {
        return Collections.unmodifiableList(m_children);
    }

    @Override
    public List<String> getVariables() {
        return Collections.unmodifiableList(m_variables);
    }

    @Override
    public IExpressionNode getVariableType() {
        return m_variableType;
    }

    /**
     * Returns the expression as Armani text, for messages.
     */
    @Override
    public String toString() {
        switch (m_kind) {
        case LITERAL:
            // Only String literals are re-quoted; other values print through String.valueOf, so
            // null prints as "null".
            return m_value instanceof String ? "\"" + m_value + "\"" : String.valueOf(m_value);
        case UNARY:
            return m_value + "" + m_children.get(0);
        case BINARY:
            return "(" + m_children.get(0) + " " + m_value + " " + m_children.get(1) + ")";
        case REFERENCE:
            return (String) m_value;
        case CALL:
            return m_value + join(m_children, "(", ")");
        case SET_LITERAL:
            return join(m_children, "{", "}");
        case TYPE:
            return m_value + (m_children.isEmpty() ? "" : join(m_children, "{", "}"));
        case ANALYSIS:
            // Prints the name followed by the variable names in List.toString form, e.g. name[x,
            // y].
            return (String) m_value + m_variables;
        default:
            // QUANTIFIER and SET_CONSTRUCTOR land here: child 0 is the set and child 1 the
            // predicate or body, and a third child is printed before the variables. For example,
            // collect over ports gives "{collect p.name : p in ports | true}".
            String head = m_kind == Kind.QUANTIFIER ? m_value + " " : "{" + m_value + " "
                    + (m_children.size() > 2 ? m_children.get(2) + " : " : "");
            return head + String.join(", ", m_variables)
                    + (m_variableType == null ? "" : " : " + m_variableType) + " in "
                    + m_children.get(0) + " | " + m_children.get(1)
                    + (m_kind == Kind.QUANTIFIER ? "" : "}");
        }
    }

    private static String join(List<IExpressionNode> nodes, String open, String close) {
        List<String> texts = new ArrayList<String>();
        for (IExpressionNode node : nodes) {
            texts.add(node.toString());
        }
        return open + String.join(", ", texts) + close;
    }
}
