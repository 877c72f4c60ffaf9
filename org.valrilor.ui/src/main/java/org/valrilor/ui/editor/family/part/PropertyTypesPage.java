package org.valrilor.ui.editor.family.part;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.Debug;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.command.ValriLorCompoundCommand;
import org.valrilor.ui.editor.diagram.util.Constants;
import org.valrilor.ui.editor.family.FamilyEditor;
import org.valrilor.ui.editor.family.FamilyEditorPage;
import org.valrilor.ui.editor.family.dialog.PropertyTypeDetailInspector;
import org.valrilor.ui.util.EventUpdateAdapter;
import org.valrilor.ui.util.IUpdate;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ColumnLayout;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.internal.WorkbenchImages;

/**
 * Primary editor page for Property Types to be contained in an IAcmeFamily.
 * IAcmeFamilyies have a set of IPropertyTypes, which this page presents for
 * the edition by the user.
 */
public class PropertyTypesPage extends FamilyEditorPage
{
	/* Widgets that compose the layout */

	/**
	 * Section used to display the input to the page, a set of
	 * IPropertyTypes.
	 */
	private Section m_propertyTypesSection;
	/**
	 * TableView that holds a list of IPropertyTypes for selection.
	 */
	private TableViewer m_propertyTypeViewer;
	/**
	 * Button used to remove PropertyTypes.
	 */
	private Button m_removeBtn;
	/**
	 * Button used to add new PropertyTypes.
	 */
	private Button m_newBtn;
	/**
	 * Table that is displayed in the Section component.
	 */
	private Table m_table;
	/**
	 * Action used to remove the selected PropertyTypes.
	 */
	private IAction m_deleteTypeAction;
	/**
	 * Action used to add a new PropertyType.
	 */
	private IAction m_newTypeAction;

	/**
	 * Used to update the table viewer on notifications from the underlying
	 * model changing.
	 */
	private EventUpdateAdapter m_propertyTypeUpdateListener;

	/**
	 * Provides the details of the PropertyType selected in the TableViewer.
	 */
	private PropertyTypeDetailInspector m_propertyTypeDetails;
	/**
	 * Section used to hold the DetailsInspector for the selected
	 * PropertyType.
	 */
	private Section m_detailsSection;

	/**
	 * Default constructor. It is the developer's responsibility to call the
	 * setFamily(IAcmeFamily) method to associate this page with some family.
	 */
	public PropertyTypesPage() {
		// The listener only refreshes the viewer, so it must not fire before createFormContent has
		// built it; events of other types are ignored.
		m_propertyTypeUpdateListener = new EventUpdateAdapter(new IUpdate() {
			@Override
			public void update(AcmeEvent event) {
				PropertyTypesPage.this.m_propertyTypeViewer.refresh(true);
			}
		});
		m_propertyTypeUpdateListener.addListenedType(AcmeModelEventType.ADD_PROPERTY_TYPE);
		m_propertyTypeUpdateListener.addListenedType(AcmeModelEventType.REMOVE_PROPERTY_TYPE);
	}

	/**
	 * This constructor can be used if a PropertyTypesPage is added directly
	 * to the FamilyEditor. It will help when creating the JFaces controls.
	 * 
	 * @param editor
	 *            the FormEditor that will contain this page.
	 * @param id
	 *            the id of this page.
	 * @param title
	 *            the title of this page.
	 */
	public PropertyTypesPage(FamilyEditor editor, String id, String title) {

		super(editor, id, title);
		m_propertyTypeUpdateListener = new EventUpdateAdapter(this::update);
		addEventListenTypes(m_propertyTypeUpdateListener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.forms.editor.IFormPage#createFormContent(org.eclipse.
	 * ui.forms.IManagedForm)
	 */
	@Override
	protected void createFormContent(IManagedForm managedForm) {
		FormToolkit toolkit = managedForm.getToolkit();
		ScrolledForm form = managedForm.getForm();

		Composite body = form.getBody();

		ColumnLayout columnLayout = new ColumnLayout();
		// One column keeps the type table and the details section stacked vertically at any form
		// width.
		columnLayout.maxNumColumns = 1;
		body.setLayout(columnLayout);

		toolkit.paintBordersFor(body);

		m_propertyTypesSection = toolkit.createSection(body, Section.EXPANDED | Section.TWISTIE);
		m_propertyTypesSection.setText("Property Types");

		Composite composite = toolkit.createComposite(m_propertyTypesSection, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		composite.setLayout(gridLayout);

		toolkit.paintBordersFor(composite);
		m_propertyTypesSection.setClient(composite);

		m_propertyTypeViewer = new TableViewer(composite, SWT.MULTI | SWT.FULL_SELECTION);
		m_propertyTypeViewer.setLabelProvider(new TableLabelProvider());
		m_propertyTypeViewer.setContentProvider(new ContentProvider());
		m_table = m_propertyTypeViewer.getTable();
		m_table.setLinesVisible(true);
		m_table.setHeaderVisible(true);
		// The table spans four grid cells while the composite has only two columns, so the buttons
		// wrap onto the row below it.
		m_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 4, 1));
		m_table.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				// Clearing the selection sends no event to the details inspector or the editor, so
				// both keep the last shown type.
				if (m_table.getSelectionCount() > 0)
				{
					TableItem[] selection = m_table.getSelection();
					IAcmePropertyType[] data = new IAcmePropertyType[selection.length];
					for (int i = 0; i < selection.length; i++)
					{
						data[i] = (IAcmePropertyType) selection[i].getData();
					}

					m_propertyTypeDetails.setScope(getFamily());
					// The details inspector shows only the first selected type, while the editor
					// receives the whole multi-selection.
					m_propertyTypeDetails.setPropertyType(((IAcmePropertyType) selection[0].getData()).getTypeStructure());

					getFamilyEditor().dispatchNewSelection(new StructuredSelection(data));
				}
			}
		});

		toolkit.adapt(m_table, true, true);
		TableColumn typeCol = new TableColumn(m_table, SWT.NONE);
		typeCol.setWidth(120);
		typeCol.setText("Type");
		TableColumn defnCol = new TableColumn(m_table, SWT.NONE);
		defnCol.setWidth(120);
		defnCol.setText("Definiton");
		TableColumn descCol = new TableColumn(m_table, SWT.NONE);
		descCol.setWidth(120);
		descCol.setText("Description");

		m_newBtn = toolkit.createButton(composite, "New...", SWT.NONE);
		m_newBtn.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				m_newTypeAction.run();
			}
		});
		m_newBtn.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER, false, false));
		m_removeBtn = toolkit.createButton(composite, "Remove", SWT.NONE);
		m_removeBtn.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				m_deleteTypeAction.run();
			}
		});
		m_detailsSection = toolkit.createSection(body, Section.TWISTIE);
		m_detailsSection.setText("Property Type Details");
		Composite dComposite = new Composite(m_detailsSection, SWT.NONE);
		dComposite.setLayout(new FillLayout());

		m_propertyTypeDetails = new PropertyTypeDetailInspector(dComposite);
		m_propertyTypeDetails.setEditable(false);
		m_detailsSection.setClient(dComposite);
		m_propertyTypeDetails.adapt(toolkit);

		// A family set before the controls existed is applied again here, because setFamily
		// touches the sections and viewer, which are only now created.
		if (getFamily() != null)
		{
			setFamily(getFamily());
			m_propertyTypeDetails.setScope(getFamily());
		}

		// Actions are made after the widgets, yet the button listeners read them only when
		// clicked, so they are set by then.
		makeActions();
		hookContextMenu();
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PropertyTypePopupMenu");
		// The menu is emptied before each showing and refilled by fillContextMenu, so it follows
		// the editor's current editable state.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				PropertyTypesPage.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(this.m_propertyTypeViewer.getControl());
		this.m_propertyTypeViewer.getControl().setMenu(menu);
		// Registering lets other plug-ins add entries to the "Additions" group; without an editor
		// the menu holds only this page's actions.
		if (this.getFamilyEditor() != null) { this.getFamilyEditor().getSite().registerContextMenu(menuMgr, this.m_propertyTypeViewer); }
	}

	/**
	 * Populates the given menu manager with contents based on the current selection.
	 * 
	 * @param manager
	 */
	@SuppressWarnings("nls")
	protected void fillContextMenu(IMenuManager manager)
	{
		// Other plug-ins can contribute their actions here
		if (this.getFamilyEditor().isEditable())
		{
			manager.add(this.m_newTypeAction);
			manager.add(this.m_deleteTypeAction);
			// The group name must stay "Additions" for contributions registered against this menu
			// to find their place.
			manager.add(new Separator("Additions"));
		}
	}

	/*
	 * Creates an action to remove IPropertyTypes via the "Delete" button.
	 */
	private void makeActions()
	{
		this.m_deleteTypeAction = new Action()
		{
			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void run()
			{
				// Selected objects that are not property types are skipped; if none remain,
				// nothing runs and only the refresh happens.
				ISelection isel = PropertyTypesPage.this.m_propertyTypeViewer.getSelection();
				if (isel instanceof IStructuredSelection)
				{
					List<IAcmeCommand<?>> commands = new LinkedList<IAcmeCommand<?>>();
					IStructuredSelection iss = (IStructuredSelection) isel;
					Iterator it = iss.iterator();
					String pt = ""; //$NON-NLS-1$
					while (it.hasNext())
					{
						Object o = it.next();
						if (o instanceof IAcmePropertyType)
						{
							IAcmePropertyType propertyType = (IAcmePropertyType) o;
							// Only the last name read is kept, and it is used in the label only
							// when exactly one type is removed.
							pt = propertyType.getName();

							IAcmeCommand delPTCmd = (IAcmeCommand) getFamily().getCommandFactory().propertyTypeDeleteCommand(propertyType);

							commands.add(delPTCmd);
						}
					}

					if (!commands.isEmpty())
					{
						String label = ""; //$NON-NLS-1$
						if (commands.size() == 1)
						{
							label = "Remove type " + pt; //$NON-NLS-1$
						}
						else
						{
							label = "Remove property types"; //$NON-NLS-1$
						}
						// All deletions go into one compound command, so a single undo restores
						// every removed type.
						ValriLorCompoundCommand command = ValriLorCompoundCommand.generateValriLorCompoundCommand(commands, label);
						EclipseHelper.execute(command);
					}
				}
				PropertyTypesPage.this.m_propertyTypeViewer.refresh(true);
			}
		};
		this.m_deleteTypeAction.setText("Delete property type");
		this.m_deleteTypeAction.setToolTipText("Deletes the selected property types");
		this.m_deleteTypeAction.setImageDescriptor(WorkbenchImages.getImageDescriptor("IMG_TOOL_DELETE"));

		// The new-type action belongs to the editor; if the editor has no "NewPropType" action,
		// the New button and the menu entry receive null.
		this.m_newTypeAction = this.getFamilyEditor().getAction("NewPropType");
	}

	public void dispatchNewSelection(IStructuredSelection selection)
	{
	}

	/**
	 * Internal class used to convert an IAcmePropertyType into a table row
	 */
	class TableLabelProvider extends LabelProvider implements ITableLabelProvider
	{
		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang
		 * .Object, int)
		 */
		@Override
		@SuppressWarnings({ "nls" })
		public String getColumnText(Object element, int columnIndex)
		{
			if (element instanceof IAcmePropertyType)
			{
				try
				{
					switch (columnIndex)
					{
					case 0:
						return ((IAcmePropertyType) element).getName();
					case 1:
						// The definition column shows the type structure as Acme text; a failure
						// there is logged and the cell is left blank rather than breaking the
						// table.
						return PropertyTypesPage.this.getFamilyEditor().getLanguageHelper().propertyTypeToString(((IAcmePropertyType) element).getTypeStructure(), null);
					// The description column is never filled in and always shows an empty string.
					default:
						return "";
					}
				}
				catch (Exception e)
				{
					Debug.errorln(e);
				}
			}
			return "";
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang
		 * .Object, int)
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}
	}

	/**
	 * Content provider for the TableViewer implemented using a Table
	 * control. Accepts an IAcmeFamily instance.
	 */
	class ContentProvider implements IStructuredContentProvider
	{
		/*
		 * @see IStructuredContentProvider#getElements(Object)
		 */
		@Override
		public Object[] getElements(Object inputElement)
		{
			if (inputElement instanceof IAcmeFamily)
			{
				// The elements are an array snapshot of the family's types, so the table changes
				// only after a refresh, which the update listener triggers on add and remove
				// events.
				return ((IAcmeFamily) inputElement).getPropertyTypes().toArray();
			}
			else
				return Constants.EMPTY_ELEMENTS;
		}

		/*
		 * @see IContentProvider#dispose()
		 */
		@Override
		public void dispose()
		{

		}

		/*
		 * @see IContentProvider#inputChanged(Viewer, Object, Object)
		 */
		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
		}
	}

	@Override
	protected void addEventListenTypes(EventUpdateAdapter eventUpdater) {
		eventUpdater.addListenedType(AcmeModelEventType.ADD_PROPERTY_TYPE);
		eventUpdater.addListenedType(AcmeModelEventType.REMOVE_PROPERTY_TYPE);
	}

	public void update(AcmeEvent event) {
		this.m_propertyTypeViewer.refresh(true);
	}

	@Override
	public void setFamily(IAcmeFamily family) {
		if (getFamily() != null) {
			getFamily().removeEventListener(this.m_propertyTypeUpdateListener);
		}

		super.setFamily(family);
		// Both sections collapse when the family has no property types, and expand otherwise.
		this.m_propertyTypesSection.setExpanded(!family.getPropertyTypes().isEmpty());
		this.m_detailsSection.setExpanded(!family.getPropertyTypes().isEmpty());
		this.m_propertyTypeViewer.setInput(family);
		// The listener is moved from the previous family to the new one, so only the current
		// family's events refresh the table.
		getFamily().addEventListener(this.m_propertyTypeUpdateListener);
	}

	@Override
	public void registerKeyBindings() {
	}
}
