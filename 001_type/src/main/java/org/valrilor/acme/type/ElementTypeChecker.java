package org.valrilor.acme.type;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.valrilor.acme.core.IAcmeScopedObject;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.environment.error.AcmeError;
import org.valrilor.acme.rule.node.ExpressionNode;
import org.valrilor.acme.rule.node.IExpressionNode;

/**
 * Checks one element: an element instance against the types it declares, a property's value
 * against its type, a design rule by type-checking and evaluating its expression.
 */
public class ElementTypeChecker {

    private final RuleTypeChecker m_ruleTypeChecker;

    /**
     * @param checker the checker this one works for
     * @param ruleTypeChecker checks and evaluates the expressions of design rules
     */
    public ElementTypeChecker(SimpleModelTypeChecker checker, RuleTypeChecker ruleTypeChecker) {
        m_ruleTypeChecker = ruleTypeChecker;
    }

    /**
     * Checks the element and returns its state: for a design rule TRUE, FALSE or (a mistyped
     * expression) DOES_NOT_TYPECHECK; for other elements TYPECHECKS or DOES_NOT_TYPECHECK.
     * @param errors receives what is wrong
     */
    public TypeCheckingState typecheck(IAcmeElement element, List<AcmeError> errors) {
        if (element instanceof IAcmeDesignRule) {
            IExpressionNode expression;
            try {
                expression = ExpressionNode.toExpression(
                        ((IAcmeDesignRule) element).getDesignRuleExpression());
            } catch (AcmeException e) {
                errors.add(RuleTypeChecker.error(e.getMessage()));
                return TypeCheckingState.DOES_NOT_TYPECHECK;
            }
            TypecheckResult result = m_ruleTypeChecker.typecheckNode(expression, element, null,
                    new RuleTypeChecker.NodeScopeLookup());
            if (!result.typechecks()) {
                errors.add(result.error);
                return result.state;
            }
            Stack<AcmeError> evaluationErrors = new Stack<AcmeError>();
            boolean holds = m_ruleTypeChecker.evaluateAsBoolean(element, null, expression,
                    evaluationErrors, new RuleTypeChecker.NodeScopeLookup());
            errors.addAll(evaluationErrors);
            return holds ? TypeCheckingState.TRUE : TypeCheckingState.FALSE;
        }
        boolean ok = true;
        if (element instanceof IAcmeElementInstance) {
            IAcmeElementInstance<?, ?> instance = (IAcmeElementInstance<?, ?>) element;
            for (IAcmeElementTypeRef<?> ref : instance.getDeclaredTypes()) {
                if (!ref.isSatisfied()) {
                    errors.add(RuleTypeChecker.error(element.getQualifiedName() + " declares type "
                            + ref.getReferencedName() + ", which is not found"));
                    ok = false;
                } else {
                    ok &= satisfies(instance, ref.getElementType(), errors);
                }
            }
        } else if (element instanceof IAcmeProperty) {
            IAcmeProperty property = (IAcmeProperty) element;
            if (property.getType() != null && property.getValue() != null
                    && !AcmeTypeHelper.typecheckProperty(element, property.getType(),
                            property.getValue())) {
                errors.add(RuleTypeChecker.error("The value of " + element.getQualifiedName()
                        + " is not of type " + property.getType().getName()));
                ok = false;
            }
        }
        return ok ? TypeCheckingState.TYPECHECKS : TypeCheckingState.DOES_NOT_TYPECHECK;
    }

    /**
     * Whether the instance has what the type and the types it extends require: each property of
     * their prototypes (with a value of the property's type, if both are given), and each port of
     * a component type or role of a connector type.
     * @param errors receives one error per thing missing
     */
    public boolean satisfies(IAcmeElementInstance<?, ?> instance, IAcmeElementType<?, ?> type,
            List<AcmeError> errors) {
        boolean ok = true;
        Set<IAcmeElementType<?, ?>> seen = new HashSet<IAcmeElementType<?, ?>>();
        Deque<IAcmeElementType<?, ?>> pending = new ArrayDeque<IAcmeElementType<?, ?>>();
        pending.add(type);
        while (!pending.isEmpty()) {
            IAcmeElementType<?, ?> current = pending.poll();
            if (!seen.add(current)) {
                continue;
            }
            for (IAcmeElementTypeRef<?> ref : current.getSuperTypes()) {
                if (ref.isSatisfied()) {
                    pending.add(ref.getElementType());
                }
            }
            IAcmeElementInstance<?, ?> prototype = current.getPrototype();
            if (prototype == null) {
                continue;
            }
            for (IAcmeProperty required : prototype.getProperties()) {
                IAcmeProperty present = instance.getProperty(required.getName());
                if (present == null) {
                    ok = missing(instance, "property " + required.getName(), current, errors);
                } else if (required.getType() != null && present.getValue() != null
                        && !AcmeTypeHelper.typecheckProperty(instance, required.getType(),
                                present.getValue())) {
                    errors.add(RuleTypeChecker.error("The value of " + present.getQualifiedName()
                            + " is not of type " + required.getType().getName() + " that "
                            + current.getName() + " requires"));
                    ok = false;
                }
            }
            Set<? extends IAcmeElement> parts = prototype instanceof IAcmeComponent
                    ? ((IAcmeComponent) prototype).getPorts()
                    : prototype instanceof IAcmeConnector ? ((IAcmeConnector) prototype).getRoles()
                    : Set.<IAcmeElement>of();
            for (IAcmeElement part : parts) {
                if (!(instance instanceof IAcmeScopedObject)
                        || !(((IAcmeScopedObject) instance).getNamedChildren().get(part.getName())
                                instanceof IAcmeElementInstance)) {
                    ok = missing(instance, part.getCategory().toPrettyString().toLowerCase() + " "
                            + part.getName(), current, errors);
                }
            }
        }
        return ok;
    }

    private static boolean missing(IAcmeElement instance, String what, IAcmeElementType<?, ?> type,
            List<AcmeError> errors) {
        errors.add(RuleTypeChecker.error(instance.getQualifiedName() + " lacks the " + what
                + " that type " + type.getName() + " requires"));
        return false;
    }
}
