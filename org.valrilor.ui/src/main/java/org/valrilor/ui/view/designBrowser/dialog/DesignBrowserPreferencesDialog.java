/*
 * Shows the design browser's display options as checkboxes. Each box is loaded from the plugin's
 * dialog settings when the dialog area is built, and all of them are written back only when OK is
 * pressed. createDialogArea must run before okPressed, because okPressed reads the buttons that
 * createDialogArea creates. Options whose keys are named hide... are stored inverted relative to
 * their "Show ..." checkbox, so they are negated both on load and on save.
 */
package org.valrilor.ui.view.designBrowser.dialog;

import org.valrilor.ui.AcmeUIPlugin;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class DesignBrowserPreferencesDialog extends Dialog
{
  /**
   * Dialog-area composite returned by the superclass; its layout is replaced with a vertical row
   * layout so the instances-only checkbox sits above the group.
   */
  private Composite _parent = null;
  
  /**
   * Checkbox widgets created in createDialogArea and read back in okPressed; each stays null until
   * the dialog area has been built.
   */
  private Button _showInstancesOnly = null;
  
  private Button _showComponents = null;
  
  private Button _showProperties = null;
  
  private Button _showPorts = null;
  
  private Button _showHiddenProperties = null;
  
  private Button _showConnectors = null;
  
  private Button _showRepresentations = null;
  
  private Button _showRoles = null;

  public DesignBrowserPreferencesDialog(Shell parentShell)
  {
    super(parentShell);
  }

  @Override
  protected Control createDialogArea(Composite parent)
  {
    _parent = (Composite)super.createDialogArea(parent);
    
    // With JFace's DialogSettings a key that was never stored reads as false, so on first use the
    // show* boxes start cleared and the boxes backed by hide* keys start checked.
    IDialogSettings settings = AcmeUIPlugin.getDefault().getDialogSettings();
    
    RowLayout rl = new RowLayout(SWT.VERTICAL);
    _parent.setLayout(rl);
    
    _showInstancesOnly = new Button(_parent, SWT.CHECK);
    _showInstancesOnly.setText("Show instances only");
    _showInstancesOnly.setSelection(settings.getBoolean("DesignBrowser.showInstancesOnly"));
    
    Group displayPropertiesGroup = new Group(_parent, SWT.BORDER);
    displayPropertiesGroup.setText("Display Properties");
    // Two equal-width columns filled row by row: components|properties, ports|hidden properties,
    // connectors|representations, then roles; the indents set ports, hidden properties and roles
    // in from the option above them in the same column.
    GridLayout dpLayout = new GridLayout(2,true);
    displayPropertiesGroup.setLayout(dpLayout);
    
    _showComponents = new Button(displayPropertiesGroup, SWT.CHECK);
    _showComponents.setText("Show components");
    // Inverted: the box is checked when hideComponents is false, and ports, connectors,
    // representations and roles follow the same pattern below.
    _showComponents.setSelection(!settings.getBoolean("DesignBrowser.hideComponents"));
    
    _showProperties = new Button(displayPropertiesGroup, SWT.CHECK);
    _showProperties.setText("Show properties");
    _showProperties.setSelection(settings.getBoolean("DesignBrowser.showProperties"));
    
    _showPorts = new Button(displayPropertiesGroup, SWT.CHECK);
    _showPorts.setText("Show ports");
    _showPorts.setSelection(!settings.getBoolean("DesignBrowser.hidePorts"));
    GridData spgd = new GridData();
    spgd.horizontalIndent = 10;
    _showPorts.setLayoutData(spgd);
    
    _showHiddenProperties = new Button(displayPropertiesGroup, SWT.CHECK);
    _showHiddenProperties.setText("Show hidden properties");
    _showHiddenProperties.setSelection(settings.getBoolean("DesignBrowser.showHiddenProperties"));
    GridData shpgd = new GridData();
    shpgd.horizontalIndent = 20;
    _showHiddenProperties.setLayoutData(shpgd);
    
    _showConnectors = new Button(displayPropertiesGroup, SWT.CHECK);
    _showConnectors.setText("Show connectors");
    _showConnectors.setSelection(!settings.getBoolean("DesignBrowser.hideConnectors"));
    
    _showRepresentations = new Button(displayPropertiesGroup, SWT.CHECK);
    _showRepresentations.setText("Show representations");
    _showRepresentations.setSelection(!settings.getBoolean("DesignBrowser.hideRepresentations"));
    
    _showRoles = new Button(displayPropertiesGroup, SWT.CHECK);
    _showRoles.setText("Show roles");
    _showRoles.setSelection(!settings.getBoolean("DesignBrowser.hideRoles"));
    GridData srpd = new GridData();
    srpd.horizontalIndent = 20;
    _showRoles.setLayoutData(srpd);
    
    return _parent;
  }

  @Override
  protected void okPressed()
  {
    IDialogSettings settings = AcmeUIPlugin.getDefault().getDialogSettings();
    
    // The boxes must be read before super.okPressed, which closes the dialog and disposes the
    // widgets; hide* keys receive the negated selection to mirror how they were loaded.
    settings.put("DesignBrowser.showInstancesOnly", _showInstancesOnly.getSelection());
    settings.put("DesignBrowser.hideComponents", !_showComponents.getSelection());
    settings.put("DesignBrowser.showProperties", _showProperties.getSelection());
    settings.put("DesignBrowser.hidePorts", !_showPorts.getSelection());
    settings.put("DesignBrowser.showHiddenProperties", _showHiddenProperties.getSelection());
    settings.put("DesignBrowser.hideConnectors", !_showConnectors.getSelection());
    settings.put("DesignBrowser.hideRepresentations", !_showRepresentations.getSelection());
    settings.put("DesignBrowser.hideRoles", !_showRoles.getSelection());
    
    super.okPressed();
  }
}
