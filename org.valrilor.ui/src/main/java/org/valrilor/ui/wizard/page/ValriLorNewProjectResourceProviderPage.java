/*
 * Builds a wizard page where the user picks one resource provider extension from a read-only
 * drop-down. createControl gathers the available extensions into a map keyed by display label,
 * fills the combo from it and keeps m_selected_rp_extension in step with the chosen label. The two
 * public accessors read that state, so they depend on createControl having run first.
 */
package org.valrilor.ui.wizard.page;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.valrilor.ui.resource.AcmeResourceProviderManager;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * This is a simple wizard page for finding out what resource provider the user
 * wishes to use.
 * 
 */
public class ValriLorNewProjectResourceProviderPage extends WizardPage
		implements IWizardPage {
	
	Combo m_resource_providers;
	Map<String,IExtension> m_rp_extensions = null;
	IExtension m_selected_rp_extension = null;

	public ValriLorNewProjectResourceProviderPage(String pageName) {
        super(pageName);        
    }
	
	/**
	 * Keys are display labels, so two extensions with the same label collide and the later one put
	 * replaces the earlier.
	 */
	private Map<String,IExtension> getExtensionPoints() {
		Set<IExtension> rps = AcmeResourceProviderManager.availableResourceProviders();
		Map<String,IExtension> res = new HashMap<String,IExtension>();
		for ( IExtension ex : rps ) {
			String lab = ex.getLabel();
			// An extension with an empty label is listed under its unique identifier instead.
			if ( lab.equals("") ) {
				lab = ex.getUniqueIdentifier();
			}
			res.put(lab, ex);
		}
		return res;
	}
	
	@Override
	public void createControl(Composite parent) {
		m_rp_extensions = this.getExtensionPoints();
		Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        Label lab = new Label(composite,SWT.NONE);
        lab.setText("Available Resource Providers:");
        m_resource_providers = new Combo(composite,SWT.BORDER|SWT.READ_ONLY);
        m_resource_providers.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Items are added in the map's key iteration order, which a HashMap leaves unspecified.
        for ( String s : m_rp_extensions.keySet() ) {
        	m_resource_providers.add(s);
        }
        m_resource_providers.addSelectionListener(
        		new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent se) {
						m_selected_rp_extension = m_rp_extensions.get(m_resource_providers.getText());
					}
        		});
        // A programmatic select does not fire the selection listener, so the default choice is set
        // by hand below.
        m_resource_providers.select(0);
        if ( !m_rp_extensions.isEmpty() ) {
        	// The key iteration runs on the unchanged map, so it yields the same first key as the
        	// combo's item 0.
        	m_selected_rp_extension = m_rp_extensions.get(m_rp_extensions.keySet().iterator().next());
        }
        this.setControl(composite);
	}
	
	/**
	 * Reads the map built in createControl, which is null until then.
	 */
	public boolean hasAtLeastOneAvailableResourceProvider() {
		if ( m_rp_extensions.size() > 0 ) {
			return true;
		}
		return false;
	}
	
	public IExtension getSelectedResourceProviderExtension() {
		return m_selected_rp_extension;
	}

}
