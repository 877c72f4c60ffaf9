package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A view of a system, of a named view type.
 */
public class AcmeView extends AcmeElement implements IAcmeView {

    private final String m_viewType;

    /**
     * @param viewType the name of the view's type
     */
    public AcmeView(AcmeModel model, String name, String viewType) {
        super(model, name);
        m_viewType = viewType;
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
}
