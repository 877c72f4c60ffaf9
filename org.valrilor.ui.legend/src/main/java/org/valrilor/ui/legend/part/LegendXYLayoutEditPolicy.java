package org.valrilor.ui.legend.part;

import org.valrilor.ui.legend.action.ItemCommandFactory;
import org.valrilor.ui.legend.command.DeleteLegendCommand;
import org.valrilor.ui.legend.command.SetLegendConstraintCommand;
import org.valrilor.ui.legend.model.AcmeLegend;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.CreateRequest;

/**
 * This class handles the XYLayout functionality of the legend box.
 * This is preferable for use with a legend that moves items manually
 * and has no row like shape.
 * 
 */
public class LegendXYLayoutEditPolicy extends XYLayoutEditPolicy
{
    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#createAddCommand(org.eclipse.gef.EditPart, java.lang.Object)
     */
    @Override
    protected Command createAddCommand( EditPart child, Object constraint )
    {
        // Retrieve Point from Rectangle
        Point location = ((Rectangle) constraint).getLocation();
        // Ask ItemCommandFactory for the appropriate Command
        return ItemCommandFactory.getAddCommand( child, getHost(), location );
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#createChangeConstraintCommand(org.eclipse.gef.EditPart, java.lang.Object)
     */
    @Override
    protected Command createChangeConstraintCommand( EditPart child, Object constraint )
    {
        // Only a legend itself can be moved or resized. For any other child the null command
        // disables the change.
        Command command = null;
        // if the child is a legend part, update the model info
        if (child instanceof LegendEditPart)
        {
            SetLegendConstraintCommand locationCommand = new SetLegendConstraintCommand();
            LegendEditPart lep = (LegendEditPart) child;
            locationCommand.setLegend( (AcmeLegend) lep.getModel() );
            // The full rectangle, size included, is stored, not just the location.
            locationCommand.setLocation( (Rectangle) constraint );
            command = locationCommand;
        }
        return command;
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#createChildEditPolicy(org.eclipse.gef.EditPart)
     */
    @Override
    protected EditPolicy createChildEditPolicy( EditPart child )
    {
        if( child.getEditPolicy( EditPolicy.PRIMARY_DRAG_ROLE ) != null )
        {
            // The child's own drag policy is reused, so the policy it already installed is not
            // replaced by a default one.
            return child.getEditPolicy( EditPolicy.PRIMARY_DRAG_ROLE );
        }
        else
        {
            return super.createChildEditPolicy( child );
        }
    }

    /**
     * We override this method so that if we get a delete request,
     * we can assume there's a legend getting deleted.
     * That means we return a specific DeleteLegendCommand.
     * When running this request on the LegendEditPart, this causes
     * the model entry to be deleted.
     * 
     * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#getCommand(org.eclipse.gef.Request)
     */
    @Override
    public Command getCommand( Request request )
    {
        // ensure that we get a delete request
        if ("delete".equals( request.getType() )
                && getHost() instanceof LegendEditPart )
        {
            // Every delete request reaching a legend host becomes a delete of that whole legend,
            // whatever the request names.
            AcmeLegend legend = (AcmeLegend) getHost().getModel();
            return new DeleteLegendCommand( legend );
        }

        // Requests other than delete keep the normal XY layout handling.
        return super.getCommand( request );
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#getCreateCommand(org.eclipse.gef.requests.CreateRequest)
     */
    @Override
    protected Command getCreateCommand( CreateRequest request )
    {
        // The constraint for a create request is a Rectangle here, and only its top-left corner is
        // passed on.
        Rectangle constraint = (Rectangle)getConstraintFor( request );
        Point location = constraint.getLocation();
        return ItemCommandFactory.getCreateCommand( request, getHost(), location );
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#getDeleteDependantCommand(org.eclipse.gef.Request)
     */
    @Override
    protected Command getDeleteDependantCommand( Request request )
    {
        // Deleting a child produces no command from this policy.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#getCurrentConstraintFor(org.eclipse.gef.GraphicalEditPart)
     */
    @Override
    protected Rectangle getCurrentConstraintFor( GraphicalEditPart child )
    {
        // The fallback covers children with no registered constraint. A new Rectangle is built so
        // the figure's own bounds are never handed out.
        Rectangle rect = super.getCurrentConstraintFor( child );
        
        if( rect != null )
            return rect;
        else
            return new Rectangle( child.getFigure().getBounds() );
    }

    /**
     * Returns the origin of the layout: the location of the content
     * pane's client area, unless an XYLayout is used.
     * 
     * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#getLayoutOrigin()
     */
    @Override
    protected Point getLayoutOrigin()
    {
        if( getLayoutContainer().getLayoutManager() instanceof XYLayout) {
            return super.getLayoutOrigin();
        } else {
            return ((LegendEditPart) getHost()).getContentPane().getClientArea().getLocation();
        }
    }
}
