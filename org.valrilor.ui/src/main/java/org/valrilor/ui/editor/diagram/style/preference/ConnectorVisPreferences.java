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
 * Preference page for the connector visualization. This class extends
 * VisPreferences simply by differentiating which type of visualization the
 * page modifies, a characteristic used by VisPreferences' loadVisFromStore()
 * method.
 * 
 */
public class ConnectorVisPreferences extends VisPreferences implements IWorkbenchPreferencePage {

	/**
	 * Constructor. Sets the style to connector type, and the store type to
	 * Connector.
	 */
	public ConnectorVisPreferences() {
		this.setDescription(null);
		// Style 2 selects the connector visualization. _type and _storeType are set before
		// loading.
		_style = 2;
		_type = (IAcmeElementType)DefaultAcmeModel.defaultConnectorType();
		_storeType = "ConnectorVisualization.";
		_vis = loadVisFromStore(_style);
	}

	@Override
	protected Control createContents(Composite parent) {
		return super.createContentsArea(parent);
	}

	public void init(IWorkbench workbench) {
	}

	@Override
	public boolean performOk() {
		try {
			// Stores _vis as the "element-visualization" user data of the default connector type,
			// through the model's command factory. As on the component page, "$VisReset$" is
			// sent to the previous visualization, so the open diagrams redraw with the new one.
			IAcmeElement elem = DefaultAcmeModel.defaultConnectorType();
			ElementVisualization oldVis = VisualizationManager.getVisualization(elem);
			elem.getContext().getModel().getCommandFactory().setElementUserData(elem, "element-visualization", _vis).execute();
			oldVis.firePropertyChange("$VisReset$", _vis);
		}
		catch (AcmeException ade) { throw new RuntimeException(ade);}
		// Reached only when the command raised no AcmeException. That exception is rethrown
		// unchecked.
		return super.performOk();
	}

	@Override
	public void performApply() {
		try {
		IAcmeElement elem = DefaultAcmeModel.defaultConnectorType();
		ElementVisualization oldVis = VisualizationManager.getVisualization(elem);
		elem.getContext().getModel().getCommandFactory().setElementUserData(elem, "element-visualization", _vis).execute();
		oldVis.firePropertyChange("$VisReset$", _vis);
		}
		catch (AcmeException ade){ throw new RuntimeException(ade); }
	}

}
