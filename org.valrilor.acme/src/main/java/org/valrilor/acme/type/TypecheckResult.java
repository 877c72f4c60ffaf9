package org.valrilor.acme.type;

import org.valrilor.acme.environment.error.AcmeError;

/**
 * The result of type-checking an expression: TYPECHECKS, or DOES_NOT_TYPECHECK with the error
 * that says why. The evaluator may set the state to TRUE or
 * FALSE afterwards.
 */
public class TypecheckResult {

    TypeCheckingState state;
    AcmeError error;

    /**
     * Whether the expression is well typed.
     */
    public boolean typechecks() {
        return state == TypeCheckingState.TYPECHECKS;
    }
}
