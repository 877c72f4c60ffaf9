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
 * Preference page for the role visualization. This class extends
 * VisPreferences simply by differentiating which type of visualization the
 * page modifies, a characteristic used by VisPreferences' loadVisFromStore()
 * method.
 * 
 */
public class RoleVisPreferences extends VisPreferences implements IWorkbenchPreferencePage {

	/**
	 * Constructor. Sets the style to the role type, and the store type to Role
	 */
	public RoleVisPreferences() {
		super();
		this.setDescription(null);
		// Style 4 selects the role visualization. _storeType is set before loading.
		_style = 4;
		_storeType = "RoleVisualization.";
		_vis = loadVisFromStore(_style);
		// This is assigned after loadVisFromStore, unlike the connector and port pages. Moving it
		// earlier changes what _type holds during that call.
		_type = (IAcmeElementType)DefaultAcmeModel.defaultRoleType();
	}

	@Override
	protected Control createContents(Composite parent) {
		return super.createContentsArea(parent);
	}

	public void init(IWorkbench workbench) {}

	@Override
	public boolean performOk() {
		try {
			// Stores _vis as the default role type's "element-visualization" user data. "$VisReset$"
			// is sent to the previous visualization, so the open diagrams redraw with the new one.
			IAcmeElement elem = DefaultAcmeModel.defaultRoleType();
			ElementVisualization oldVis = VisualizationManager.getVisualization(elem);
			elem.getContext().getModel().getCommandFactory().setElementUserData(elem, "element-visualization", _vis).execute();
			oldVis.firePropertyChange("$VisReset$", _vis);
		}
		catch (AcmeException ade) { throw new RuntimeException(ade);}
		// Reached only if the command raised no AcmeException, which is rethrown unchecked.
		return super.performOk();
	}

	@Override
	public void performApply() {
		try{
			IAcmeElement elem = DefaultAcmeModel.defaultRoleType();
			ElementVisualization oldVis = VisualizationManager.getVisualization(elem);
			elem.getContext().getModel().getCommandFactory().setElementUserData(elem, "element-visualization", _vis).execute();
			oldVis.firePropertyChange("$VisReset$", _vis);
		}
		catch (AcmeException ade) { throw new RuntimeException(ade);}
	}

}
