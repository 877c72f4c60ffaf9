package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A design rule of an element. Its expression is kept as given (a parse tree or text) for the rule
 * evaluator to read.
 */
public class AcmeDesignRule extends AcmeElement implements IAcmeDesignRule {

    /**
     * A new rule is an invariant until setDesignRuleType says otherwise.
     */
    private DesignRuleType m_designRuleType = DesignRuleType.INVARIANT;
    private Object m_expression;

    public AcmeDesignRule(AcmeModel model, String name) {
        super(model, name);
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_DESIGN_RULE;
    }

    @Override
    public DesignRuleType getDesignRuleType() {
        return m_designRuleType;
    }

    /**
     * Makes the rule an invariant or a heuristic.
     */
    public void setDesignRuleType(DesignRuleType designRuleType) {
        m_designRuleType = designRuleType;
    }

    @Override
    public Object getDesignRuleExpression() {
        // Null until setDesignRuleExpression is called. It is the object that was stored, with no
        // parsing here.
        return m_expression;
    }

    /**
     * Stores the rule's expression, uninterpreted.
     */
    public void setDesignRuleExpression(Object expression) {
        m_expression = expression;
    }
}
