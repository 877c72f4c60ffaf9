package org.valrilor.ui.editor.diagram.part;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.ui.editor.diagram.policy.BindingPointSelectionPolicy;
import org.valrilor.ui.editor.diagram.policy.ElementEditPolicy;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.swt.SWT;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;

/**
 * A representation binding in the diagram of a representation's system: a dashed arrow from the
 * inner element (its source) to the binding point of the outer element on the representation
 * border (its target). Selected, it shows end handles; deleted, it removes the binding.
 */
public class BindingEditPart extends AbstractConnectionEditPart {

    /**
     * @return the bindings of the representation inner's system belongs to whose inner end is
     *         inner (the source connections of inner's edit part)
     */
    static List<Object> bindingsFrom(IAcmeElement inner) {
        // A new list on every call; it is empty when inner belongs to no system.
        List<Object> bindings = new ArrayList<Object>();
        IAcmeSystem system = ModelHelper.getAcmeSystem(inner);
        if (system != null) {
            for (IAcmeRepresentationBinding binding : ModelHelper.getBindings(system)) {
                // The inner end is matched by identity. A binding whose outer reference has no
                // target is left out, so every returned binding has an outer element to point at.
                if (binding.getInnerReference().getTarget() == inner && binding.getOuterReference().getTarget() != null) {
                    bindings.add(binding);
                }
            }
        }
        return bindings;
    }

    @Override
    protected void createEditPolicies() {
        // Through this policy, deleting the arrow removes the binding.
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new ElementEditPolicy());
        // Gives the selected arrow its end handles.
        installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new BindingPointSelectionPolicy());
    }

    @Override
    protected IFigure createFigure() {
        PolylineConnection connection = new PolylineConnection();
        connection.setLineStyle(SWT.LINE_DASH);
        connection.setForegroundColor(ColorConstants.darkGray);
        // The only decoration is at the target end, so the arrowhead sits on the binding point.
        connection.setTargetDecoration(new PolygonDecoration());
        return connection;
    }
}
