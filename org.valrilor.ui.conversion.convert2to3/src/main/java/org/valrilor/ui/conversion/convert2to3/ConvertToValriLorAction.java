/*
 * View action that converts the project selected in a view, or calls
 * AcmeUIPlugin.addValriLorNature on it when the project has no "families" folder.
 */
package org.valrilor.ui.conversion.convert2to3;

import org.valrilor.ui.AcmeUIPlugin;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

public class ConvertToValriLorAction implements IViewActionDelegate {

  /**
   * Set by selectionChanged; null unless the first selected element is a project.
   */
  private IProject m_project;

  public ConvertToValriLorAction () {}

  public void init (IViewPart view) {}

  public void run (IAction action) {
    if (m_project != null) {
      IFolder families = m_project.getFolder("families");
      if (!families.exists()) {
        AcmeUIPlugin.addValriLorNature(m_project);
      } 
      else {
        // A fresh manager gets the plugin's converters before convertProject, which needs them;
        // progress goes to a NullProgressMonitor and the result is ignored.
        ConversionManager cm = new ConversionManager();
        cm.setConverters(Convert2to3Plugin.getDefault().getConverters());
        cm.convertProject(m_project, new NullProgressMonitor());
      }
    }
  }

  public void selectionChanged (IAction action, ISelection selection) {
    m_project = null;
    if (selection instanceof IStructuredSelection) {
      IStructuredSelection iss = (IStructuredSelection) selection;
      if (iss.getFirstElement() instanceof IProject) {
        m_project = (IProject) iss.getFirstElement();
      }
    }
  }

}
