package org.valrilor.ui.editor.family.part.connection.wizard;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.diagram.connection.ConnectionPattern;
import org.valrilor.ui.editor.diagram.connection.ConnectionPatternInformation;
import org.valrilor.ui.editor.diagram.connection.ConnectionPatternManager;
import org.valrilor.ui.editor.diagram.connection.PortRoleAssociation;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Defines a new connection pattern of a family or system: the type page chooses the component,
 * port, role and connector types of the two ends, the name page names the pattern, and on finish
 * the pattern is added to the element's connection patterns through the active editor's command
 * stack.
 */
public class ConnectionPatternWizard extends Wizard {

  /** What the type page is used for: a new pattern, changing one, or choosing among several. */
  public enum ConnectionPatternModT {
    NEW, MODIFY, AMBIGUOUS
  }

  /**
   * The type page and name page are built in addPages, so they are null until the wizard is
   * opened.
   */
  private IAcmeElement              m_context;
  private Shell                     m_shell;
  private ConnectionPatternTypePage m_typePage;
  private NamePage                  m_namePage;

  /**
   * @param context the family or system whose types the pattern uses and which keeps the pattern
   */
  public ConnectionPatternWizard(IAcmeElement context, Shell shell) {
    m_context = context;
    m_shell = shell;
    setWindowTitle("New Connection Pattern");
  }

  @Override
  public void addPages() {
    // The two-slot arrays hold the source end at index 0 and the target end at index 1, both empty
    // at the start. NEW mode lists every candidate pattern.
    m_typePage = new ConnectionPatternTypePage(m_context, m_shell, candidatePatterns(), new IAcmePortType[2], new IAcmeComponentType[2],
                                               ConnectionPatternModT.NEW, null);
    addPage(m_typePage);
    m_namePage = new NamePage();
    addPage(m_namePage);
  }

  /**
   * Every pattern the context's types allow, which is what the type page offers in NEW mode: each
   * connector type with each pair of role types, on ports of any type (a null port type).
   */
  private List<ConnectionPattern> candidatePatterns() {
    List<ConnectionPattern> patterns = new ArrayList<ConnectionPattern>();
    // Both role loops run over the same list, so every ordered pair is offered, including pairs
    // where both ends take one role type. With 2 connector types and 3 role types this gives 2 × 3
    // × 3 = 18 candidates.
    for (IAcmeElementType<?, ?> conn : ModelHelper.gatherSuitableTypes(m_context, AcmeCategory.ACME_CONNECTOR_TYPE)) {
      for (IAcmeElementType<?, ?> role0 : ModelHelper.gatherSuitableTypes(m_context, AcmeCategory.ACME_ROLE_TYPE)) {
        for (IAcmeElementType<?, ?> role1 : ModelHelper.gatherSuitableTypes(m_context, AcmeCategory.ACME_ROLE_TYPE)) {
          ConnectionPattern pattern = new ConnectionPattern();
          pattern.setConnectorType((IAcmeConnectorType) conn);
          // A null port type leaves the end open to a port of any type.
          pattern.addAssociation(new PortRoleAssociation(null, (IAcmeRoleType) role0, null, null, null));
          pattern.addAssociation(new PortRoleAssociation(null, (IAcmeRoleType) role1, null, null, null));
          patterns.add(pattern);
        }
      }
    }
    return patterns;
  }

  public NamePage getNamePage() {
    return m_namePage;
  }

  @Override
  public boolean performFinish() {
    // Finish may be pressed on the type page, before Next has read its selections.
    m_typePage.setValues();
    ConnectionPattern pattern = new ConnectionPattern();
    pattern.setName(m_namePage.m_nameText.getText());
    pattern.setConnectorType(m_typePage.getSelectionConn());
    // A pattern always has exactly two ends, index 0 then index 1, matching the type page's
    // arrays.
    for (int i = 0; i < 2; i++) {
      pattern.addAssociation(pattern.new UnresolvedPortRoleAssociation(m_typePage.getSelectionPorts()[i], m_typePage.getSelectionRoles()[i], null, null,
                                                                      m_typePage.getSelectionComps()[i]));
    }
    // The names resolve to the context's types as those of a pattern read from a design's data
    // do; "Any" component (an empty name) becomes the default component type.
    pattern.resolve(m_context);

    // Undo and redo take out and put back this pattern only: an open design that shares the
    // imported family may have defined others in it since.
    EclipseHelper.execute(new Command("New Connection Pattern") {
      @Override
      public void execute() {
        // GEF's default redo calls execute, so redo also goes through here and puts the same
        // pattern object back.
        setPatterns(pattern, true);
      }

      @Override
      public void undo() {
        setPatterns(pattern, false);
      }
    });
    return true;
  }

  /**
   * Sets the context's connection patterns to those it has, with or without the pattern.
   */
  private void setPatterns(ConnectionPattern pattern, boolean with) {
    ConnectionPatternInformation info = new ConnectionPatternInformation();
    // Compared by identity: only this pattern object is dropped. Another pattern with the same
    // name stays, and a redo never adds it twice.
    for (ConnectionPattern old : ConnectionPatternManager.getConnectionPatternInfo(m_context).getConnectionPatterns()) {
      if (old != pattern) {
        info.addConnectionPattern(old);
      }
    }
    if (with) {
      info.addConnectionPattern(pattern);
    }
    // The whole pattern set under KEY is replaced by a fresh information object rather than edited
    // in place.
    new WrapperCommand(m_context.getCommandFactory().setElementUserData(m_context, ConnectionPatternManager.KEY, info)).execute();
  }

  /**
   * The page naming the pattern, told by the type page which component types it connects. The
   * name must be one that none of the element's patterns has.
   */
  class NamePage extends WizardPage {

    private Text m_nameText;

    NamePage() {
      super("Name Rule", "Name the Pattern", null);
    }

    public void createControl(Composite parent) {
      Composite composite = new Composite(parent, SWT.NONE);
      composite.setLayout(new GridLayout(2, false));
      new Label(composite, SWT.NONE).setText("Name:");
      m_nameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
      m_nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
      m_nameText.addModifyListener(e -> validate());
      setControl(composite);
      // Validating once at creation marks the page incomplete while the name is still empty.
      validate();
    }

    private void validate() {
      String name = m_nameText.getText();
      String error = name.isEmpty() ? "Enter a name for the pattern" : null;
      for (ConnectionPattern old : ConnectionPatternManager.getConnectionPatternInfo(m_context).getConnectionPatterns()) {
        // The match is exact and case-sensitive, so names differing only in case are allowed.
        if (name.equals(old.getName())) {
          error = m_context.getName() + " already has a pattern named " + name;
        }
      }
      setErrorMessage(error);
      setPageComplete(error == null);
    }

    /**
     * @param comps the source and target component type names, empty for any component
     */
    void setChosenComps(String[] comps) {
      // An empty name stands for "any component", the same rule resolve applies.
      setDescription("The name of the pattern connecting " + (comps[0].equals("") ? "any component" : comps[0]) + " to "
                     + (comps[1].equals("") ? "any component" : comps[1]));
    }
  }
}
