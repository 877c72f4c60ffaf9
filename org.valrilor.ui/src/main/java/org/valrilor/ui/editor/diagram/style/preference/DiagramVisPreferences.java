/*
 * Preference page that hosts the component, connector, port and role visualization pages as tabs
 * of one TabFolder. createContents builds each child page's control inside the folder and binds it
 * to its tab; performApply, performDefaults and performOk then forward to each child page in the
 * order component, connector, role, port. Each child page reads its visualization from the store
 * when constructed, and its apply or OK writes that visualization to its default element type.
 */
package org.valrilor.ui.editor.diagram.style.preference;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Preference page for the diagram visualization. Shows the component,
 * connector, port and role visualization pages as tabs.
 * 
 */
public class DiagramVisPreferences extends PreferencePage implements IWorkbenchPreferencePage {

	/**
	 * The four child page fields stay null until createContents runs; the perform methods
	 * dereference them, so they need createContents to have been called first.
	 */
	private ComponentVisPreferences _componentVisPrefs;
	private ConnectorVisPreferences _connectorVisPrefs;
	private PortVisPreferences _portVisPrefs;
	private RoleVisPreferences _roleVisPrefs;

	public DiagramVisPreferences() {
		super();
	}

	public DiagramVisPreferences(String title) {
		super(title);
	}

	public DiagramVisPreferences(String title, ImageDescriptor image) {
		super(title, image);
	}

	@Override
	protected Control createContents(Composite parent) {

		TabFolder folder = new TabFolder(parent,SWT.NONE);

		// The content necessary for the Component tab.
		TabItem comp = new TabItem(folder,SWT.NONE);
		comp.setText("Component");

		// Constructing a child page loads its visualization from the store, so each tab shows
		// stored values.
		_componentVisPrefs = new ComponentVisPreferences();
		_componentVisPrefs.createControl(folder);
		// The tab keeps a reference to its page, and the page's control becomes the tab's content.
		comp.setData(_componentVisPrefs);
		comp.setControl(_componentVisPrefs.getControl());

		// And the content necessary for the Connector tab.
		TabItem conn = new TabItem(folder,SWT.NONE);
		conn.setText("Connector");

		_connectorVisPrefs = new ConnectorVisPreferences();
		_connectorVisPrefs.createControl(folder);
		conn.setData(_connectorVisPrefs);
		conn.setControl(_connectorVisPrefs.getControl());

		// The content necessary for the Port tab.
		TabItem ports = new TabItem(folder,SWT.NONE);
		ports.setText("Port");

		_portVisPrefs = new PortVisPreferences();
		_portVisPrefs.createControl(folder);
		ports.setData(_portVisPrefs);
		ports.setControl(_portVisPrefs.getControl());

		// And the content necessary for the Role tab.
		TabItem role = new TabItem(folder,SWT.NONE);
		role.setText("Role");

		_roleVisPrefs = new RoleVisPreferences();
		_roleVisPrefs.createControl(folder);
		role.setData(_roleVisPrefs);
		role.setControl(_roleVisPrefs.getControl());

		return parent;
	}

	public void init(IWorkbench workbench) {}

	@Override
	protected void performApply() {
		// An AcmeException in a child comes back as a RuntimeException, which stops the remaining
		// children and super.performApply().
		_componentVisPrefs.performApply();
		_connectorVisPrefs.performApply();
		_roleVisPrefs.performApply();
		_portVisPrefs.performApply();
		super.performApply();
	}

	@Override
	protected void performDefaults() {
		// The base class resets first, then each child restores its own defaults.
		super.performDefaults();
		_componentVisPrefs.performDefaults();
		_connectorVisPrefs.performDefaults();
		_roleVisPrefs.performDefaults();
		_portVisPrefs.performDefaults();
	}

	@Override
	public boolean performOk() {
		// Child results are ignored; only super.performOk() decides what this page returns.
		_componentVisPrefs.performOk();
		_connectorVisPrefs.performOk();
		_roleVisPrefs.performOk();
		_portVisPrefs.performOk();
		return super.performOk();
	}

}
