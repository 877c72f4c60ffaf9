/*
 * Gives a selected representation binding connection a start handle and an end handle, so that
 * either end can be dragged, and gives a host with any other model no handles at all.
 */
package org.valrilor.ui.editor.diagram.policy;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;
import org.eclipse.gef.handles.ConnectionEndHandle;
import org.eclipse.gef.handles.ConnectionHandle;
import org.eclipse.gef.handles.ConnectionStartHandle;

public class BindingPointSelectionPolicy extends SelectionHandlesEditPolicy {

    @Override
    protected List createSelectionHandles() {
        List<ConnectionHandle> ret = new ArrayList<ConnectionHandle>();
        Object obj = getHost().getModel();
        // The casts below treat the host of a binding model as a ConnectionEditPart, and both
        // handles take that part as their owner.
        if (obj instanceof IAcmeRepresentationBinding) {
            ConnectionStartHandle handle = new ConnectionStartHandle((ConnectionEditPart) getHost());
            ConnectionEndHandle endHandle = new ConnectionEndHandle((ConnectionEditPart) getHost());
            ret.add(handle);
            ret.add(endHandle);
        }
        // For any other model, an empty list is returned rather than null.
        return ret;
    }
}
