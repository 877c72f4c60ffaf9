package org.valrilor.basicmodel.element;

import org.valrilor.acme.element.IAcmeDesignAnalysisDeclaration;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A design analysis declared in a family. The analysis (its parameters, result type and body, as a
 * parse tree or text) is kept as given for the rule evaluator to read.
 */
public class AcmeDesignAnalysisDeclaration extends AcmeObject implements IAcmeDesignAnalysisDeclaration {

    /**
     * Fixed at construction. This is an AcmeObject, not an AcmeElement, so it has no setName,
     * parent or name check.
     */
    private final String m_name;
    private Object m_designAnalysis;

    public AcmeDesignAnalysisDeclaration(AcmeModel model, String name) {
        super(model);
        m_name = name;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public Object getDesignAnalysis() {
        // Null until setDesignAnalysis is called.
        return m_designAnalysis;
    }

    /**
     * Stores the analysis, uninterpreted.
     */
    public void setDesignAnalysis(Object designAnalysis) {
        m_designAnalysis = designAnalysis;
    }
}
