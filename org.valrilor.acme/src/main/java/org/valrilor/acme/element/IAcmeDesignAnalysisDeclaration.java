package org.valrilor.acme.element;

import org.valrilor.acme.core.IAcmeObject;

/**
 * A design analysis (a named function usable in design rules) declared in a family.
 */
public interface IAcmeDesignAnalysisDeclaration extends IAcmeObject {

    /**
     * Returns the name.
     */
    String getName();

    /**
     * Returns the analysis, in the form the rule evaluator reads.
     */
    Object getDesignAnalysis();
}
