package org.valrilor.ui.editor.diagram.annotation.policy;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.valrilor.ui.editor.diagram.annotation.figure.LineFigure;
import org.valrilor.ui.editor.diagram.annotation.line.LineBendpointCreationHandle;
import org.valrilor.ui.editor.diagram.annotation.line.LineBendpointHandle;
import org.valrilor.ui.editor.diagram.annotation.line.LineBendpointMoveHandle;
import org.valrilor.ui.editor.diagram.annotation.line.LineBendpointRequest;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.command.CreateLineBendpointCommand;
import org.valrilor.ui.editor.diagram.annotation.model.command.DeleteLineBendpointCommand;
import org.valrilor.ui.editor.diagram.annotation.model.command.MoveLineBendpointCommand;
import org.valrilor.ui.editor.diagram.annotation.part.LineEditPart;
import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy;

/**
 * EditPolicy that provides the GEF feedback for moving, creating and deleting bendpoints.
 */
public class LineBendpointEditPolicy extends SelectionHandlesEditPolicy implements PropertyChangeListener
{
	/**
	 * Shared empty sentinel meaning "the line had no user bendpoints". restoreOriginalBendpoints
	 * tests for it by identity, so it must never be filled.
	 */
	private static final List NULL_CONSTRAINT = new ArrayList();

	/**
	 * True while a move drag sits on the straight segment between the bendpoint's neighbours.
	 * getCommand then turns the move into a delete.
	 */
	private boolean isDeleting = false;

	/**
	 * Bendpoint locations saved at the start of a drag so the figure can be restored when feedback
	 * is erased. It is null when no drag is in progress.
	 */
	private List< Point > originalConstraint = null;

	/**
	 * Working bendpoint list for create feedback: the existing bendpoints with the new one
	 * inserted at the request index.
	 */
	private List< Point > constraint;

	/**
	 * Absolute neighbours of the bendpoint being moved, set by setReferencePoints and tested in
	 * lineContainsPoint. The locals of the same name in the command getters are separate
	 * variables.
	 */
	private static final Point ref1 = new Point();

	private static final Point ref2 = new Point();

	/**
	 * Returns a List of {@link LineBendpointHandle LineBendpointHandles} which allows a user to create new
	 * bendpoints.
	 * @return a List of LineBendpointHandles
	 */
	@SuppressWarnings("unchecked")
    private java.util.List< LineBendpointHandle > createHandlesForAutomaticBendpoints()
	{
		List< LineBendpointHandle > list = new ArrayList< LineBendpointHandle >();
		LineEditPart lineEP = (LineEditPart) getHost();
		PointList points = getLine().getPoints();
		for (int i = 0; i < points.size() - 1; i++)
		{
			list.add(new LineBendpointCreationHandle(lineEP, 0, i));
		}
		return list;
	}

	/**
	 * Returns a List of {@link LineBendpointHandle LineBendpointHandles} for the line: one handle per segment
	 * for creating a bendpoint, and one handle per user-specified bendpoint for relocating it.
	 * @return a List of LineBendpointHandles for creating and moving user-specified bendpoints in the line
	 */
	@SuppressWarnings("unchecked")
    private List< LineBendpointHandle > createHandlesForUserBendpoints()
	{
		List< LineBendpointHandle > list = new ArrayList< LineBendpointHandle >();
		LineEditPart lineEp = (LineEditPart) getHost();
		PointList points = getLine().getPoints();
		List< Bendpoint > bendPoints = ((LineAnnotation) lineEp.getModel()).getBendpoints();
		int bendPointIndex = 0;
		Point currBendpoint = null;
		// A null bendpoint list is treated as empty, so the loop below needs no null checks.
		if (bendPoints == null)
		{
			bendPoints = NULL_CONSTRAINT;
		}
		else if (!bendPoints.isEmpty())
		{
			currBendpoint = bendPoints.get(0).getLocation();
		}

		// The n figure points form n-1 segments. Each segment gets a creation handle carrying the
		// index of the next user bendpoint. For start, B0, end this gives creation(0,0),
		// move(0,1), creation(1,1).
		for (int i = 0; i < points.size() - 1; i++)
		{
			list.add(new LineBendpointCreationHandle(lineEp, bendPointIndex, i));
			if (i < points.size() - 1 && bendPointIndex < bendPoints.size())
			{
				// A move handle is added only where the figure point after the segment equals the
				// next model bendpoint. currBendpoint is set whenever bendPointIndex is in range.
				if (currBendpoint.equals(points.getPoint(i + 1)))
				{
					list.add(new LineBendpointMoveHandle(lineEp, bendPointIndex, i + 1));
					bendPointIndex++;
					if (bendPointIndex < bendPoints.size())
					{
						currBendpoint = bendPoints.get(bendPointIndex).getLocation();
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns a command that creates a bendpoint at the request's location and index.
	 * @param request the Create Bendpoint Request
	 * @return The command contribution for the <b>CreateBendpoint</b> Request.
	 */
	protected Command getCreateBendpointCommand(LineBendpointRequest request)
	{
		CreateLineBendpointCommand comm = new CreateLineBendpointCommand();
		Point p = request.getLocation();
		LineFigure conn = getLine();
		// The request location is absolute and is converted in place to the parent's coordinates.
		conn.getParent().translateToRelative(p);
		comm.setLocation(p);
		LineAnnotation lineAnnotation = (LineAnnotation) request.getSource().getModel();
		Point ref1 = lineAnnotation.getStart().getCopy();
		Point ref2 = lineAnnotation.getEnd().getCopy();
		conn.getParent().translateToAbsolute(ref1);
		conn.getParent().translateToAbsolute(ref2);
		conn.getParent().translateToRelative(ref1);
		conn.getParent().translateToRelative(ref2);
		comm.setLine(lineAnnotation);
		// The index is the position in the bendpoint list where the new bendpoint is inserted.
		comm.setIndex(request.getIndex());
		return comm;
	}

	/**
	 * Returns a command that deletes the bendpoint at the request's index.
	 * @param request the Delete Bendpoint Request
	 * @return The command contribution for the <b>DeleteBendpoint</b> Request.
	 */
	protected Command getDeleteBendpointCommand(LineBendpointRequest request)
	{
		DeleteLineBendpointCommand comm = new DeleteLineBendpointCommand();
		Point p = request.getLocation();
		comm.setLocation(p);
		comm.setLine((LineAnnotation) request.getSource().getModel());
		comm.setIndex(request.getIndex());
		return comm;
	}

	/**
	 * Returns a command that moves the bendpoint at the request's index to the request's location.
	 * @param request the Move Bendpoint Request
	 * @return The command contribution for the <b>MoveBendpoint</b> request.
	 */
	protected Command getMoveBendpointCommand(LineBendpointRequest request)
	{
		MoveLineBendpointCommand comm = new MoveLineBendpointCommand();
		Point p = request.getLocation();
		LineFigure conn = getLine();
		// Converted in place into the line figure's coordinates.
		conn.translateToRelative(p);
		comm.setLocation(p);
		LineAnnotation lineAnnotation = (LineAnnotation) request.getSource().getModel();
		Point ref1 = lineAnnotation.getStart().getCopy();
		Point ref2 = lineAnnotation.getEnd().getCopy();
		conn.getParent().translateToAbsolute(ref1);
		conn.getParent().translateToAbsolute(ref2);
		conn.getParent().translateToRelative(ref1);
		conn.getParent().translateToRelative(ref2);
		comm.setLine(lineAnnotation);
		comm.setIndex(request.getIndex());
		return comm;
	}

	/**
	 * Creates the selection handles for creating and moving the line's user bendpoints.
	 * @return the list of handles
	 */
	@Override
    @SuppressWarnings("unchecked")
    protected List createSelectionHandles()
	{
		List list = new ArrayList();
		list = createHandlesForUserBendpoints();
		return list;
	}

	@Override
    public void activate()
	{
		super.activate();
		// Handles follow the figure's "points" property, so they are rebuilt whenever feedback or
		// the model reshapes the line.
		getLine().addPropertyChangeListener("points", this);
	}

	@Override
    public void deactivate()
	{
		// Removed before super.deactivate, the reverse of the order in activate.
		getLine().removePropertyChangeListener("points", this);
		super.deactivate();
	}

	/**
	 * Returns the line figure of the host.
	 * @return the line figure
	 */
	private LineFigure getLine()
	{
		return (LineFigure) ((LineEditPart) getHost()).getFigure();
	}

	/**
	 * Remove all feedback specific to bendpoints.
	 * <P>
	 * @param request The GEF Request associated with a transaction (create/move)
	 */
	protected void eraseConnectionFeedback(LineBendpointRequest request)
	{
		// Restores first, because the restore reads originalConstraint; clearing it afterwards
		// makes the next drag take a fresh snapshot.
		restoreOriginalBendpoints();
		originalConstraint = null;
		constraint = null;
	}

	/**
	 * Restores all the original bendpoints.
	 */
	@SuppressWarnings("unchecked")
    private void restoreOriginalBendpoints()
	{
		if (originalConstraint != null)
		{
			// Start and end are read before removeAllPoints discards them.
			Point start = getLine().getStart();
			Point end = getLine().getEnd();
			if ((originalConstraint != NULL_CONSTRAINT))
			{
				getLine().removeAllPoints();
				getLine().setStart(start);
				Iterator< Point > iter = originalConstraint.iterator();
				while (iter.hasNext())
				{
					getLine().addPoint(iter.next());
				}
				getLine().setEnd(end);
			}
			else
			{
				getLine().removeAllPoints();
				getLine().setStart(start);
				getLine().setEnd(end);
			}
		}
	}

	/**
	 * Save a copy of the original bendpoints in case the operation is canceled.
	 */
	protected void saveOriginalConstraint()
	{
		List< Bendpoint > points = getBendpoints();
		// With no bendpoints the sentinel is stored, so the restore rebuilds a straight
		// start-to-end line.
		if (points.size() > 0)
		{
			originalConstraint = new ArrayList< Point >();
			Iterator< Bendpoint > iter = points.iterator();
			while (iter.hasNext())
				originalConstraint.add(iter.next().getLocation());
		}
		else
		{
			originalConstraint = (List< Point >) NULL_CONSTRAINT;
		}
	}

	/**
	 * Returns a copy of the line's bendpoints
	 */
	@SuppressWarnings("unchecked")
    private List< Bendpoint > getBendpoints()
	{
		// Returns a copy, so callers such as showDeleteBendpointFeedback can remove entries
		// without touching the model's list.
		return new ArrayList< Bendpoint >(((LineAnnotation) ((LineEditPart) getHost()).getModel())
				.getBendpoints());
	}

	/**
	 * Erases feedback associated with a transaction (Move/Create Bendpoint).
	 * @param request GEF Request
	 */
	@Override
    public void eraseSourceFeedback(Request request)
	{
		// Only bendpoint requests touch the figure; every other request type leaves it as it is.
		if ("move bendpoint".equals(request.getType()) || "create bendpoint".equals(request.getType()))
		{
			eraseConnectionFeedback((LineBendpointRequest) request);
		}
	}

	/**
	 * @return the GEF Command
	 * @param request The GEF Request associated with a transaction (Move/Create/Delete)
	 */
	@Override
    public Command getCommand(Request request)
	{
		if ("move bendpoint".equals(request.getType()))
		{
			// isDeleting was set during feedback when the drag reached the straight line between
			// the neighbours.
			if (isDeleting)
			{
				return getDeleteBendpointCommand((LineBendpointRequest) request);
			}
			else
			{
				return getMoveBendpointCommand((LineBendpointRequest) request);
			}
		}
		else if ("create bendpoint".equals(request.getType()))
		{
			return getCreateBendpointCommand((LineBendpointRequest) request);
		}
		// For any other request type this policy contributes no command.
		return null;
	}

	@Override
    public void showSourceFeedback(Request request)
	{
		if ("move bendpoint".equals(request.getType()))
		{
			showMoveBendpointFeedback((LineBendpointRequest) request);
		}
		else if ("create bendpoint".equals(request.getType()))
		{
			showCreateBendpointFeedback((LineBendpointRequest) request);
		}
	}

	/**
	 * Shows the feedback for a bendpoint being created at the request's location.
	 * @param request GEF Request
	 */
	@SuppressWarnings("unchecked")
    protected void showCreateBendpointFeedback(LineBendpointRequest request)
	{
		Point p = new Point(request.getLocation());

		if (constraint == null)
		{
			constraint = new ArrayList();
		}

		getLine().translateToRelative(p);
		AbsoluteBendpoint bendpoint = new AbsoluteBendpoint(p);

		// The first feedback call of a creation drag snapshots the originals and builds the
		// working list. Later calls only replace the inserted slot, so for bendpoints [A,B] and
		// index 1 the list stays [A,new,B].
		if (originalConstraint == null || constraint.size() == 0)
		{
			saveOriginalConstraint();
			for (Bendpoint point : getBendpoints())
			{
				constraint.add(point.getLocation());
			}
			constraint.add(request.getIndex(), bendpoint);
		}
		constraint.set(request.getIndex(), bendpoint);

		// Figure points are rebuilt as start, working bendpoints, end.
		PointList listAsPointList = new PointList();
		listAsPointList.addPoint(getLine().getStart());
		listAsPointList.addAll(listAsPointList(constraint));
		listAsPointList.addPoint(getLine().getEnd());

		getLine().setPoints(listAsPointList);
	}

	private PointList listAsPointList(List< Point > constraint)
	{
		PointList pl = new PointList();

		for (Point point : constraint)
		{
			pl.addPoint(point);
		}
		return pl;
	}

	private List< Point > pointListAsList(PointList points)
	{
		List< Point > pl = new ArrayList< Point >(points.size());

		for (int i = 0; i < points.size(); i++)
		{
			pl.add(points.getPoint(i));
		}
		return pl;
	}

	/**
	 * Shows/moves the previous bendpoint feedback to a new location in the line.
	 * @param request GEF Request
	 */
	private void showMoveBendpointFeedback(LineBendpointRequest request)
	{
		Point p = new Point(request.getLocation());

		// Reference points are frozen while deleting, because the delete feedback has removed the
		// bendpoint from the figure and recomputing would pick the wrong neighbours.
		if (!isDeleting)
			setReferencePoints(request);

		// p and the reference points are both absolute.
		if (lineContainsPoint(ref1, ref2, p))
		{
			if (!isDeleting)
			{
				// Entering delete state: erasing restores the original line and clears the
				// snapshot, and the delete feedback then takes a new snapshot.
				isDeleting = true;
				// remove intermediate feedback
				eraseSourceFeedback(request);
				// draw delete feedback
				showDeleteBendpointFeedback(request);
			}
			return;
		}

		// Leaving delete state restores the original line before the move feedback redraws it.
		if (isDeleting)
		{
			isDeleting = false;
			// remove delete feedback
			eraseSourceFeedback(request);
		}

		// The snapshot is taken once per drag.
		if (originalConstraint == null)
		{
			saveOriginalConstraint();
		}
		List< Bendpoint > bendpoints = getBendpoints();

		PointList points = new PointList();
		points.addPoint(getLine().getStart());
		for (int i = 0; i < bendpoints.size(); i++)
		{
			Bendpoint bendpoint = bendpoints.get(i);
			if (i == request.getIndex())
			{
				// Only one index matches, so p is translated once.
				getLine().translateToRelative(p);
				Bendpoint bp = new AbsoluteBendpoint(p);
				points.addPoint(bp.getLocation());
			}
			else
				points.addPoint(bendpoint.getLocation());
		}
		points.addPoint(getLine().getEnd());

		getLine().setPoints(points);
	}

	private void setReferencePoints(LineBendpointRequest request)
	{
		PointList points = getLine().getPoints();
		// The request index counts bendpoints only; +1 skips the start point in the figure's list.
		Point bp = points.getPoint(request.getIndex() + 1);
		int bpIndex = -1;
		int smallestDistance = -1;
		// Finds the interior figure point nearest bp by squared distance and stops at an exact
		// match. Its neighbours become ref1 and ref2, so for [S, B0, E] with index 0 they are S
		// and E.
		for (int i = 1; i < points.size() - 1; ++i)
		{
			if (smallestDistance == -1
					|| points.getPoint(i).getDistance2(bp) < smallestDistance)
			{
				bpIndex = i;
				smallestDistance = points.getPoint(i).getDistance2(bp);
				if (smallestDistance == 0)
					break;
			}
		}
		// Copies into the static points, which are then made absolute.
		points.getPoint(ref1, bpIndex - 1);
		getLine().translateToAbsolute(ref1);
		points.getPoint(ref2, bpIndex + 1);
		getLine().translateToAbsolute(ref2);
	}

	/**
	 * Invoked when the line's points change; refreshes the handles while the host is selected.
	 * @param evt the PropertyChangeEvent
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Handles are recreated for the new geometry only while the host is selected.
		if (getHost().getSelected() != EditPart.SELECTED_NONE)
		{
			addSelectionHandles();
		}
	}

	/**
	 * Tells whether p lies within a small tolerance of the segment from p1 to p2.
	 */
	private boolean lineContainsPoint(Point p1, Point p2, Point p)
	{
		int tolerance = 7;
		// Shared static rectangle, so it is reset before each use.
		Rectangle rect = Rectangle.SINGLETON;
		rect.setSize(0, 0);
		rect.setLocation(p1.x, p1.y);
		rect.union(p2.x, p2.y);
		// The segment's bounding box grown by 7 on every side; points outside it are never on the
		// line.
		rect.expand(tolerance, tolerance);

		if (!rect.contains(p.x, p.y))
			return false;

		// Segments with equal x or equal y skip the distance test, so anywhere inside the grown
		// box counts as on the line.
		double result = 0;
		if (p1.x != p2.x && p1.y != p2.y)
		{
			int v1x = p2.x - p1.x;
			int v1y = p2.y - p1.y;
			int v2x = p.x - p1.x;
			int v2y = p.y - p1.y;

			// unnormalized relative position
			int numerator = v2x * v1y - v1x * v2y;
			int denominator = v1x * v1x + v1y * v1y;
			result = (numerator << 10) / denominator * numerator >> 10;
		}
		if (result <= tolerance * tolerance)
			return true;
		return false;
	}

	/**
	 * Shows/removes the previous bendpoint feedback from the line.
	 * @param request GEF Request
	 */
	protected void showDeleteBendpointFeedback(LineBendpointRequest request)
	{
		// Drawn once per delete phase, since entering that phase clears originalConstraint first.
		if (originalConstraint == null)
		{
			saveOriginalConstraint();
			List< Bendpoint > bendpoints = getBendpoints();
			// Removes the bendpoint from the copy only; the model is unchanged until the command
			// runs.
			bendpoints.remove(request.getIndex());
			PointList points = new PointList();
			points.addPoint(getLine().getStart());
			for (Bendpoint bendpoint : bendpoints)
			{
				points.addPoint(bendpoint.getLocation());
			}
			points.addPoint(getLine().getEnd());
			getLine().setPoints(points);
		}
	}
}
