/*
 * Turns diagram model objects into GEF edit parts. createEditPart tests the model against a fixed
 * chain of instanceof checks and then falls back to the extension factories held by
 * SystemEditPart. It then wires the part it got to the model, to the parent context and to the
 * figure provider given at construction. A model that matches nothing yields null.
 */
package org.valrilor.ui.editor.diagram.part;

import java.util.Iterator;

import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.ui.editor.diagram.extension.IDiagramElementFactory;
import org.valrilor.ui.editor.diagram.figure.IAcmeFigureProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;

public class ElementEditPartFactory implements EditPartFactory {
    /**
     * Handed to each created ElementEditPart, whose createFigure asks it for the figure. It is
     * stored as passed, with no null check here.
     */
    IAcmeFigureProvider m_figure_provider;

    public ElementEditPartFactory(IAcmeFigureProvider figureProvider) {
        this.m_figure_provider = figureProvider;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.gef.EditPartFactory#createEditPart(org.eclipse.gef.EditPart,
     * java.lang.Object)
     */
    public EditPart createEditPart(EditPart context, Object model) {
        // Stays null when no branch matches, including a representation whose parent is neither a
        // component nor a connector.
        EditPart child = null;

        // get EditPart for model element
        if (model instanceof IAcmeComponent) {
            // Branches are tested in order, so a model implementing several of these interfaces
            // gets the part of the first one it matches.
            child = new ComponentEditPart();
        }
        else if (model instanceof IAcmeConnector) {
            child = new ConnectorEditPart();
        }
        else if (model instanceof IAcmeSystem) {
            child = new SystemEditPart();
        }
        else if (model instanceof IAcmePort) {
            child = new PortEditPart();
        }
        else if (model instanceof IAcmeRole && (context instanceof RoleBindingPointEditPart)) {
            // Must stay ahead of the plain role branch: a role under a role binding point gets a
            // connection part.
            child = new RoleBindingPointConnectionEditPart();
        }
        else if (model instanceof IAcmeRole) {
            // The role part gets the provider here, and again below if it is also an
            // ElementEditPart.
            child = new RoleEditPart();
            ((RoleEditPart) child).setFigureProvider(this.m_figure_provider);
        }
        else if (model instanceof IAcmeAttachment) {
            child = new AttachmentEditPart();
        }
        else if (model instanceof IAcmeRepresentationBinding) {
            child = new BindingEditPart();
        }
        else if (model instanceof BindingPointModel) {
            BindingPointModel bpm = (BindingPointModel) model;
            if (bpm.getOuter() instanceof IAcmePort) {

                child = new BindingPointEditPart();
            }
            else {
                child = new RoleBindingPointEditPart();
            }

        }
        else if (model instanceof IAcmeRepresentation) {
            IAcmeRepresentation rep = (IAcmeRepresentation) model;
            if (rep.getParent() instanceof IAcmeComponent) {
                child = new ComponentRepresentationBorderEditPart();
            }
            else if (rep.getParent() instanceof IAcmeConnector) {
                child = new ConnectorRepresentationBorderEditPart();
            }
        }
        else { // See if the model object is handled by one of the extensions
            // Reached only when no built-in type matched; the first extension factory that returns
            // a non-null part wins.
            Iterator iterator = SystemEditPart.getElementExtensionFactories().iterator();
            while (iterator.hasNext()) {
                IDiagramElementFactory factory = (IDiagramElementFactory) iterator.next();
                if ((child = factory.getEditPart(model)) != null) {
                    break;
                }
            }
        }

        if (child != null) {
            // The model is set before the parent; for an ElementEditPart, setModel also registers
            // the model listeners.
            child.setModel(model);
            child.setParent(context);
            if (child instanceof ElementEditPart) {
                ((ElementEditPart) child).setFigureProvider(this.m_figure_provider);
            }
        }

        return child;
    }
}
