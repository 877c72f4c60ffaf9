package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;

/**
 * The figure of a connector: its shape, drawn like any element's; the roles are figures of their
 * own whose lines start at the connector's centre.
 */
public class ConnectorFigure extends AcmeVisElement {

    /**
     * Draws exactly as AcmeVisElement; only the type differs.
     */
    public ConnectorFigure(IAcmeConnector model, ElementEditPart part) {
        super(model, part);
    }
}
