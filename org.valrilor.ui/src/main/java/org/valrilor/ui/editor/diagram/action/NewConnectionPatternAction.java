package org.valrilor.ui.editor.diagram.action;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeSystemType;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.family.part.connection.wizard.ConnectionPatternWizard;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Design > New Connection Pattern...: defines a connection pattern with the connection pattern
 * wizard and shows it on the palette. The pattern is kept by the first family the diagram's system
 * declares, in the design or in a file it imports (whose patterns the palette shows), or by the
 * system when it declares none.
 */
public class NewConnectionPatternAction extends Action {

	public static final String ID = "New Connection Rule";
	private DiagramEditor m_editor;

	public NewConnectionPatternAction(DiagramEditor editor) {
		super("New Connection Pattern...");
		this.setId(ID);
		this.m_editor = editor;
	}

	public void run() {
		IAcmeSystem system = m_editor.getSystem();
		IAcmeElement context = system;
		// The first declared system type whose reference is satisfied wins, and unresolved
		// references are skipped. If none is satisfied, the pattern is kept by the system itself.
		for (IAcmeElementTypeRef<IAcmeSystemType> ref : system.getDeclaredTypes()) {
			if (ref.isSatisfied()) {
				context = ref.getSpecificType();
				break;
			}
		}
		Shell shell = m_editor.getSite().getShell();
		if (new WizardDialog(shell, new ConnectionPatternWizard(context, shell)).open() == Window.OK) {
			// Only a confirmed wizard resets the palette, which is how the new pattern reaches it.
			// A cancelled wizard leaves the palette untouched.
			m_editor.getPaletteManager().reset();
		}
	}

}
