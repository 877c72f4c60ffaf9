package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;

/**
 * The figures of the diagram's elements: a system figure for the system, a role figure for each
 * role, a connector figure for each connector, and the plain element figure for components and
 * ports.
 */
public class AcmeFigureProvider implements IAcmeFigureProvider {

    /**
     * The system is tested first, then the role, then the connector. Every other element,
     * components and ports among them, gets the plain element figure.
     */
    public IAcmeElementFigure getFigure(IAcmeElement element, ElementEditPart editPart) {
        if (element instanceof IAcmeSystem) {
            return new SystemFigure((IAcmeSystem) element);
        }
        if (element instanceof IAcmeRole) {
            return new RoleFigure((IAcmeRole) element, editPart);
        }
        if (element instanceof IAcmeConnector) {
            return new ConnectorFigure((IAcmeConnector) element, editPart);
        }
        return new AcmeVisElement(element, editPart);
    }
}
