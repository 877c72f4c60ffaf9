/*
 * Clears diagram highlighting. A visitor walks every element of the editor's system and sets the
 * transparency of each element or role figure to 100, and the editor then leaves highlight mode.
 * The action is enabled only while the editor reports highlight mode.
 */
package org.valrilor.ui.editor.diagram.action;

import org.valrilor.acme.core.exception.AcmeVisitorException;
import org.valrilor.acme.element.AbstractAcmeElementVisitor;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeGroup;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.figure.AcmeVisElement;
import org.valrilor.ui.editor.diagram.figure.RoleFigure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.jface.action.Action;

public class UnhighlightAllAction extends Action {
	
	public static final String ID = "$UnHighlightAll$";
	private DiagramEditor _editor;
	
	public UnhighlightAllAction(DiagramEditor editor){
		this._editor = editor;
		setId(ID);
		setText("Unhighlight all");
	} 
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {
		// Systems and groups are skipped, as are elements without an edit part. Only
		// AcmeVisElement and RoleFigure figures are changed.
		AbstractAcmeElementVisitor unhighlightVisitor = new AbstractAcmeElementVisitor() {
			
			@Override
			public void preVisit(IAcmeElement element, Object data)
					throws AcmeVisitorException {
				if (element instanceof IAcmeSystem || element instanceof IAcmeGroup)
					return;
				GraphicalEditPart ep = (GraphicalEditPart) _editor.getEditPart(element);
				if(ep != null){
					IFigure figure = ep.getFigure();
					if (figure instanceof AcmeVisElement) {
						AcmeVisElement ave = (AcmeVisElement)figure;
						ave.setTransparent(100);
					} else if (figure instanceof RoleFigure) {
						RoleFigure rv = (RoleFigure)figure;
						rv.setTransparent(100);
					}
				}		
			}				
		};
		
		// A visitor failure is logged through Debug, and highlight mode is still switched off
		// afterwards.
		try {
			_editor.getSystem().visit(unhighlightVisitor, null);
		} catch (AcmeVisitorException e) {
			Debug.errorln(e);
		}
		
		_editor.setHighlightMode(false);
	}
	
	/**
	 * Asks the editor each time instead of using Action's stored enabled state.
	 */
	public boolean isEnabled(){
		return _editor.isHighlightMode();
	}

}
