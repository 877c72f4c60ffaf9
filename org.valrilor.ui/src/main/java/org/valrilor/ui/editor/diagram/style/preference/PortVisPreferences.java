package org.valrilor.ui.editor.diagram.style.preference;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the port visualization. This class extends
 * VisPreferences simply by differentiating which type of visualization the
 * page modifies, a characteristic used by VisPreferences' loadVisFromStore()
 * method.
 * 
 */
public class PortVisPreferences extends VisPreferences implements IWorkbenchPreferencePage {

	/**
	 * Constructor. Sets the style to port type, and the store type to Port.
	 */
	public PortVisPreferences() {
		this.setDescription(null);
		// Style 3 selects the port visualization. _type and _storeType are set before loading.
		_style = 3;
		_type = (IAcmeElementType)DefaultAcmeModel.defaultPortType();
		_storeType = "PortVisualization.";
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
			// Stores _vis as the "element-visualization" user data of the default port type
			// through the model's command factory. "$VisReset$" is fired to the old
			// visualization, so the open diagrams redraw with the new one.
			IAcmeElement elem = DefaultAcmeModel.defaultPortType();
			ElementVisualization oldVis = VisualizationManager.getVisualization(elem);
			elem.getContext().getModel().getCommandFactory().setElementUserData(elem, "element-visualization", _vis).execute();
			oldVis.firePropertyChange("$VisReset$", _vis);
			
		}
		catch (AcmeException ade) { throw new RuntimeException(ade); }
		// Reached only if the command succeeded. AcmeException is rethrown unchecked.
		return super.performOk();
	}

	@Override
	public void performApply() {
		try {
		
			// Same store as performOk, without the base class OK step.
			IAcmeElement elem = DefaultAcmeModel.defaultPortType();
			ElementVisualization oldVis = VisualizationManager.getVisualization(elem);
			elem.getContext().getModel().getCommandFactory().setElementUserData(elem, "element-visualization", _vis).execute();
			oldVis.firePropertyChange("$VisReset$", _vis);
		
		
		}
		catch (AcmeException ade) { throw new RuntimeException(ade); }
	}

}
