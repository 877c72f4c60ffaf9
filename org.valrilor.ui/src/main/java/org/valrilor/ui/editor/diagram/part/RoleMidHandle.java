/*
 * A handle on a role connection that starts a RoleEndpointTracker drag and paints itself as a
 * block of the role fill colour. A RoleLocator places it at the given distance back from the
 * connection's end.
 */
package org.valrilor.ui.editor.diagram.part;

import org.valrilor.ui.editor.diagram.figure.ElementColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.SharedCursors;
import org.eclipse.gef.handles.ConnectionHandle;
import org.eclipse.gef.tools.ConnectionEndpointTracker;

public final class RoleMidHandle extends ConnectionHandle
{

	/**
	 * False only stops the painting; the handle can still be dragged unless it is fixed.
	 */
	private boolean visible = true;
	/**
	 * Constructor
	 * @param owner The connection edit part.
	 */
	public RoleMidHandle(ConnectionEditPart owner, boolean isMovable, int distance)
	{
		setCursor(SharedCursors.HAND);
		setOwner(owner);
		setLocator(new RoleLocator(getConnection(), distance));
		visible = isMovable;
	}
	/**
	 * Constructor
	 */
	public RoleMidHandle()
	{
		setCursor(SharedCursors.HAND);
	}
	/**
	 * 
	 * @see org.eclipse.gef.handles.ConnectionHandle#createDragTracker()
	 */
	protected DragTracker createDragTracker() 
	{
		// A fixed handle gives no tracker, so it cannot be dragged.
		if( isFixed() )
			return null;
		ConnectionEndpointTracker tracker = new RoleEndpointTracker((ConnectionEditPart)getOwner());
		tracker.setCommandName("Reconnection target");
		tracker.setDefaultCursor(getCursor());
		return tracker;
	}
	
	public void paintFigure(Graphics g)
	{
		// A hidden handle paints nothing at all.
		if( visible )
		{
			// The whole handle area is filled.
			Rectangle r = getBounds().getCopy();
			g.setBackgroundColor(ElementColorConstants.roleFillColor);
			g.fillRectangle(r);
		}
	}
}
