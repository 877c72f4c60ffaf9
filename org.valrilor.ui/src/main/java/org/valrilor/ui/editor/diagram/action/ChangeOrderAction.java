/*
 * Changes the stacking order of the selected diagram parts. The action is enabled unless the
 * selection is empty or holds only the system part. run asks the root system edit part to move
 * each selected part forward, behind, to the front or to the back, then refreshes it. It then
 * executes a command that records the resulting z-orders, so the change can be undone and redone.
 */
package org.valrilor.ui.editor.diagram.action;

import java.util.Iterator;
import java.util.Map;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.ui.IWorkbenchPart;

public class ChangeOrderAction extends SelectionAction {
	public enum MOVE {
		FORWARD, BEHIND, FRONT, BACK;
	};

	private MOVE m_id;

	public ChangeOrderAction(IWorkbenchPart part, MOVE id) {
		super(part);
		setId(id.toString());
		m_id = id;
		switch (id) {
		case FORWARD:
			setText("Move forward");
			setText("Move forward");
			setToolTipText("Move selected items forward");
			setImageDescriptor(ImageManager.getImageDescriptor("ID_MOVE_FORWARD"));
			break;
		case BEHIND:
			setText("Move behind");
			setToolTipText("Move selected items back");
			setImageDescriptor(ImageManager.getImageDescriptor("ID_MOVE_BACK"));
			break;
		case FRONT:
			setText("Move to front");
			setToolTipText("Move selected items to the front");
			setImageDescriptor(ImageManager.getImageDescriptor("ID_MOVE2FRONT"));
			break;
		case BACK:
			setText("Move to back");
			setToolTipText("Move selected items to the back");
			setImageDescriptor(ImageManager.getImageDescriptor("ID_MOVE2BACK"));
			break;
		}
	}

	protected boolean calculateEnabled() {
		// Two or more selected parts stay enabled even when one of them is the system part; only a
		// lone system part disables the action.
		if (getSelectedObjects().isEmpty() || (getSelectedObjects().size() == 1 && getSelectedObjects().get(0) instanceof SystemEditPart)) {
			return false;
		}
		return true;
	}

	public void run() {
		DiagramEditor editor = (DiagramEditor) getWorkbenchPart();
		final SystemEditPart sEP = editor.getRootSystemEditPart();
		// Parts are moved one at a time, in selection order, so later moves see the order left by
		// earlier ones.
		for (Iterator iterator = getSelectedObjects().iterator(); iterator
				.hasNext();) {
			EditPart part = (EditPart) iterator.next();
			switch (m_id) {
			case FORWARD:
				sEP.moveForward(part);
				break;
			case BEHIND:
				sEP.moveBack(part);
				break;
			case FRONT:
				sEP.moveToFront(part);
				break;
			case BACK:
				sEP.moveToBack(part);
				break;
			}
		}
		sEP.refresh();
		// The new order goes into the layout data by a command, which marks the editor dirty;
		// undo and redo swap the z-orders from before and after.
		execute(new Command(getText()) {
			private Map<IAcmeElement, Integer> m_zOrders;

			@Override
			public void execute() {
				// The moves are already done, so storeZOrder captures the new order; the map it
				// returns is held for undo.
				m_zOrders = sEP.storeZOrder();
			}

			@Override
			public void undo() {
				// The held map goes to setZOrders, and whatever it returns is held in its place,
				// so undo and redo can alternate with no other state.
				m_zOrders = sEP.setZOrders(m_zOrders);
			}

			@Override
			public void redo() {
				m_zOrders = sEP.setZOrders(m_zOrders);
			}
		});
	}
}
