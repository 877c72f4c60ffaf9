package org.valrilor.ui.editor.diagram.style.preference;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the component visualization. This class extends
 * VisPreferences simply by differentiating which type of visualization the
 * page modifies, a characteristic used by VisPreferences' loadVisFromStore()
 * method.
 * 
 */
public class ComponentVisPreferences extends VisPreferences implements IWorkbenchPreferencePage {

	/**
	 * Constructor. Sets the style to component type, and the store type to
	 * Component.
	 */
	public ComponentVisPreferences() {
		this.setDescription(null);
		// Style 1 selects the component visualization. Both fields are set before loadVisFromStore
		// runs.
		_style = 1;
		_storeType = "ComponentVisualization.";
		_vis = loadVisFromStore(_style);
	}

	@Override
	protected Control createContents(Composite parent) {
		return super.createContentsArea(parent);
	}

	public void init(IWorkbench workbench) {}

	@Override
	public boolean performOk() {
		try {
			// The old visualization is read before the new one is stored, so its listeners can be
			// sent "$VisReset$" carrying the replacement.
			final ElementVisualization oldVis =
				VisualizationManager.getVisualization(DefaultAcmeModel.defaultComponentType());
			
			IAcmeElement elem = DefaultAcmeModel.defaultComponentType();
			elem.getCommandFactory().setElementUserData(elem, "element-visualization", _vis).execute();
			
			// The open diagrams' component parts listen to it and draw with the new one.
			if (oldVis != null) { 
				oldVis.firePropertyChange("$VisReset$",_vis);
			}
		}
		catch (AcmeException ade){throw new RuntimeException(ade); }
		// Reached only if the command ran. An AcmeException is rethrown unchecked because
		// performOk cannot declare it.
		return super.performOk();
	}

	@Override
	public void performApply() {
		try {
			final ElementVisualization oldVis =
				VisualizationManager.getVisualization(DefaultAcmeModel.defaultComponentType());
			
			IAcmeElement elem = DefaultAcmeModel.defaultComponentType();
			elem.getCommandFactory().setElementUserData(elem, "element-visualization", _vis).execute();
			
			if (oldVis != null) {
				oldVis.firePropertyChange("$VisReset$",_vis);
			}
		}
		catch (AcmeException ade){throw new RuntimeException(ade); }
	}

}
