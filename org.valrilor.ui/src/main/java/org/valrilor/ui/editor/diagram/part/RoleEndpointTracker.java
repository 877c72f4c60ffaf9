/*
 * Lets the user drag the free end of a role connection in the diagram editor, then turns the drop
 * into a MoveRoleCommand. While dragging, the role figure's end follows the pointer and stays a
 * fixed "selection distance" beyond it. The target is looked up under that end, not under the
 * pointer, and stored in the request's extended data as "over". The role figure holds the drag
 * state across calls: handleDragStarted records the selection distance, moveRole sets _isMoving
 * and the new end, and eraseSourceFeedback resets both. The static helpers take the role edit part
 * as an argument and read no tracker fields.
 */
package org.valrilor.ui.editor.diagram.part;

import java.util.Collection;
import java.util.List;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.command.MoveRoleCommand;
import org.valrilor.ui.editor.diagram.figure.IAcmeElementFigure;
import org.valrilor.ui.editor.diagram.figure.RoleDecoration;
import org.valrilor.ui.editor.diagram.figure.RoleFigure;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.ScalableFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.EditPartViewer.Conditional;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.gef.requests.ReconnectRequest;
import org.eclipse.gef.tools.ConnectionEndpointTracker;
import org.eclipse.swt.graphics.Cursor;

public class RoleEndpointTracker extends ConnectionEndpointTracker
{
	/**
	 * Set when a button press selects or adds the connection; the drag start uses it to deselect
	 * the connection, and button up uses it to select it again.
	 */
	private boolean _selected = false;

	@Override
	protected boolean handleButtonDown(int button)
	{
		// return true to not drop tool
		EditPartViewer viewer = this.getCurrentViewer();
		List selectedObjects = viewer.getSelectedEditParts();
		// Control toggles the connection in the selection, Shift adds it, and a plain press makes
		// it the only selected part.
		if( this.getCurrentInput().isControlKeyDown() )
		{
			if( selectedObjects.contains(this.getConnectionEditPart() ) )
				viewer.deselect(this.getConnectionEditPart());
			else
			{
				viewer.appendSelection(this.getConnectionEditPart() );
				_selected = true;
			}
		}
		else if(this.getCurrentInput().isShiftKeyDown())
		{
			_selected = true;
			viewer.appendSelection(this.getConnectionEditPart() );
		}
		else
		{
			viewer.select( this.getConnectionEditPart() );
			_selected = true;
		}
		return true;
	}

	public RoleEndpointTracker(ConnectionEditPart cep)
	{
		super(cep);
	}

	protected Cursor calculateCursor()
	{
		this.getCurrentCommand();
		Cursor cursor = getDefaultCursor();

		// A "potentialMatch" entry only counts over a component, port or binding-point part; over
		// anything else it is removed, so the default cursor is kept.
		if( !( this.getTargetEditPart() instanceof ComponentEditPart ) && !( this.getTargetEditPart() instanceof PortEditPart )
				&& !( this.getTargetEditPart() instanceof BindingPointEditPart ) )
			this.getTargetRequest().getExtendedData().remove("potentialMatch");

		if( this.getTargetRequest().getExtendedData().get("potentialMatch") != null )
			cursor = SharedCursors.CURSOR_PLUG;
		return cursor;
	}

	@Override
	protected boolean handleDragStarted()
	{
		// Only a press that selected the connection takes it out of the selection for the drag.
		if( _selected )
		{
			EditPartViewer viewer = this.getCurrentViewer();
			viewer.deselect( this.getConnectionEditPart() );
		}
		// The end keeps the distance from where the role was grabbed.
		RoleEditPart roleEditPart = (RoleEditPart)this.getConnectionEditPart();
		// Example: grabbing the handle 6 pixels from the end at zoom 1 stores 6, so the end then
		// stays 6 pixels beyond the pointer on the line from the last bendpoint.
		roleEditPart.getFigure().setSelectionDistance( getDistance( roleEditPart, getStartLocation() ) );
		return super.handleDragStarted();
	}

	/**
	 * The role's end follows the pointer before the target under the end is looked for.
	 */
	@Override
	protected void updateTargetRequest()
	{
		super.updateTargetRequest();
		// moveRole is given null for the system, so it resolves the system from the role's model
		// itself.
		moveRole( (RoleEditPart)this.getConnectionEditPart(), (LocationRequest)this.getTargetRequest(), null );
	}

	/**
	 * The end is drawn where it is stored again once the drag ends.
	 */
	@Override
	protected void eraseSourceFeedback()
	{
		super.eraseSourceFeedback();
		RoleEditPart roleEditPart = (RoleEditPart)this.getConnectionEditPart();
		// Clearing _isMoving makes the next moveRole record _endBeforeMoving again, and -1 marks
		// the selection distance as unset so it is recomputed next time.
		roleEditPart.getFigure()._isMoving = false;
		roleEditPart.getFigure().setSelectionDistance( -1 );
		roleEditPart.refreshVisuals();
	}

	@Override
	protected boolean handleButtonUp(int button)
	{
		if( _selected )
		{
			EditPartViewer viewer = this.getCurrentViewer();
			viewer.select( this.getConnectionEditPart() );
		}
		return super.handleButtonUp(button);
	}

	protected boolean updateTargetUnderMouse()
	{
		// Only reconnect requests use the end-based hit test; any other request falls back to the
		// superclass test at the pointer.
		if( this.getTargetRequest() instanceof ReconnectRequest )
		{
			ReconnectRequest request = (ReconnectRequest)this.getTargetRequest();
			boolean changed = false;
			// While the target is locked, it is kept and changed stays false, but "over" below is
			// still refreshed.
			if( !isTargetLocked() )
			{
				Collection exclude = this.getExclusionSet();
				// The hit point is the role figure's end, translated to absolute coordinates
				// through the parent's figure, so the target is whatever lies under the dragged
				// end.
				Point end = ( (RoleEditPart)request.getConnectionEditPart() ).getFigure().getEnd();
				( (GraphicalEditPart)request.getConnectionEditPart().getParent() ).getFigure().translateToAbsolute(end);

				// findObjectAtExcluding needs a viewer, so the connection's viewer is used when
				// the tracker has none yet.
				if( getCurrentViewer() == null )
					setViewer( this.getConnectionEditPart().getViewer() );

				EditPart editPart = getCurrentViewer().findObjectAtExcluding(end,exclude,getTargetingConditional());
				if( editPart != null )
					editPart = editPart.getTargetEditPart(this.getTargetRequest());
				// changed is true only when the new target is a different edit part object,
				// including a change to or from null.
				changed = getTargetEditPart() != editPart;
				setTargetEditPart(editPart);
			}
			// getMoveRoleCommand reads "over" to decide whether the end is over a port.
			this.getTargetRequest().getExtendedData().put("over",this.getTargetEditPart());
			return changed;
		}
		else
			return super.updateTargetUnderMouse();
	}

	private ReconnectRequest createReconnectRequest()
	{
		RoleEditPart roleEditPart = (RoleEditPart)this.getConnectionEditPart();
		RoleFigure roleView = roleEditPart.getFigure();
		ChangeBoundsRequest targetRequest = (ChangeBoundsRequest)(Object)this.getTargetRequest();
		Point location = targetRequest.getLocation();

		// Before the role has started moving, the request is accepted only if the pointer lies
		// within the selection threshold of the end; otherwise no request is made and getCommand
		// returns null.
		if( !roleView._isMoving )
			if( getDistance(roleEditPart,location) > getSelectionThreshold(roleView))
				return null;

		ReconnectRequest request = new ReconnectRequest();
		request.setLocation( location );
		request.setConnectionEditPart( roleEditPart );
		// The type string is the same command name that RoleMidHandle gives this tracker.
		request.setType( "Reconnection target" );

		return request;
	}

	@Override
	protected Command getCommand()
	{
		// The superclass command wins whenever it gives one; the role move is only a fallback.
		Command result = super.getCommand();
		if (result != null)
			return result;

		ReconnectRequest request = null;
		// A ChangeBoundsRequest goes through createReconnectRequest, which may refuse it by
		// distance, while a ReconnectRequest is used as it is.
		if ((Object)getTargetRequest() instanceof ChangeBoundsRequest)
			request = createReconnectRequest();
		else if (getTargetRequest() instanceof ReconnectRequest)
			request = (ReconnectRequest)getTargetRequest();

		if (request == null)
			return null;

		RoleEditPart roleEditPart = (RoleEditPart)this.getConnectionEditPart();
		IAcmeRole role = (IAcmeRole)roleEditPart.getModel();
		IAcmeSystem acmeSystem = ModelHelper.getAcmeSystem((IAcmeElementInstance)role);

		return getMoveRoleCommand( roleEditPart, request, acmeSystem );
	}

	/**
	 * Returns the point selectionDistance beyond selection+offset, on the ray from start through
	 * that point. Example: start (0,0), selection (3,4), offset (0,0), distance 5 gives alpha =
	 * atan(4/3), deltas (3,4) and result (6,8).
	 */
	public static Point calculateRoleEndPointFromSelection(Point start, Point end, Point selection, double selectionDistance, Point offset)
	{
		double startX = start.x;
		double startY = start.y;
		double offsetX = offset.x;
		double offsetY = offset.y;

		double selX = selection.x+offsetX;
		double selY = selection.y+offsetY;

		double deltaX1 = selX-startX;
		double deltaY1 = selY-startY;
		double distance = selectionDistance;
		// atan only covers -π/2 to π/2, so π is added for a negative deltaX1; e.g. deltaX1 -3,
		// deltaY1 4 gives atan(-4/3)+π, cos -0.6, sin 0.8, pointing left and down the y axis.
		double alpha = Math.atan(deltaY1/deltaX1);
		if( deltaX1 < 0 )
			alpha = Math.PI + Math.atan(deltaY1/deltaX1);
		double deltaX = distance*Math.cos(alpha);
		double deltaY = distance*Math.sin(alpha);

		// Casting truncates toward zero rather than rounding.
		int x = (int)(selX + deltaX);
		int y = (int)(selY + deltaY);

		return new Point(x,y);
	}

	/**
	 * A positive old distance is returned as it is, which keeps the distance fixed for the whole
	 * drag. Zero or -1 leads to a new value: the distance from end to selection+offset, divided by
	 * scale. Example: end (10,10), selection (7,6), offset (0,0), scale 2 gives sqrt(9+16) = 5,
	 * returned as 2.5.
	 */
	public static double calculateSelectionDistance(Point start, Point end, Point selection, double oldSelectionDistance, Point offset, double scale)
	{
		if( oldSelectionDistance > 0 )
			return oldSelectionDistance;
		double selectionDistance = oldSelectionDistance;


		double offsetX = offset.x;
		double offsetY = offset.y;

		double endX = end.x;
		double endY = end.y;

		double selX = selection.x+offsetX;
		double selY = selection.y+offsetY;

		double deltaX2 = endX - selX;
		double deltaY2 = endY - selY;
		selectionDistance = Math.sqrt(deltaX2*deltaX2+deltaY2*deltaY2);
		return selectionDistance/scale;
	}

	public static Command getMoveRoleCommand(RoleEditPart roleEditPart, ReconnectRequest request, IAcmeSystem acmeSystem)
	{
		RoleFigure roleView = roleEditPart.getFigure();
		// A null system is resolved from the role's model; if there is still none, no command is
		// made.
		if( acmeSystem == null )
		{
			IAcmeRole role = (IAcmeRole)roleEditPart.getModel();
			acmeSystem = ModelHelper.getAcmeSystem((IAcmeElementInstance)role);
		}
		if( acmeSystem == null )
			return null;
		RootEditPart root = roleEditPart.getRoot();
		boolean isInPort = false;
		boolean isInAvailablePort = false;
		org.eclipse.draw2d.geometry.Point zoomedOffset = roleView.getOffset();
		org.eclipse.draw2d.geometry.Point start = roleView.getLastBendpoint();
		org.eclipse.draw2d.geometry.Point end = roleView.getEnd();

		org.eclipse.draw2d.geometry.Point offset = zoomedOffset.getCopy();
		org.eclipse.draw2d.geometry.Point zoomedStart = start.getCopy();
		org.eclipse.draw2d.geometry.Point zoomedEnd = end.getCopy();

		org.eclipse.draw2d.geometry.Point zoomedLocation = request.getLocation();
		org.eclipse.draw2d.geometry.Point location = zoomedLocation.getCopy();

		double scale = 1.0;

		if( root instanceof ScalableFreeformRootEditPart )
		{
			ScalableFreeformRootEditPart scalableRoot = (ScalableFreeformRootEditPart) root;
			ZoomManager zm = scalableRoot.getZoomManager();
			ScalableFigure scalablePane = zm.getScalableFigure();

			// scale is assigned the zoom here. At zoom 1 nothing is translated; otherwise the
			// start and end copies are mapped to the parent's coordinates, and the offset and
			// location copies are mapped from it.
			if((scale = zm.getZoom()) != 1.00)
			{
				scalablePane.translateToParent(zoomedStart);
				scalablePane.translateToParent(zoomedEnd);
				scalablePane.translateFromParent(offset);
				scalablePane.translateFromParent(location);
			}
		}

		// Only an unset (-1) distance is computed. The computation uses the translated start and
		// end copies with the request's own location and the figure's untranslated offset.
		if( roleView.getSelectionDistance() == -1 )
		{
			double distance = calculateSelectionDistance(zoomedStart, zoomedEnd, zoomedLocation, roleView.getSelectionDistance(), zoomedOffset, scale);
			roleView.setSelectionDistance(distance);
		}

		// The new end uses the figure's untranslated last bendpoint and end, together with the
		// translated location and offset.
		location = RoleEndpointTracker.calculateRoleEndPointFromSelection(start, end, location, roleView.getSelectionDistance(), offset);

		PortEditPart portEditPart = null;

		// A port under the end becomes the target; the role is attached to it only if it is
		// available. Otherwise the command targets the role's system's edit part from the registry.
		Object ep = request.getExtendedData().get("over");
		if( ep instanceof PortEditPart )
		{
			portEditPart = (PortEditPart)ep;
			isInPort = true;
			isInAvailablePort = ModelHelper.isAvailablePort((IAcmePort)portEditPart.getModel());
		}

		// The system's edit part is looked up by its model object in the viewer's registry; it is
		// replaced by the port's part when the end is over a port.
		EditPart editPart = (EditPart)root.getViewer().getEditPartRegistry().get(acmeSystem);
		if (isInPort)
			editPart = portEditPart;

		MoveRoleCommand cmd = new MoveRoleCommand(editPart,isInPort,isInAvailablePort);
		cmd.setLocation(location);
		cmd.setRoleEditPart(roleEditPart);
		return cmd;
	}

	public static int getDistance(RoleEditPart roleEditPart, org.eclipse.draw2d.geometry.Point zoomedLocation)
	{
		RootEditPart root = roleEditPart.getRoot();
		RoleFigure roleView = roleEditPart.getFigure();
		EditPartViewer viewer = root.getViewer();
		if (viewer != null)
		{
			FigureCanvas figureCanvas = (FigureCanvas)viewer.getControl();
			roleView.setFigureCanvas(figureCanvas);
		}
		org.eclipse.draw2d.geometry.Point zoomedOffset = roleView.getOffset();
		org.eclipse.draw2d.geometry.Point end = roleView.getEnd();
		org.eclipse.draw2d.geometry.Point zoomedEnd = end.getCopy();
		double zoom = 1.0;
		if (root instanceof ScalableFreeformRootEditPart)
		{
			ScalableFreeformRootEditPart scalableRoot = (ScalableFreeformRootEditPart)root;
			ScalableFigure scalablePane = null;
			ZoomManager zm = scalableRoot.getZoomManager();
			if (zm != null && (zoom = zm.getZoom()) != 1.00)
			{
				scalablePane = zm.getScalableFigure();
				scalablePane.translateToParent(zoomedEnd);
			}
		}
		org.eclipse.draw2d.geometry.Dimension diff = new org.eclipse.draw2d.geometry.Dimension();
		diff.height = zoomedOffset.y;
		diff.width = zoomedOffset.x;
		// The pointer is shifted by the figure's offset, then its distance to the end (mapped to
		// parent coordinates when zoomed) is divided by the zoom and truncated; e.g. end (10,10),
		// location (4,2), offset (0,0), zoom 1 gives 10.
		org.eclipse.draw2d.geometry.Point location = zoomedLocation.getCopy();
		location.translate(diff);

		/* calc distance from end to where the mouse is pointing */
		return (int)(zoomedEnd.getDistance(location) / zoom);
	}

	/**
	 * Half the length of the last segment, capped first at 15 times a third of the larger side of
	 * the visual size, then at twice that side. Example: size 12x9 and a segment of 200 give
	 * radius 4, threshold 100, then 60, then 24.
	 */
	public static int getSelectionThreshold(RoleFigure roleView)
	{
		ElementVisualization visStyle = roleView.getVisualization();
		org.eclipse.draw2d.geometry.Point start = roleView.getLastBendpoint();
		org.eclipse.draw2d.geometry.Point end = roleView.getEnd();
		org.eclipse.draw2d.geometry.Dimension size = visStyle.getSize();
		int radius = (size.width > size.height) ? size.width : size.height;
		radius /= 3;
		int threshold = (int)start.getDistance(end) / 2;
		threshold = (threshold > 15 * radius) ? 15 * radius : threshold;
		int maxSize = (size.width > size.height) ? size.width : size.height;
		if (threshold > maxSize * 2)
			threshold = maxSize * 2;
		return threshold;
	}

	public static void moveRole(final RoleEditPart roleEditPart, LocationRequest request, IAcmeSystem acmeSystem)
	{
		RoleFigure roleFigure = roleEditPart.getFigure();
		// Only the first call of a drag saves the end as it was before moving; the flag stays set
		// until eraseSourceFeedback clears it.
		if( !roleFigure._isMoving )
		{
			roleFigure._isMoving = true;
			roleFigure._endBeforeMoving = roleFigure.getEnd();
		}

		RootEditPart root = roleEditPart.getRoot();
		EditPartViewer viewer = root.getViewer();
		if (viewer != null)
		{
			FigureCanvas figureCanvas = (FigureCanvas)viewer.getControl();
			roleFigure.setFigureCanvas(figureCanvas);
		}

		org.eclipse.draw2d.geometry.Point zoomedOffset = roleFigure.getOffset();
		org.eclipse.draw2d.geometry.Point lastBendpoint = roleFigure.getLastBendpoint();
		org.eclipse.draw2d.geometry.Point end = roleFigure.getEnd();

		org.eclipse.draw2d.geometry.Point offset = zoomedOffset.getCopy();
		org.eclipse.draw2d.geometry.Point zoomedLastBendpoint = lastBendpoint.getCopy();
		org.eclipse.draw2d.geometry.Point zoomedEnd = end.getCopy();

		org.eclipse.draw2d.geometry.Point zoomedLocation = request.getLocation();
		org.eclipse.draw2d.geometry.Point location = zoomedLocation.getCopy();

		double scale = 1.0;

		if (root instanceof ScalableFreeformRootEditPart)
		{
			ScalableFreeformRootEditPart scalableRoot = (ScalableFreeformRootEditPart)root;
			ScalableFigure scalablePane = null;
			ZoomManager zm = scalableRoot.getZoomManager();
			if (zm != null && (scale = zm.getZoom()) != 1.00)
			{
				scalablePane = zm.getScalableFigure();
				scalablePane.translateToParent(zoomedLastBendpoint);
				scalablePane.translateToParent(zoomedEnd);
				scalablePane.translateFromParent(offset);
				scalablePane.translateFromParent(location);
			}
		}

		// Computed on every call but stored only while unset, and a positive stored value comes
		// back unchanged anyway.
		double distance = RoleEndpointTracker.calculateSelectionDistance(zoomedLastBendpoint, zoomedEnd, zoomedLocation,
				roleFigure.getSelectionDistance(), zoomedOffset, scale);

		if (roleFigure.getSelectionDistance() == -1)
			roleFigure.setSelectionDistance(distance);

		org.eclipse.draw2d.geometry.Point endPoint = RoleEndpointTracker.calculateRoleEndPointFromSelection(lastBendpoint, end, location, roleFigure
				.getSelectionDistance(), offset);

		// Only the figure moves here; the model change comes from the command that getCommand
		// builds.
		roleFigure.setEnd(endPoint);

		if (acmeSystem == null)
		{
			IAcmeRole role = (IAcmeRole)roleEditPart.getModel();
			acmeSystem = ModelHelper.getAcmeSystem((IAcmeElementInstance)role);
		}

		// The system's part must be a SystemEditPart; its figure is repainted so the moved end is
		// redrawn inside it.
		SystemEditPart systemEditPart = (SystemEditPart)viewer.getEditPartRegistry().get(acmeSystem);

		roleEditPart.refreshVisuals();
		systemEditPart.getFigure().repaint();
	}

	/**
	 * Returns a copy of the end, mapped to parent coordinates when the zoom is not 1; the figure's
	 * own point is not altered.
	 */
	public static Point getRoleEnd(RoleEditPart roleEditPart)
	{
		RootEditPart root = roleEditPart.getRoot();
		RoleFigure roleView = roleEditPart.getFigure();
		org.eclipse.draw2d.geometry.Point end = roleView.getEnd();
		org.eclipse.draw2d.geometry.Point zoomedEnd = end.getCopy();
		if (root instanceof ScalableFreeformRootEditPart)
		{
			ScalableFreeformRootEditPart scalableRoot = (ScalableFreeformRootEditPart)root;
			ScalableFigure scalablePane = null;
			ZoomManager zm = scalableRoot.getZoomManager();
			if (zm != null && zm.getZoom() != 1.00)
			{
				scalablePane = zm.getScalableFigure();
				scalablePane.translateToParent(zoomedEnd);
			}
		}
		return zoomedEnd;
	}

	protected Conditional getTargetingConditional()
	{
		return new Conditional()
		{
			public boolean evaluate(EditPart editpart)
			{
				// System parts skip the shape test, so they pass only through the
				// getTargetEditPart check below.
				if( editpart instanceof GraphicalEditPart && !( editpart instanceof SystemEditPart ) )
				{
					GraphicalEditPart gep = (GraphicalEditPart)editpart;
					if( gep.getFigure() instanceof IAcmeElementFigure )
					{
						if( RoleEndpointTracker.this.getTargetRequest() instanceof ReconnectRequest )
						{
							ReconnectRequest cr = (ReconnectRequest)RoleEndpointTracker.this.getTargetRequest();
							IAcmeElementFigure fig = (IAcmeElementFigure)gep.getFigure();
							Rectangle r = fig.getShapeBounds();
							RoleFigure rv = (RoleFigure)cr.getConnectionEditPart().getFigure();

							RoleDecoration rd = rv.getDecoration();
							// An element figure is accepted only when its shape bounds contain the
							// center of the role decoration's shape bounds.
							return r.contains(rd.getShapeBounds().getCenter());
						}
					}
				}
				// Any part not decided above passes when it gives a target edit part for the
				// current request.
				if( editpart.getTargetEditPart(RoleEndpointTracker.this.getTargetRequest()) != null )
					return true;
				else
					return false;
			}
		};
	}
}
