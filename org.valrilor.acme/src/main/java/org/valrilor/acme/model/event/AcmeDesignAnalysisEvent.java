package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeDesignAnalysisDeclaration;
import org.valrilor.acme.element.IAcmeFamily;

/**
 * A design analysis was added, removed or changed.
 */
public class AcmeDesignAnalysisEvent extends AcmeEvent {

    private final IAcmeFamily m_family;
    private final IAcmeDesignAnalysisDeclaration m_designAnalysis;

    /**
     * Serves created, deleted and updated events; only the type tells them apart. As in the type
     * events, the family comes before the declaration.
     */
    public AcmeDesignAnalysisEvent(AcmeModelEventType type, IAcmeFamily family,
            IAcmeDesignAnalysisDeclaration designAnalysis) {
        super(type);
        m_family = family;
        m_designAnalysis = designAnalysis;
    }

    /**
     * Returns the family the type is declared in.
     */
    public IAcmeFamily getFamily() {
        return m_family;
    }

    /**
     * Returns the design analysis.
     */
    public IAcmeDesignAnalysisDeclaration getDesignAnalysis() {
        return m_designAnalysis;
    }
}
