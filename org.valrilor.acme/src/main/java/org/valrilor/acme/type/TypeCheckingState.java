package org.valrilor.acme.type;

/**
 * The outcome of checking an element or evaluating a design-rule expression.
 */
public enum TypeCheckingState {
    /** The element satisfies its types and rules. */
    TYPECHECKS,
    /** The element does not satisfy a type or a rule, or the expression is mistyped. */
    DOES_NOT_TYPECHECK,
    /** The element satisfies its types, but a heuristic of one of them fails for it. */
    HEURISTIC_FAILS,
    /** The expression is well typed and evaluated to true. */
    TRUE,
    /** The expression is well typed and evaluated to false. */
    FALSE,
    /** Not checked yet. */
    UNKNOWN;

    /**
     * Whether the state means that the element or rule holds: TYPECHECKS or TRUE.
     */
    public boolean typechecks() {
        return this == TYPECHECKS || this == TRUE;
    }
}
