/*
 * A GEF connection edit part for role binding point links that installs no edit policies.
 */
package org.valrilor.ui.editor.diagram.part;

import org.eclipse.gef.editparts.AbstractConnectionEditPart;

public class RoleBindingPointConnectionEditPart extends AbstractConnectionEditPart
{

    @Override
    protected void createEditPolicies()
    {
    }

}
