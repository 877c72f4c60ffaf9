package org.valrilor.basicmodel.element;

import java.util.Map;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A view of a system, of a named view type. It holds its own system, named as the view, as a
 * representation does.
 */
public class AcmeView extends AcmeElement implements IAcmeView {

    private final String m_viewType;

    private final AcmeSystem m_system;

    /**
     * @param viewType the name of the view's type
     */
    public AcmeView(AcmeModel model, String name, String viewType) {
        super(model, name);
        m_viewType = viewType;
        // The system takes the view's name and model. The view becomes its parent, and it is held
        // in a field rather than in a child set.
        m_system = new AcmeSystem(model, name);
        m_system.setParent(this);
    }

    @Override
    public AcmeSystem getSystem() {
        return m_system;
    }

    /**
     * Returns the name of the view's type.
     */
    public String getViewType() {
        return m_viewType;
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_VIEW;
    }

    @Override
    protected void collectChildren(Map<String, Object> children) {
        super.collectChildren(children);
        // The key is the system's name, which is the view's own name.
        children.put(m_system.getName(), m_system);
    }
}
