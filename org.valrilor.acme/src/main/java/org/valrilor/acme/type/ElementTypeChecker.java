package org.valrilor.acme.type;

import java.util.ArrayDeque;
import java.util.ArrayList;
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
import org.valrilor.acme.element.IAcmeDesignRule.DesignRuleType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.environment.error.AcmeError;
import org.valrilor.acme.rule.node.ExpressionNode;
import org.valrilor.acme.rule.node.IExpressionNode;

/**
 * Checks one element: an element instance against the types it declares (their design rules
 * included, with self bound to the instance), a property's value against its type, a design rule
 * by type-checking and evaluating its expression.
 */
public class ElementTypeChecker {

    private final RuleTypeChecker m_ruleTypeChecker;

    /** The type rules being evaluated, by thread. */
    private final ThreadLocal<Set<IAcmeDesignRule>> m_evaluating = ThreadLocal.withInitial(HashSet::new);

    /**
     * @param checker the checker this one works for
     * @param ruleTypeChecker checks and evaluates the expressions of design rules
     */
    public ElementTypeChecker(SimpleModelTypeChecker checker, RuleTypeChecker ruleTypeChecker) {
        m_ruleTypeChecker = ruleTypeChecker;
    }

    /**
     * Checks the element and returns its state: for a design rule TRUE, FALSE or (a mistyped
     * expression) DOES_NOT_TYPECHECK; for other elements TYPECHECKS, HEURISTIC_FAILS or
     * DOES_NOT_TYPECHECK.
     * @param errors receives what is wrong
     */
    public TypeCheckingState typecheck(IAcmeElement element, List<AcmeError> errors) {
        // A design rule is its own self here; the rule checker maps a rule to its parent, so the
        // rule is checked against the element that holds it.
        if (element instanceof IAcmeDesignRule) {
            return evaluate((IAcmeDesignRule) element, element, errors);
        }
        // Heuristic failures go to a separate list so they can make the state HEURISTIC_FAILS
        // without making it DOES_NOT_TYPECHECK.
        boolean ok = true;
        List<AcmeError> warnings = new ArrayList<AcmeError>();
        if (element instanceof IAcmeElementInstance) {
            IAcmeElementInstance<?, ?> instance = (IAcmeElementInstance<?, ?>) element;
            for (IAcmeElementTypeRef<?> ref : instance.getDeclaredTypes()) {
                // An unresolved declared type is an error, and none of its super types are walked.
                if (!ref.isSatisfied()) {
                    errors.add(RuleTypeChecker.error(element.getQualifiedName() + " declares type "
                            + ref.getReferencedName() + ", which is not found"));
                    ok = false;
                } else {
                    ok &= satisfies(instance, ref.getElementType(), errors, warnings);
                }
            }
        } else if (element instanceof IAcmeProperty) {
            IAcmeProperty property = (IAcmeProperty) element;
            // A property with no type or no value is not checked and counts as typechecking.
            if (property.getType() != null && property.getValue() != null
                    && !AcmeTypeHelper.typecheckProperty(element, property.getType(),
                            property.getValue())) {
                errors.add(RuleTypeChecker.error("The value of " + element.getQualifiedName()
                        + " is not of type " + property.getType().getName()));
                ok = false;
            }
        }
        // Warnings are appended after all errors, so in the list errors always come first.
        errors.addAll(warnings);
        // Errors win over warnings. For example, one failed invariant plus two failed heuristics
        // gives DOES_NOT_TYPECHECK, and two failed heuristics alone give HEURISTIC_FAILS.
        return !ok ? TypeCheckingState.DOES_NOT_TYPECHECK
                : warnings.isEmpty() ? TypeCheckingState.TYPECHECKS : TypeCheckingState.HEURISTIC_FAILS;
    }

    /**
     * Type-checks and evaluates the rule: TRUE, FALSE or (a mistyped expression)
     * DOES_NOT_TYPECHECK.
     * @param self the element the rule is about, or the rule itself for its holder
     */
    private TypeCheckingState evaluate(IAcmeDesignRule rule, IAcmeElement self, List<AcmeError> errors) {
        IExpressionNode expression;
        try {
            // A rule whose text does not parse is reported as mistyped and is never evaluated.
            expression = ExpressionNode.toExpression(rule.getDesignRuleExpression());
        } catch (AcmeException e) {
            errors.add(RuleTypeChecker.error(e.getMessage()));
            return TypeCheckingState.DOES_NOT_TYPECHECK;
        }
        // A null expected type makes the expression required to be boolean.
        TypecheckResult result = m_ruleTypeChecker.typecheckNode(expression, self, null,
                new RuleTypeChecker.NodeScopeLookup());
        // A mistyped rule is not evaluated, so evaluation only ever sees expressions that passed
        // the type check.
        if (!result.typechecks()) {
            errors.add(result.error);
            return result.state;
        }
        // An evaluation error makes the rule FALSE, and its message still reaches errors.
        Stack<AcmeError> evaluationErrors = new Stack<AcmeError>();
        boolean holds = m_ruleTypeChecker.evaluateAsBoolean(self, null, expression,
                evaluationErrors, new RuleTypeChecker.NodeScopeLookup());
        errors.addAll(evaluationErrors);
        return holds ? TypeCheckingState.TRUE : TypeCheckingState.FALSE;
    }

    /**
     * Whether the instance has what the type and the types it extends require: each property of
     * their prototypes (with a value of the property's type, if both are given), each port of
     * a component type or role of a connector type, and that the invariants of the prototypes
     * (of a family: of its prototype system) and of their ports and roles hold for the instance
     * and its ports and roles.
     * @param errors receives one error per thing missing
     */
    public boolean satisfies(IAcmeElementInstance<?, ?> instance, IAcmeElementType<?, ?> type,
            List<AcmeError> errors) {
        // Heuristic failures go to a list that is thrown away, so here a failing heuristic never
        // makes the result false.
        return satisfies(instance, type, errors, new ArrayList<AcmeError>());
    }

    /**
     * As {@link #satisfies(IAcmeElementInstance, IAcmeElementType, List)}, with the heuristics
     * checked too.
     * @param warnings receives one error per heuristic that fails
     */
    boolean satisfies(IAcmeElementInstance<?, ?> instance, IAcmeElementType<?, ?> type,
            List<AcmeError> errors, List<AcmeError> warnings) {
        // This is a breadth-first walk over the type and everything it extends.
        boolean ok = true;
        Set<IAcmeElementType<?, ?>> seen = new HashSet<IAcmeElementType<?, ?>>();
        Deque<IAcmeElementType<?, ?>> pending = new ArrayDeque<IAcmeElementType<?, ?>>();
        pending.add(type);
        while (!pending.isEmpty()) {
            IAcmeElementType<?, ?> current = pending.poll();
            // The seen set checks each type once, even in a diamond or a cycle. If A extends B and
            // C, and both extend D, D's prototype is checked once.
            if (!seen.add(current)) {
                continue;
            }
            // Super types are queued before the prototype test, so a type with no prototype still
            // passes on its super types.
            for (IAcmeElementTypeRef<?> ref : current.getSuperTypes()) {
                // An unresolved super type is skipped without an error here.
                if (ref.isSatisfied()) {
                    pending.add(ref.getElementType());
                }
            }
            IAcmeElementInstance<?, ?> prototype = current.getPrototype();
            if (prototype == null) {
                continue;
            }
            // The prototype's invariants are evaluated with self bound to the instance, not to the
            // prototype.
            ok &= holds(prototype, instance, current, errors, warnings);
            for (IAcmeProperty required : prototype.getProperties()) {
                IAcmeProperty present = instance.getProperty(required.getName());
                if (present == null) {
                    // missing always returns false, so this sets ok to false.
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
            // Only components have ports and only connectors have roles. Any other prototype
            // requires no parts.
            Set<? extends IAcmeElement> parts = prototype instanceof IAcmeComponent
                    ? ((IAcmeComponent) prototype).getPorts()
                    : prototype instanceof IAcmeConnector ? ((IAcmeConnector) prototype).getRoles()
                    : Set.<IAcmeElement>of();
            for (IAcmeElement part : parts) {
                // Parts are matched by name among the instance's named children. An instance that
                // is not scoped has none, so every part counts as missing.
                Object present = instance instanceof IAcmeScopedObject
                        ? ((IAcmeScopedObject) instance).getNamedChildren().get(part.getName()) : null;
                // A child of that name that is not an element instance also counts as missing.
                if (!(present instanceof IAcmeElementInstance)) {
                    ok = missing(instance, part.getCategory().toPrettyString().toLowerCase() + " "
                            + part.getName(), current, errors);
                } else {
                    // The invariants of the prototype's port or role are evaluated with self bound
                    // to the instance's part of the same name.
                    ok &= holds((IAcmeElementInstance<?, ?>) part, (IAcmeElement) present, current, errors,
                            warnings);
                }
            }
        }
        return ok;
    }

    /**
     * Whether the invariants of the prototype (or of its port or role) hold for the element, with
     * self bound to it; each rule that is false or mistyped adds an error, to warnings for a
     * heuristic.
     * @return false if an invariant fails
     */
    private boolean holds(IAcmeElementInstance<?, ?> prototype, IAcmeElement self,
            IAcmeElementType<?, ?> type, List<AcmeError> errors, List<AcmeError> warnings) {
        boolean ok = true;
        for (IAcmeDesignRule rule : prototype.getDesignRules()) {
            // A rule reached again while it is evaluated (satisfiesType of its own type) is not
            // evaluated again.
            if (!m_evaluating.get().add(rule)) {
                continue;
            }
            // Every rule type other than HEURISTIC is treated as an invariant.
            boolean invariant = rule.getDesignRuleType() != DesignRuleType.HEURISTIC;
            List<AcmeError> found = invariant ? errors : warnings;
            try {
                // Any returned state whose typechecks() is false counts as a broken rule.
                if (!evaluate(rule, self, found).typechecks()) {
                    found.add(RuleTypeChecker.error(self.getQualifiedName() + " breaks the rule "
                            + rule.getName() + " of type " + type.getName()));
                    // A broken heuristic leaves ok unchanged; a broken invariant makes it false.
                    ok &= !invariant;
                }
            } finally {
                // The rule is removed in finally, so an exception does not leave it marked and
                // skipped for good on this thread.
                m_evaluating.get().remove(rule);
            }
        }
        return ok;
    }

    /**
     * It always returns false, so callers can write ok = missing(...).
     */
    private static boolean missing(IAcmeElement instance, String what, IAcmeElementType<?, ?> type,
            List<AcmeError> errors) {
        errors.add(RuleTypeChecker.error(instance.getQualifiedName() + " lacks the " + what
                + " that type " + type.getName() + " requires"));
        return false;
    }
}
