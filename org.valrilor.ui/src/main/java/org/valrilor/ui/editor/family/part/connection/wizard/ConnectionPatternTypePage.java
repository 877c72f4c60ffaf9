/*
 * Lets the user choose component, port, role and connector types for a connection rule in one of
 * three modes (NEW, MODIFY or AMBIGUOUS). The constructor runs parseRules over the given patterns
 * to fill per-side candidate vectors (index 0 is the source side, 1 the target side).
 * createControl builds a row of read-only combos and fills them from those vectors and from every
 * type suitable in the context element. In AMBIGUOUS mode, each pick is saved and rePopulateAll
 * narrows the patterns to those matching the current picks before refilling every combo. validate
 * sets page completeness, and getNextPage copies the combo texts into the public selection fields
 * through setValues.
 */
package org.valrilor.ui.editor.family.part.connection.wizard;

import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.connection.ConnectionPattern;
import org.valrilor.ui.editor.diagram.connection.ConnectionPatternUnresolvedException;
import org.valrilor.ui.editor.diagram.connection.PortRoleAssociation;
import org.valrilor.ui.editor.diagram.util.Utils;
import org.valrilor.ui.editor.family.part.connection.wizard.ConnectionPatternWizard.ConnectionPatternModT;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class ConnectionPatternTypePage extends WizardPage {

  /**
   * Placeholder item shown when a choice is still open: validate treats a combo showing it as
   * incomplete, and calcValidRules treats it as matching any type.
   */
  public static final String      CHOICE_SELECTION     = "?????";
  /**
   * Values returned by determineSticky, taken from the radio group built only in AMBIGUOUS mode
   * with more than one pattern.
   */
  public static final int         USE_RULE_ONE_TIME    = 0;
  public static final int         USE_RULE_STICKY      = 1;
  /**
   * Component type combos for source and target; allocated only outside AMBIGUOUS mode, so they
   * stay null there and every use is guarded by a mode check.
   */
  private Combo[]                 m_compTypeCmbs;
  private Combo[]                 m_portTypeCmbs;
  private Combo[]                 m_roleTypeCmbs;
  private Combo                   m_connectorTypeCmb;
  private Collection<ConnectionPattern> m_patterns;
  /**
   * Candidate port types per side, taken from the patterns by parseRules and sorted by name;
   * patterns with a null port type add nothing here and set m_allPortsFlag instead.
   */
  private Vector<IAcmePortType>[]       m_portTypes;
  private Vector<IAcmeRoleType>[]       m_roleTypes;
  private Vector<IAcmeConnectorType>    m_connectorTypes;
  /**
   * Types passed in by the caller; in AMBIGUOUS mode a side whose port and component entries are
   * both null is taken to be the connector end (see setConnectorFlags).
   */
  private IAcmePortType[]               m_chosenPortTypes;
  private IAcmeComponentType[]          m_chosenCompTypes;
  /**
   * Set per side when the user picks a non-placeholder item in AMBIGUOUS mode; with no pattern
   * being modified, the populate methods then select index 1 instead of 0.
   */
  private boolean[]               m_portChanged        = new boolean[2];
  private boolean[]               m_roleChanged        = new boolean[2];
  private boolean                 m_connChanged        = false;
  /**
   * The AMBIGUOUS branch of each listener runs only while this is false; it stays true through
   * construction and the first fill in createControl, and each listener sets it while it rebuilds
   * all combos.
   */
  private boolean                 m_populateFreeze     = true;
  /**
   * Per side, true when some pattern leaves the port type null, so populatePortDD appends every
   * suitable port type; forced true on both sides in MODIFY mode, where it is the only source of
   * port items.
   */
  private boolean[]               m_allPortsFlag       = new boolean[2];
  /**
   * Last text the user picked in each combo, put back by resetSelections after the combos are
   * rebuilt.
   */
  private String[]                m_savedPorts         = { CHOICE_SELECTION, CHOICE_SELECTION };
  private String[]                m_savedRoles         = { CHOICE_SELECTION, CHOICE_SELECTION };
  private String                  m_savedConn          = CHOICE_SELECTION;
  private IAcmeElement                  m_context;
  /**
   * Filled from the combo text by setValues and read through the getters; m_selectionComps is null
   * in AMBIGUOUS mode.
   */
  public String[]                 m_selectionComps;
  public String[]                 m_selectionPorts;
  public String[]                 m_selectionRoles;
  public String                   m_selectionConn;
  public int                      m_selectionRad;
  private Button                  m_radOneTime;
  private Button                  m_radStay;
  /**
   * True only when more than one pattern was supplied; with AMBIGUOUS mode it adds the
   * one-time/sticky radio group.
   */
  private boolean                 m_generalConnect;
  /**
   * True in AMBIGUOUS mode when one side has no port or component type; m_connSource then tells
   * whether that side is the source (true) or the target (false).
   */
  private boolean                 m_connectorConn;
  private boolean                 m_connSource;
  private ConnectionPatternModT   m_createNewRule;
  private ConnectionPattern             m_modPattern;

  /**
   * Stores the inputs and derives the mode flags, then runs parseRules with resetFlags true. The
   * port combos are still null at this point, so every null port type in a pattern sets
   * m_allPortsFlag for its side.
   */
  public ConnectionPatternTypePage(IAcmeElement system, Shell parentShell, Collection<ConnectionPattern> rule, IAcmePortType[] pt, IAcmeComponentType[] ct, ConnectionPatternModT mode,
                                   ConnectionPattern mod) {
    super("Create New Rule");
    m_portTypeCmbs = new Combo[2];
    m_roleTypeCmbs = new Combo[2];

    // The component combos and their selection strings exist only outside AMBIGUOUS mode.
    if (mode != ConnectionPatternModT.AMBIGUOUS) {
      this.m_compTypeCmbs = new Combo[2];
    }
    
    this.m_chosenPortTypes = pt;
    this.m_chosenCompTypes = ct;
    this.m_patterns = rule;
    this.m_context = system;

    this.m_selectionPorts = new String[2];
    this.m_selectionRoles = new String[2];
    if (mode != ConnectionPatternModT.AMBIGUOUS) {
      this.m_selectionComps = new String[2];
    }
    // A null or single-pattern collection leaves m_generalConnect false.
    if (this.m_patterns != null && this.m_patterns.size() > 1) {
      this.m_generalConnect = true;
    } else {
      this.m_generalConnect = false;
    }
    if (mode == ConnectionPatternModT.AMBIGUOUS) {
      setConnectorFlags();
    } else {
      this.m_connectorConn = false;
      this.m_connSource = false;
    }

    this.m_createNewRule = mode;
    this.m_modPattern = mod;

    // With no patterns given, the candidate lists come from the pattern being modified alone.
    if (this.m_patterns == null) {
      this.m_patterns = new LinkedList<ConnectionPattern>();
      this.m_patterns.add(this.m_modPattern);
    }

    parseRules(this.m_patterns, true);

    // Set after parseRules so it overrides the reset that parseRules performs; MODIFY lists every
    // suitable port type on both sides.
    if (mode == ConnectionPatternModT.MODIFY) {
      this.m_allPortsFlag = new boolean[] { true, true };
    }

  }

  /*
   * 
   * Determine whether the connector is the source or the target
   */
  private void setConnectorFlags() {
    // nullToInt counts the non-null entries, so a side sums to 0 only when both its port and
    // component type are null. Example: port[0] and comp[0] null, port[1] and comp[1] set gives 0
    // for side 0, so m_connectorConn and m_connSource are both true; if only side 1 sums to 0,
    // m_connSource becomes false.
    this.m_connectorConn = (nullToInt(this.m_chosenPortTypes[0]) + nullToInt(this.m_chosenCompTypes[0])) == 0 || (nullToInt(this.m_chosenPortTypes[1]) + nullToInt(this.m_chosenCompTypes[1])) == 0;
    if (this.m_connectorConn) {
      this.m_connSource = (nullToInt(this.m_chosenPortTypes[0]) + nullToInt(this.m_chosenCompTypes[0])) == 0;
    } else {
      this.m_connSource = false;
    }
  }

  /**
   * Maps null to 0 and any object to 1 so setConnectorFlags can add up how many entries are
   * present.
   */
  private static int nullToInt(Object o) {
    if (o == null) {
      return 0;
    } else {
      return 1;
    }
  }

  /**
   * Generic arrays cannot be created in Java, so raw Vector arrays are made, hence the unchecked
   * suppression; each call discards the previous candidates.
   */
  @SuppressWarnings("unchecked")
  private void clearStorage() {
    this.m_portTypes = new Vector[2];
    this.m_roleTypes = new Vector[2];
    for (int i = 0; i < 2; i++) {
      this.m_portTypes[i] = new Vector<IAcmePortType>();
      this.m_roleTypes[i] = new Vector<IAcmeRoleType>();
    }
    this.m_connectorTypes = new Vector<IAcmeConnectorType>();
  }

  /*
   * 
   * Take a collection of connection patterns and populate the appropriate storage locations with the
   * contents
   */
  private void parseRules(Collection<ConnectionPattern> rules, boolean resetFlags) {
    // Candidate vectors are rebuilt from scratch, while m_allPortsFlag is cleared only when
    // resetFlags is true, so rePopulateAll's first pass keeps earlier wildcard flags.
    clearStorage();
    if (resetFlags) {
      this.m_allPortsFlag[0] = false;
      this.m_allPortsFlag[1] = false;
    }

    // The association index is the side: 0 fills the source vectors and 1 the target vectors.
    for (ConnectionPattern thisRule : rules) {
      try {
        PortRoleAssociation[] assocs = thisRule.getAssociations();
        for (int i = 0; i < assocs.length; i++) {
          PortRoleAssociation assoc = assocs[i];
          // contains keeps each type once per side even when many patterns share it.
          if (assoc.getPortType() != null && !this.m_portTypes[i].contains(assoc.getPortType())) {
            this.m_portTypes[i].add(assoc.getPortType());
          } else if (assoc.getPortType() == null && (this.m_portTypeCmbs[i] == null || this.m_portTypeCmbs[i].getText().equals(CHOICE_SELECTION))) {
            this.m_allPortsFlag[i] = true;
          }
          if (!this.m_roleTypes[i].contains(assoc.getRoleType())) {
            this.m_roleTypes[i].add(assoc.getRoleType());
          }
        }
        if (!this.m_connectorTypes.contains(thisRule.getConnectorType())) {
          this.m_connectorTypes.add(thisRule.getConnectorType());
        }
      } catch (ConnectionPatternUnresolvedException e) {
        Debug.errorln(e);
      }
    }

    // Sorting by name gives the combos a stable order and lets the populate methods compute
    // indexes by counting.
    Utils.AcmeElementNameComparator comparator = new Utils.AcmeElementNameComparator();

    Collections.sort(this.m_portTypes[0], comparator);
    Collections.sort(this.m_portTypes[1], comparator);
    Collections.sort(this.m_roleTypes[0], comparator);
    Collections.sort(this.m_roleTypes[1], comparator);
    Collections.sort(this.m_connectorTypes, comparator);
  }

  /**
   * Create contents of the wizard page.
   */
  @Override
  public void createControl(Composite parent) {
    // Widgets are added in grid order, so the order of the constructor calls below fixes which
    // column each heading and combo lands in.
    Composite container = new Composite(parent, SWT.NULL);
    setControl(container);
    GridLayout gridLayout = new GridLayout();
    gridLayout.makeColumnsEqualWidth = true;
    // AMBIGUOUS uses five columns (port, role, connector, role, port); the other modes add a
    // component type column at each end, giving seven.
    if (this.m_createNewRule == ConnectionPatternModT.AMBIGUOUS) {
      gridLayout.numColumns = 5;
    } else {
      gridLayout.numColumns = 7;
    }
    container.setLayout(gridLayout);

    // Bold heading label spanning the top rows; setTitle below sets the page title by mode.
    Label label = new Label(container, SWT.NONE);
    label.setFont(SWTResourceManager.getFont(AcmeUIPlugin.getDefaultFontName() + " Black", 12, SWT.BOLD));
    GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END);
    gridData.verticalSpan = 2;
    gridData.horizontalSpan = (m_createNewRule == ConnectionPatternModT.NEW ? 7 : 5);
    label.setLayoutData(gridData);
    switch (this.m_createNewRule) {
    case NEW:
      setTitle("Create New Rule -- Choose Desired Types for Objects");
      break;
    case MODIFY:
      setTitle("Modify Rule");
      break;
    case AMBIGUOUS:
      setTitle("Ambiguous Rule -- Choose Desired Pattern");
      break;
    default:
      break;
    }

    Label label_1 = new Label(container, SWT.NONE);
    GridData gridData_1 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    gridData_1.horizontalSpan = (this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS ? 3 : 2);
    label_1.setLayoutData(gridData_1);
    // The source component name is shown in AMBIGUOUS mode unless the source end is the connector;
    // otherwise the text reads N/A.
    if (this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS && (!this.m_connectorConn || !this.m_connSource)) {
      StringBuffer labelText = new StringBuffer("Source Component - ");
      if (this.m_chosenCompTypes[0] != null) {
        labelText.append(this.m_chosenCompTypes[0].getName());
      } else {
        labelText.append("N/A");
        Debug.errorln("TODO work this out");
      }
      label_1.setText(labelText.toString());
    } else {
      label_1.setText("Source Component - N/A");
    }

    // Empty label filling the middle column between the source and target headings.
    new Label(container, SWT.NONE);

    Label label_2 = new Label(container, SWT.NONE);
    GridData gridData_2 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    gridData_2.horizontalSpan = (this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS ? 3 : 2);
    label_2.setLayoutData(gridData_2);

    // Mirrors the source heading: the name is shown unless the connector end is the target.
    if (this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS && (!this.m_connectorConn || this.m_connSource)) {
      StringBuffer labelText = new StringBuffer("Target Component - ");
      if (this.m_chosenCompTypes[1] != null) {
        labelText.append(this.m_chosenCompTypes[1].getName());
      } else {
        Debug.errorln("TODO work this out");
        labelText.append("N/A");
      }
      label_2.setText(labelText.toString());
    } else {
      label_2.setText("Target Component - N/A");
    }

    if (this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
      Label label_3 = new Label(container, SWT.NONE);
      GridData gridData_3 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END);
      gridData_3.verticalSpan = 2;
      label_3.setLayoutData(gridData_3);
      label_3.setText("Source Component Type");
    }

    Label label_4 = new Label(container, SWT.NONE);
    GridData gridData_4 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END);
    gridData_4.verticalSpan = 2;
    label_4.setLayoutData(gridData_4);
    label_4.setText("Source Port Type");

    Label label_5 = new Label(container, SWT.NONE);
    GridData gridData_5 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END);
    gridData_5.verticalSpan = 2;
    label_5.setLayoutData(gridData_5);
    label_5.setText("First Role Type");

    Label label_6 = new Label(container, SWT.NONE);
    GridData gridData_6 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END);
    gridData_6.verticalSpan = 2;
    label_6.setLayoutData(gridData_6);
    label_6.setText("Connector Type");

    Label label_7 = new Label(container, SWT.NONE);
    GridData gridData_7 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END);
    gridData_7.verticalSpan = 2;
    label_7.setLayoutData(gridData_7);
    label_7.setText("Second Role Type");

    Label label_8 = new Label(container, SWT.NONE);
    GridData gridData_8 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END);
    gridData_8.verticalSpan = 2;
    label_8.setLayoutData(gridData_8);
    label_8.setText("Target Port Type");

    if (this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
      Label label_9 = new Label(container, SWT.NONE);
      GridData gridData_9 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER | GridData.VERTICAL_ALIGN_END);
      gridData_9.verticalSpan = 2;
      label_9.setLayoutData(gridData_9);
      label_9.setText("Target Component Type");
    }

    if (this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
      this.m_compTypeCmbs[0] = new Combo(container, SWT.READ_ONLY);
      GridData gridData_10 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
      this.m_compTypeCmbs[0].setLayoutData(gridData_10);
      // Outside NEW mode, choosing a component type does not re-check completeness.
      this.m_compTypeCmbs[0].addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          if (ConnectionPatternTypePage.this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW) {
            validate();
          }
        }
      });
    }

    this.m_portTypeCmbs[0] = new Combo(container, SWT.READ_ONLY);
    GridData gridData_11 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    this.m_portTypeCmbs[0].setLayoutData(gridData_11);
    this.m_portTypeCmbs[0].addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // In AMBIGUOUS mode a pick freezes further handling, records whether a real type was
        // chosen, saves the text, narrows and refills every combo, revalidates, then unfreezes;
        // the other modes only revalidate.
        if (!ConnectionPatternTypePage.this.m_populateFreeze && ConnectionPatternTypePage.this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
          ConnectionPatternTypePage.this.m_populateFreeze = true;
          if (!ConnectionPatternTypePage.this.m_portTypeCmbs[0].getText().equals(CHOICE_SELECTION)) {
            ConnectionPatternTypePage.this.m_portChanged[0] = true;
          } else {
            ConnectionPatternTypePage.this.m_portChanged[0] = false;
          }
          ConnectionPatternTypePage.this.m_savedPorts[0] = ConnectionPatternTypePage.this.m_portTypeCmbs[0].getText();
          ConnectionPatternTypePage.this.rePopulateAll();
          validate();
          ConnectionPatternTypePage.this.m_populateFreeze = false;
        } else if (ConnectionPatternTypePage.this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
          validate();
        }
      }
    });

    this.m_roleTypeCmbs[0] = new Combo(container, SWT.READ_ONLY);
    GridData gridData_12 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    this.m_roleTypeCmbs[0].setLayoutData(gridData_12);
    this.m_roleTypeCmbs[0].addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (!ConnectionPatternTypePage.this.m_populateFreeze && ConnectionPatternTypePage.this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
          ConnectionPatternTypePage.this.m_populateFreeze = true;
          if (!ConnectionPatternTypePage.this.m_roleTypeCmbs[0].getText().equals(CHOICE_SELECTION)) {
            ConnectionPatternTypePage.this.m_roleChanged[0] = true;
          } else {
            ConnectionPatternTypePage.this.m_roleChanged[0] = false;
          }
          ConnectionPatternTypePage.this.m_savedRoles[0] = ConnectionPatternTypePage.this.m_roleTypeCmbs[0].getText();
          ConnectionPatternTypePage.this.rePopulateAll();
          validate();
          ConnectionPatternTypePage.this.m_populateFreeze = false;
        } else if (ConnectionPatternTypePage.this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
          validate();
        }
      }
    });

    this.m_connectorTypeCmb = new Combo(container, SWT.READ_ONLY);
    GridData gridData_13 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    this.m_connectorTypeCmb.setLayoutData(gridData_13);
    this.m_connectorTypeCmb.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (!ConnectionPatternTypePage.this.m_populateFreeze && ConnectionPatternTypePage.this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
          ConnectionPatternTypePage.this.m_populateFreeze = true;
          if (!ConnectionPatternTypePage.this.m_connectorTypeCmb.getText().equals(CHOICE_SELECTION)) {
            ConnectionPatternTypePage.this.m_connChanged = true;
          } else {
            ConnectionPatternTypePage.this.m_connChanged = false;
          }
          ConnectionPatternTypePage.this.m_savedConn = ConnectionPatternTypePage.this.m_connectorTypeCmb.getText();
          ConnectionPatternTypePage.this.rePopulateAll();
          validate();
          ConnectionPatternTypePage.this.m_populateFreeze = false;
        } else if (ConnectionPatternTypePage.this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
          validate();
        }
      }
    });

    this.m_roleTypeCmbs[1] = new Combo(container, SWT.READ_ONLY);
    GridData gridData_14 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    this.m_roleTypeCmbs[1].setLayoutData(gridData_14);
    this.m_roleTypeCmbs[1].addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (!ConnectionPatternTypePage.this.m_populateFreeze && ConnectionPatternTypePage.this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
          ConnectionPatternTypePage.this.m_populateFreeze = true;
          if (!ConnectionPatternTypePage.this.m_roleTypeCmbs[1].getText().equals(CHOICE_SELECTION)) {
            ConnectionPatternTypePage.this.m_roleChanged[1] = true;
          } else {
            ConnectionPatternTypePage.this.m_roleChanged[1] = false;
          }
          ConnectionPatternTypePage.this.m_savedRoles[1] = ConnectionPatternTypePage.this.m_roleTypeCmbs[1].getText();
          ConnectionPatternTypePage.this.rePopulateAll();
          validate();
          ConnectionPatternTypePage.this.m_populateFreeze = false;
        } else if (ConnectionPatternTypePage.this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW) {
          validate();
        }
      }
    });

    this.m_portTypeCmbs[1] = new Combo(container, SWT.READ_ONLY);
    GridData gridData_15 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
    this.m_portTypeCmbs[1].setLayoutData(gridData_15);
    this.m_portTypeCmbs[1].addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (!ConnectionPatternTypePage.this.m_populateFreeze && ConnectionPatternTypePage.this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
          ConnectionPatternTypePage.this.m_populateFreeze = true;
          if (!ConnectionPatternTypePage.this.m_portTypeCmbs[1].getText().equals(CHOICE_SELECTION)) {
            ConnectionPatternTypePage.this.m_portChanged[1] = true;
          } else {
            ConnectionPatternTypePage.this.m_portChanged[1] = false;
          }
          ConnectionPatternTypePage.this.m_savedPorts[1] = ConnectionPatternTypePage.this.m_portTypeCmbs[1].getText();
          ConnectionPatternTypePage.this.rePopulateAll();
          validate();
          ConnectionPatternTypePage.this.m_populateFreeze = false;
        } else if (ConnectionPatternTypePage.this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
          validate();
        }
      }
    });

    if (this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
      this.m_compTypeCmbs[1] = new Combo(container, SWT.READ_ONLY);
      GridData gridData_16 = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
      this.m_compTypeCmbs[1].setLayoutData(gridData_16);
      this.m_compTypeCmbs[1].addSelectionListener(new SelectionAdapter() {
        @Override
        public void widgetSelected(SelectionEvent e) {
          if (ConnectionPatternTypePage.this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW) {
            validate();
          }
        }
      });
    }

    // The radio group appears only when the user resolves an ambiguity among several patterns;
    // m_radOneTime starts selected, so determineSticky defaults to one-time use.
    if (this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS && this.m_generalConnect) {
      Group group = new Group(container, SWT.NONE);
      GridData gridData_17 = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
      gridData_17.verticalSpan = 2;
      gridData_17.horizontalSpan = 5;
      group.setLayoutData(gridData_17);
      group.setLayout(new GridLayout());

      this.m_radOneTime = new Button(group, SWT.RADIO);
      this.m_radOneTime.setSelection(true);
      GridData gridData_18 = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
      this.m_radOneTime.setLayoutData(gridData_18);
      this.m_radOneTime.setText("Use this rule this one time");

      this.m_radStay = new Button(group, SWT.RADIO);
      GridData gridData1 = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
      this.m_radStay.setLayoutData(gridData1);
      this.m_radStay.setText("Continue using rule until smart connection is deselected");
    }

    // First fill of the port, role and connector combos, run while m_populateFreeze is still true.
    populatePortDD(0);
    populatePortDD(1);
    populateRoleDD(0);
    populateRoleDD(1);
    populateConnectors();

    // Cleared only after the first fill, so user picks from now on run the AMBIGUOUS narrowing in
    // the listeners.
    this.m_populateFreeze = false;

    // Component combos are filled last and only where they exist.
    if (this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.AMBIGUOUS) {
      populateCompDDs();
    }

    // Sets the initial completeness so Next reflects the default selections.
    validate();
  }

  @SuppressWarnings("unchecked")
  private void populateCompDDs() {
    int[] selectIndex = new int[2];
    selectIndex[0] = 0;
    selectIndex[1] = 0;

    // Both component combos list every component type suitable in the context element, sorted by
    // name.
    Set<IAcmeComponentType> allComps = (Set<IAcmeComponentType>) ModelHelper.gatherSuitableTypes(this.m_context, AcmeCategory.ACME_COMPONENT_TYPE);
    List<IAcmeComponentType> sortedComps = new ArrayList<IAcmeComponentType>();
    for (IAcmeElementType type : allComps) {
      sortedComps.add((IAcmeComponentType)type);
    }
    Collections.sort(sortedComps, new Utils.AcmeElementNameComparator());

    // Only NEW mode starts with the placeholder, forcing an explicit choice; every mode then
    // offers Any, which setValues turns into an empty string.
    if (this.m_createNewRule == ConnectionPatternModT.NEW) {
      this.m_compTypeCmbs[0].add(CHOICE_SELECTION);
      this.m_compTypeCmbs[1].add(CHOICE_SELECTION);
    }

    this.m_compTypeCmbs[0].add("Any");
    this.m_compTypeCmbs[1].add("Any");

    for (int i = 0; i < allComps.size(); i++) {
      this.m_compTypeCmbs[0].add(sortedComps.get(i).getName());
      this.m_compTypeCmbs[1].add(sortedComps.get(i).getName());

      // If we are modifying a rule, select the component types of that rule
      if (this.m_modPattern != null) {
        for (int j = 0; j < 2; j++) {
          try {
            IAcmeComponentType cboVal = sortedComps.get(i);
            IAcmeComponentType savedRule = this.m_modPattern.getAssociations()[j].getComponentType();
            if (cboVal.equals(savedRule)) {
              selectIndex[j] = i + 1;
            }
          } catch (ConnectionPatternUnresolvedException e) {
            Debug.errorln(e);
          }
        }
      }
    }
    this.m_compTypeCmbs[0].select(selectIndex[0]);
    this.m_compTypeCmbs[1].select(selectIndex[1]);
  }

  @SuppressWarnings("unchecked")
  private void populatePortDD(int i) {
    int selectIndex = 0;

    int counter = 0;
    this.m_portTypeCmbs[i].removeAll();
    // True only for the connector end. Example: m_connSource true gives (i != 1) && true, so side
    // 0 alone gets N/A; m_connSource false gives true && (i != 0), so side 1 alone does.
    if (this.m_connectorConn && ((!this.m_connSource || i != 1) && (this.m_connSource || i != 0))) {
      this.m_portTypeCmbs[i].add("N/A");
      this.m_portTypeCmbs[i].select(0);
    } else {

      // Names of every suitable port type; used below when the side is open to any port.
      Set<IAcmePortType> allPorts = (Set<IAcmePortType>) ModelHelper.gatherSuitableTypes(this.m_context, AcmeCategory.ACME_PORT_TYPE);
      Vector<String> portsHolder = extractTypeStrings(allPorts);

      // MODIFY skips the candidate list and relies on m_allPortsFlag, forced true, to list every
      // port type.
      if (!(this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.MODIFY)) {
        // The placeholder is added only in NEW mode, and only when a choice is open: several
        // candidates, an earlier user pick, or a pattern that accepts any port.
        if ((this.m_portChanged[i] || this.m_portTypes[i].size() > 1 || this.m_allPortsFlag[i]) && this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW) {
          this.m_portTypeCmbs[i].add(CHOICE_SELECTION);
        }

        // With no candidates and a saved concrete pick, the combo keeps just that saved text as
        // its only item.
        if (!(this.m_portTypes[i].size() == 0) || this.m_savedPorts[i].equals(CHOICE_SELECTION)) {
          counter = 0;

          for (IAcmePortType portType : this.m_portTypes[i]) {
            // Drop this port type from the list of all ports so it isn't added twice
            if (this.m_createNewRule == ConnectionPatternModT.AMBIGUOUS) {
              portsHolder.remove(portType.getName());
            }

            try {
              // If we are modifying a rule, select the port type of that rule
              if (this.m_modPattern != null) {
                IAcmePortType savedRule;
                savedRule = this.m_modPattern.getAssociations()[i].getPortType();
                if (portType.equals(savedRule)) {
                  // In NEW mode the index is shifted by one to step past the placeholder added
                  // first.
                  selectIndex = this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW ? counter + 1 : counter;
                }
              }

              this.m_portTypeCmbs[i].add(portType.getName());

              // Keep the port type under its name
              this.m_portTypeCmbs[i].setData(portType.getName(), portType);

              counter++;
            } catch (ConnectionPatternUnresolvedException e) {
              Debug.errorln(e);
            }

          }
        } else {
          this.m_portTypeCmbs[i].add(this.m_savedPorts[i]);
        }
      }

      // A wildcard side appends every suitable port type; counter continues from the candidate
      // section so it still matches item positions.
      if (this.m_allPortsFlag[i]) {
        for (String temp : portsHolder) {
          this.m_portTypeCmbs[i].add(temp);

          try {
            // If we are modifying a rule, select the port type of that rule
            if (this.m_modPattern != null) {

              IAcmePortType savedRule;
              savedRule = this.m_modPattern.getAssociations()[i].getPortType();
              // In MODIFY no candidate items precede this loop, so counter equals the item index.
              // Example: items P1, P2, P3 with saved port P2 select index 1.
              if (temp.equals(savedRule.getName())) {
                selectIndex = counter;
              }
            }
          } catch (ConnectionPatternUnresolvedException e) {
            Debug.errorln(e);
          }
          counter++;

        }
      }

      // When modifying, the computed index wins; otherwise index 1 is chosen after a user pick and
      // index 0 before one.
      if (this.m_modPattern != null) {
        this.m_portTypeCmbs[i].select(selectIndex);
      } else {
        this.m_portTypeCmbs[i].select(this.m_portChanged[i] ? 1 : 0);
      }
    }

  }

  /**
   * Collects the name of each type in the set's iteration order; the list is not sorted.
   */
  private Vector<String> extractTypeStrings(Set allPorts) {
    Vector<String> ret = new Vector<String>();
    for (Object o : allPorts) {
      ret.add(((IAcmeType)o).getName());
    }
    return ret;
  }

  @SuppressWarnings("unchecked")
  private void populateRoleDD(int i) {
    int selectIndex = 0;

    int counter = 0;
    this.m_roleTypeCmbs[i].removeAll();
    // Same connector-end test as populatePortDD: the connector side offers only N/A.
    if (this.m_connectorConn && ((!this.m_connSource || i != 1) && (this.m_connSource || i != 0))) {
      this.m_roleTypeCmbs[i].add("N/A");
      this.m_roleTypeCmbs[i].select(0);
    } else {

      Set<IAcmeRoleType> allRoles = (Set<IAcmeRoleType>) ModelHelper.gatherSuitableTypes(this.m_context, AcmeCategory.ACME_ROLE_TYPE);
      Vector<String> rolesHolder = extractTypeStrings(allRoles);

      if (!(this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.MODIFY)) {
        // The placeholder rule for roles has no wildcard case: only several candidates or an
        // earlier user pick add it, and only in NEW mode.
        if ((this.m_roleChanged[i] || this.m_roleTypes[i].size() > 1) && this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW) {
          this.m_roleTypeCmbs[i].add(CHOICE_SELECTION);
        }

        counter = 0;
        for (IAcmeRoleType temp : this.m_roleTypes[i]) {
          this.m_roleTypeCmbs[i].add(temp.getName());

          try {
            // If we are modifying a rule, select the role type of that rule
            if (this.m_modPattern != null) {
              IAcmeRoleType savedRule;
              savedRule = this.m_modPattern.getAssociations()[i].getRoleType();
              if (temp.equals(savedRule)) {
                // In NEW mode the index is shifted past the placeholder; in AMBIGUOUS mode
                // candidates start at index 0.
                selectIndex = this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW ? counter + 1 : counter;
              }
            }
            counter++;
          } catch (ConnectionPatternUnresolvedException e) {
            Debug.errorln(e);
          }

        }
      }

      // When modifying, offer every role type in the drop down menu
      if (this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.MODIFY) {
        for (String temp : rolesHolder) {
          this.m_roleTypeCmbs[i].add(temp);

          // If we are modifying a rule, select the role type of that rule
          if (this.m_modPattern != null) {
            try {
              IAcmeRoleType savedRule = this.m_modPattern.getAssociations()[i].getRoleType();
              if (temp.equals(savedRule.getName())) {
                selectIndex = counter;
              }
            } catch (ConnectionPatternUnresolvedException e) {
              Debug.errorln(e);
            }
          }
          counter++;

        }
      }

      // Without a pattern being modified, index 1 follows a user pick and index 0 otherwise.
      if (this.m_modPattern != null) {
        this.m_roleTypeCmbs[i].select(selectIndex);
      } else {
        this.m_roleTypeCmbs[i].select(this.m_roleChanged[i] ? 1 : 0);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private void populateConnectors() {
    int selectIndex = 0;

    int counter = 0;
    this.m_connectorTypeCmb.removeAll();

    // Connector types have no N/A case; both ends share this single combo.
    Set<IAcmeConnectorType> allConnectors = (Set<IAcmeConnectorType>) ModelHelper.gatherSuitableTypes(this.m_context, AcmeCategory.ACME_CONNECTOR_TYPE);
    Vector<String> connectorsHolder = extractTypeStrings(allConnectors);

    // Outside MODIFY the combo lists the candidate connector types, with the placeholder first in
    // NEW mode when more than one is possible or the user already picked.
    if (!(this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.MODIFY)) {
      if ((this.m_connChanged || this.m_connectorTypes.size() > 1) && this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW) {
        this.m_connectorTypeCmb.add(CHOICE_SELECTION);
      }

      counter = 0;
      for (IAcmeConnectorType temp : this.m_connectorTypes) {
        this.m_connectorTypeCmb.add(temp.getName());

        try {
          // If we are modifying a rule, select the connector type of that rule
          if (this.m_modPattern != null) {
            IAcmeConnectorType savedRule;
            savedRule = this.m_modPattern.getConnectorType();
            if (temp.equals(savedRule)) {
              // counter + 1 assumes the placeholder sits at index 0.
              selectIndex = counter + 1;
            }
          }
          counter++;
        } catch (ConnectionPatternUnresolvedException e) {
          Debug.errorln(e);
        }

      }
    } else {
      // MODIFY lists every suitable connector type, and the index equals counter because nothing
      // precedes it.
      for (String temp : connectorsHolder) {
        this.m_connectorTypeCmb.add(temp);

        // If we are modifying a rule, select the connector type of that rule
        if (this.m_modPattern != null) {
          try {
            IAcmeConnectorType savedRule;
            savedRule = this.m_modPattern.getConnectorType();
            if (temp.equals(savedRule.getName())) {
              selectIndex = counter;
            }
          } catch (ConnectionPatternUnresolvedException e) {
            Debug.errorln(e);
          }
        }
        counter++;

      }
    }

    // Same selection rule as the port and role combos.
    if (this.m_modPattern != null) {
      this.m_connectorTypeCmb.select(selectIndex);
    } else {
      this.m_connectorTypeCmb.select(this.m_connChanged ? 1 : 0);
    }
  }

  /**
   * Clears the per-combo change flags so the populate methods fall back to selecting index 0.
   */
  private void resetAllFlags() {
    for (int i = 0; i < 2; i++) {
      this.m_portChanged[i] = false;
      this.m_roleChanged[i] = false;
    }
    this.m_connChanged = false;
  }

  private void rePopulateAll() {
    // The first pass refills the combos from every pattern without clearing the wildcard flags, so
    // the saved picks are present as items again.
    parseRules(this.m_patterns, false);
    populatePortDD(0);
    populatePortDD(1);
    populateRoleDD(0);
    populateRoleDD(1);
    populateConnectors();
    // Puts the user's saved picks back; this must run before calcValidRules, which reads the combo
    // texts to filter the patterns.
    resetSelections();

    // calcValidRules re-parses only the matching patterns, and the second fill shows the narrowed
    // lists.
    calcValidRules(this.m_patterns);
    populatePortDD(0);
    populatePortDD(1);
    populateRoleDD(0);
    populateRoleDD(1);
    populateConnectors();
  }

  private void calcValidRules(Collection<ConnectionPattern> rules) {
    Vector<ConnectionPattern> ret = new Vector<ConnectionPattern>();

    // A pattern survives only if both sides and the connector agree with the current combo texts,
    // where the placeholder, N/A, or a null port type in the pattern count as matches.
    for (ConnectionPattern thisRule : rules) {
      try {
        PortRoleAssociation[] assocs = thisRule.getAssociations();

        for (int i = 0; i < 2; i++) {
          PortRoleAssociation assoc = assocs[i];
          // A concrete port pick that differs from the pattern's port rejects the pattern; setting
          // i to 2 ends the side loop without adding it. Example: combo 0 shows A and the
          // pattern's source port is B, so the pattern is dropped; a null source port would pass.
          if (!this.m_portTypeCmbs[i].getText().equals(CHOICE_SELECTION) && assoc.getPortType() != null && !this.m_portTypeCmbs[i].getText().equals(assoc.getPortType().getName()) && !this.m_portTypeCmbs[i].getText().equals("N/A")) {
            i = 2;
          } else if (!this.m_roleTypeCmbs[i].getText().equals(CHOICE_SELECTION) && !this.m_roleTypeCmbs[i].getText().equals(assoc.getRoleType().getName()) && !this.m_roleTypeCmbs[i].getText().equals("N/A")) {
            i = 2;
          }

          else if (i == 1 && (this.m_connectorTypeCmb.getText().equals(CHOICE_SELECTION) || this.m_connectorTypeCmb.getText().equals(thisRule.getConnectorType().getName()))) {
            ret.add(thisRule);
          }
        }
      } catch (ConnectionPatternUnresolvedException e) {
        // An unresolved pattern is logged and left out of the surviving set.
        Debug.errorln(e);
      }

    }

    // resetFlags is true so the wildcard flags reflect only the surviving patterns.
    parseRules(ret, true);
  }

  // See if the saved selections can be put back in place
  private void resetSelections() {
    // Each combo selects the item equal to its saved text; if no item matches, the current
    // selection stays, and with duplicate names the last match wins.
    for (int j = 0; j < 2; j++) {
      for (int i = 0; i < this.m_portTypeCmbs[j].getItems().length; i++) {
        if (this.m_portTypeCmbs[j].getItem(i).equals(this.m_savedPorts[j])) {
          this.m_portTypeCmbs[j].select(i);
        }
      }

      for (int i = 0; i < this.m_roleTypeCmbs[j].getItems().length; i++) {
        if (this.m_roleTypeCmbs[j].getItem(i).equals(this.m_savedRoles[j])) {
          this.m_roleTypeCmbs[j].select(i);
        }
      }

    }

    for (int i = 0; i < this.m_connectorTypeCmb.getItems().length; i++) {
      if (this.m_connectorTypeCmb.getItem(i).equals(this.m_savedConn)) {
        this.m_connectorTypeCmb.select(i);
      }
    }

  }

  private void validate() {
    // Complete only when none of the five central combos shows the placeholder and, in NEW mode,
    // neither component combo does either; MODIFY and AMBIGUOUS never read the component combos
    // here.
    if (!(this.m_portTypeCmbs[0].getText().equals(CHOICE_SELECTION) || this.m_portTypeCmbs[1].getText().equals(CHOICE_SELECTION) || this.m_roleTypeCmbs[0].getText().equals(CHOICE_SELECTION)
        || this.m_roleTypeCmbs[1].getText().equals(CHOICE_SELECTION) || this.m_connectorTypeCmb.getText().equals(CHOICE_SELECTION)) && !(this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW && this.m_compTypeCmbs[0].getText().equals(CHOICE_SELECTION)) && !(this.m_createNewRule == ConnectionPatternWizard.ConnectionPatternModT.NEW && this.m_compTypeCmbs[1].getText().equals(CHOICE_SELECTION))) {
      setPageComplete(true);
    } else {
      setPageComplete(false);
    }
  }

  /**
   * Reads the radio group created in createControl only for AMBIGUOUS mode with several patterns.
   */
  public int determineSticky() {
    if (this.m_radOneTime.getSelection()) {
      return USE_RULE_ONE_TIME;
    }
    return USE_RULE_STICKY;
  }

  public void setValues() {
    // The sticky choice is read only when the radio group was offered; otherwise m_selectionRad
    // keeps its default of 0, equal to USE_RULE_ONE_TIME.
    if (this.m_createNewRule != ConnectionPatternWizard.ConnectionPatternModT.NEW) {
      if (this.m_generalConnect) {
        this.m_selectionRad = determineSticky();
      }
    }
    this.m_selectionPorts[0] = this.m_portTypeCmbs[0].getText();
    this.m_selectionPorts[1] = this.m_portTypeCmbs[1].getText();
    this.m_selectionRoles[0] = this.m_roleTypeCmbs[0].getText();
    this.m_selectionRoles[1] = this.m_roleTypeCmbs[1].getText();
    this.m_selectionConn = this.m_connectorTypeCmb.getText();
    // Outside AMBIGUOUS mode the component picks are also recorded, with Any stored as an empty
    // string, and handed to the wizard's name page.
    if (this.m_createNewRule != ConnectionPatternModT.AMBIGUOUS) {
      this.m_selectionComps[0] = this.m_compTypeCmbs[0].getText().equals("Any") ? "" : this.m_compTypeCmbs[0].getText();
      this.m_selectionComps[1] = this.m_compTypeCmbs[1].getText().equals("Any") ? "" : this.m_compTypeCmbs[1].getText();
      ConnectionPatternWizard wizard = (ConnectionPatternWizard) getWizard();
      wizard.getNamePage().setChosenComps(this.m_selectionComps);
    }
  }

  /**
   * JFace calls getNextPage both on Next and when deciding whether Next can be enabled, so
   * setValues may run many times; each run overwrites the selection fields with the current combo
   * texts.
   */
  @Override
  public IWizardPage getNextPage() {
    setValues();
    return super.getNextPage();
  }

  /**
   * The getters return the arrays held by the page, filled by setValues.
   */
  public String[] getSelectionComps() {
    return this.m_selectionComps;
  }

  public String getSelectionConn() {
    return this.m_selectionConn;
  }

  public String[] getSelectionPorts() {
    return this.m_selectionPorts;
  }

  public int getSelectionRad() {
    return this.m_selectionRad;
  }

  public String[] getSelectionRoles() {
    return this.m_selectionRoles;
  }

}
