package org.valrilor.acme.element;

/**
 * A design rule (invariant or heuristic) of an element.
 */
public interface IAcmeDesignRule extends IAcmeElement {

    /**
     * Returns the rule's expression, in the form the rule evaluator reads.
     */
    Object getDesignRuleExpression();

    /**
     * Returns whether the rule is an invariant or a heuristic.
     */
    DesignRuleType getDesignRuleType();

    /**
     * The kinds of design rule: an invariant must hold; a heuristic should hold.
     */
    enum DesignRuleType {
        /**
         * errorTypes maps HEURISTIC to bit 1 and every other kind to bit 2, so a new kind would
         * count as an invariant.
         */
        INVARIANT, HEURISTIC
    }
}
