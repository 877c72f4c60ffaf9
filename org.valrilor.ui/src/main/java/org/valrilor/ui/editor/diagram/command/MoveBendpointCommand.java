/*
 * Moves one bendpoint of a role's connection and restores the previous bendpoints on undo. execute
 * saves the current bendpoints and lays out the bendpoints between the figure's start and end. It
 * then writes the moved point at getIndex, lays out and cleans the list again, stores it, and
 * refreshes the edit part. setEditPart must be called first, because execute and undo both read
 * the figure from it.
 */
package org.valrilor.ui.editor.diagram.command;

import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.ui.editor.diagram.figure.FigureHelper;
import org.valrilor.ui.editor.diagram.figure.RoleFigure;
import org.valrilor.ui.editor.diagram.part.RoleEditPart;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

public class MoveBendpointCommand extends BendpointCommand {

	private PointList _oldBendpoints;
	private RoleEditPart _editPart = null;


	public void setEditPart(RoleEditPart editPart) {
		_editPart = editPart;
		setLabel("Move Bendpoint");
	}

	@Override
	public void execute() {

		IAcmeRole role = getRole(); // Saving the previous bendpoints

		_oldBendpoints = FigureHelper.getBendpoints(role);

		// Setting the UI
		RoleFigure rv = _editPart.getFigure();
		rv._isBendpointMoving = false;

		Point roleStart = rv.getStart();
		Point roleEnd = rv.getEnd();

		PointList bendpoints = FigureHelper.getBendpoints(role, roleStart,
				roleEnd, null);

		bendpoints = FigureHelper.layoutBendpoints(role, bendpoints, roleStart,
				roleEnd);

		// set the changed bendpoint, don't clean up the uneeded points
		FigureHelper.setBendpoint(role, getIndex(), getLocation(), bendpoints);

		// The bendpoints are read again so that layout and cleaning see the moved point.
		bendpoints = FigureHelper.getBendpoints(role, roleStart, roleEnd, null);

		bendpoints = FigureHelper.layoutBendpoints(role, bendpoints, roleStart,
				roleEnd);

		FigureHelper.cleanBendpoints(bendpoints, roleStart, roleEnd);

		FigureHelper.setBendpoints(role, bendpoints);

		super.execute();

		_editPart.refresh();
	}

	@Override
	public void undo() {
		super.undo();
		// restoring the visual parts
		if (_oldBendpoints != null){
			IAcmeRole role = getRole();
			FigureHelper.setBendpoints(role, _oldBendpoints);
			RoleFigure rv = _editPart.getFigure();
			Point roleStart = rv.getStart();
			Point roleEnd = rv.getEnd();
			PointList bendpoints = FigureHelper.getBendpoints(role, roleStart,
					roleEnd, null);

			bendpoints = FigureHelper.layoutBendpoints(getRole(), bendpoints,
					roleStart, roleEnd);
			FigureHelper.cleanBendpoints(bendpoints, roleStart, roleEnd);
			FigureHelper.setBendpoints(role, bendpoints);

			super.execute();
			_editPart.refresh();
		}
	
	}

}
