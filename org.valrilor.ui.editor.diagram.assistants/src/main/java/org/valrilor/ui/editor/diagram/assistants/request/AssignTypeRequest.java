/*
 * A GEF request that carries the element type to assign to an existing element, and whose getType
 * always reports REQ_ASSIGN_TYPE so edit policies can recognize it.
 */
package org.valrilor.ui.editor.diagram.assistants.request;

import org.valrilor.acme.element.IAcmeElementType;
import org.eclipse.gef.Request;

public class AssignTypeRequest extends Request {

    private final IAcmeElementType m_elementType;
    
    public AssignTypeRequest(IAcmeElementType elementType) {
        super();
        m_elementType = elementType;
    }

    @Override
    public Object getType() {
        return EditPolicyRequest.REQ_ASSIGN_TYPE;
    }

    public IAcmeElementType getElementType() {
        return m_elementType;
    }
}
