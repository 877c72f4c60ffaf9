package org.valrilor.ui.legend.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.valrilor.acme.element.AbstractAcmeElementVisitor;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;

/**
 * Gathers, while visiting a system, the element types its components, connectors, ports and roles
 * are declared with, each once under its qualified name, in the order first met.
 */
public class GraphBuilderVisitor extends AbstractAcmeElementVisitor
{
    /** The types found, by qualified name. */
    public Map<String, IAcmeElementType> m_types = new LinkedHashMap<String, IAcmeElementType>();

    @Override
    public void preVisit(IAcmeElement element, Object data)
    {
        // Only these four kinds of instance count, and other elements add nothing.
        if (element instanceof IAcmeComponent || element instanceof IAcmeConnector || element instanceof IAcmePort
                || element instanceof IAcmeRole) {
            for (IAcmeElementTypeRef<?> ref : ((IAcmeElementInstance<?, ?>) element).getDeclaredTypes()) {
                IAcmeElementType type = ref.getElementType();
                // Unresolved types are skipped. A name already present keeps its first type, which
                // keeps the first-met order.
                if (type != null && !m_types.containsKey(type.getQualifiedName())) {
                    m_types.put(type.getQualifiedName(), type);
                }
            }
        }
    }
}
