/*
 * Sets the editor's zoom to FIT_ALL so the whole diagram fits the viewer. The zoom manager is
 * fetched from the editor on each run.
 */
package org.valrilor.ui.editor.diagram.action;

import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.jface.action.Action;

public class ZoomToFitAction extends Action {
	
	public static final String ID = "$ZoomTF$";
	private DiagramEditor m_editor;


	public ZoomToFitAction(DiagramEditor editor) {
		super("Zoom to fit");
		this.setId(ID);
		this.setImageDescriptor(ImageManager.getImageDescriptor("ID_ZOOM_TO_FIT"));
		this.setToolTipText("Zoom to fit");
		this.m_editor = editor;
	}
	
	
	public void run() {
		ZoomManager zm = m_editor.getZoomManager();
		zm.setZoomAsText(ZoomManager.FIT_ALL);
	}

}
