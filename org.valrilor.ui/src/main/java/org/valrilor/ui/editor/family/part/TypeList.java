/*
 * Shows the element types of one category from an Acme family as a sortable, two-column table
 * (icon, name) with New and Remove buttons beside it. Setting a family makes it the viewer input;
 * the content provider then picks the type set that matches the category, and the label provider
 * fetches each type's small icon. Fetching an icon registers this list as a change listener on
 * that visualization, so later visualization changes refresh the table. Table selections are
 * forwarded to the parent dispatcher. Removals are sent as one compound command, and listener
 * registrations are undone when the widget is disposed.
 */
package org.valrilor.ui.editor.family.part;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.CommandHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.command.ValriLorCompoundCommand;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.Visualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.util.Constants;
import org.valrilor.ui.editor.diagram.util.IManagedImageListener;
import org.valrilor.ui.editor.diagram.util.ManagedImage;
import org.valrilor.ui.editor.family.FamilyEditor;
import org.valrilor.ui.editor.family.ISelectionDispatcher;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A viewer for the element types of a family in one category.
 */

public class TypeList extends Composite implements IManagedImageListener, IPropertyChangeListener, ControlListener {
	
	/**
	 * The SWT table owned by the viewer, kept so listeners can read item selections and data
	 * directly.
	 */
	private Table m_table;
	private TableViewer m_typesViewer;
	/**
	 * Column indices shared by column creation and the label provider, so the icon column is
	 * always first and the name column second.
	 */
	private final static int VIS_COLUMN = 0;
	private final static int NAME_COLUMN = 1;

	
	/**
	 * Orders types by name ignoring case, so "port" and "Port" sort together; pairs that are not
	 * both element types fall back to the default viewer ordering.
	 */
	class Sorter extends ViewerSorter {
		
		public int compare(Viewer viewer, Object e1, Object e2) {
			if ( ! ( e1 instanceof IAcmeElementType && e2 instanceof IAcmeElementType ) ) {
				return super.compare(viewer,e1,e2);
			}
			IAcmeElementType type2 = (IAcmeElementType)e2;
			IAcmeElementType type1 = (IAcmeElementType)e1;
			return String.CASE_INSENSITIVE_ORDER.compare(type1.getName(),type2.getName());
		}
		
	}
	
	/**
	 * Every visualization this list has registered with, kept so the dispose listener can
	 * unregister each one.
	 */
	private Set<ElementVisualization> m_visListeningTo = new HashSet<ElementVisualization> ();
	
	/**
	 * Delete is built in makeActions; New is looked up from the editor by category, so its
	 * behaviour lives in the editor.
	 */
	protected IAction m_deleteTypeAction;
	protected IAction m_newTypeAction;
	
	/**
	 * Fixed at construction; it decides which of the family's type sets the table shows and which
	 * editor action "New..." runs.
	 */
	private final AcmeCategory m_category;
	
	/**
	 * A nested label provider that identifies the type
	 */
	class TableLabelProvider extends LabelProvider implements ITableLabelProvider {

		/**
		 * Get the text for the column.
		 * No actual text for the visualization column, icon only;
		 * the name column shows the type name.
		 */
		public String getColumnText(Object element, int columnIndex) {
			String result = "";
			switch (columnIndex) {
			case VIS_COLUMN: 
				result = "" ;
				break;
			case NAME_COLUMN: 
				result = ((IAcmeElementType)element).getName() ;
				break;
			default:
				result = "" ;
			}	
			return result;
		}
		
		/**
		 * Only the icon column gets an image. A type with no visualization shows no icon.
		 * Otherwise the visualization is recorded and listened to before its small image for this
		 * type is returned.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			if(columnIndex == VIS_COLUMN ) {
				ElementVisualization visualization = VisualizationManager.getVisualization((IAcmeElementType)element);
				if ( visualization == null ) {
					return null;
				}
				addVisListeningTo(visualization);
				ManagedImage image = visualization.getSmallImage((IAcmeElementType)element);
				// If the image is disposed then we got a bad one.
				if(image.isDisposed())
					throw new RuntimeException("Image is disposed!");
				// get the image
				return image.getImage();
			}
			return null;
		}
	}
	
	/**
	 * Turns the viewer input into the rows to show; it keeps no state, so dispose and inputChanged
	 * have nothing to do.
	 */
	class ContentProvider implements IStructuredContentProvider {
		public ContentProvider() {
			super();
		}

		public void dispose() {

		}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {

		}

		/**
		 * For a family, the category picks the component, connector, port or role types, and any
		 * other category falls back to the generic element types. Any other input, such as the
		 * placeholder Object set in the constructor, yields Constants.EMPTY_ELEMENTS, so the table
		 * stays empty until setFamily is called.
		 */
		public Object[] getElements(Object inputElement) {
			if ( inputElement instanceof IAcmeFamily ) {
				IAcmeFamily family = (IAcmeFamily) inputElement;
				Set<? extends IAcmeElementType> types = new HashSet<IAcmeElementType> ();
				switch(m_category) {
				case ACME_COMPONENT_TYPE:
					types = family.getComponentTypes(); break;
				case ACME_CONNECTOR_TYPE: 
					types = family.getConnectorTypes(); break;
				case ACME_PORT_TYPE:
					types = family.getPortTypes(); break;
				case ACME_ROLE_TYPE:
					types = family.getRoleTypes(); break;
				default: types = family.getGenericElementTypes(); break;
				}
				return types.toArray();
			} else {
				return Constants.EMPTY_ELEMENTS;
			}
		}
	}

	/**
	 * Constructor for TypeList.
	 * 
	 * @param parent
	 * @param style
	 * @param category
	 * @param parentPage
	 * @param editor
	 */
	public TypeList(Composite parent, int style, AcmeCategory category, ISelectionDispatcher parentPage,
			FamilyEditor editor) {
		// The layout has two columns: the table on the left and the vertical button strip on the
		// right.
		super(parent, style);
		
		this.m_category = category;
		this.m_parentDispatcher = parentPage;
		this.m_familyEditor = editor;
		
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		this.setLayout(gridLayout);

		// The toolkit gives this composite, the table and the buttons the forms look and painted
		// borders.
		FormToolkit toolkit = new FormToolkit(Display.getCurrent());
		toolkit.adapt(this);
		toolkit.paintBordersFor(this);

		// MULTI lets several types be selected at once, which the delete action and the selection
		// dispatch both handle.
		m_typesViewer = new TableViewer(this, SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		
		// Sorter, label and content providers are set before any input, so the first setInput
		// already uses them.
		m_typesViewer.setSorter(new Sorter());
		m_typesViewer.setLabelProvider(new TableLabelProvider());
		m_typesViewer.setContentProvider(new ContentProvider());
		// Placeholder input until a family is set.
		m_typesViewer.setInput(new Object() );
		m_table = m_typesViewer.getTable();
		
		m_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		// Pressing Delete in the table runs the same action as the Remove button; the listener
		// reads the action field only when fired, after makeActions has assigned it.
		m_table.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if(e.character == SWT.DEL)
					m_deleteTypeAction.run();
			}

		});
		// Gathers the data of every selected item, the element types filled in by the viewer, into
		// one structured selection for the parent dispatcher. An empty selection is not forwarded.
		m_table.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// This should only be called when a Type is selected
				// so the following should be safe
				if(m_table.getSelectionCount() > 0) {
					TableItem[] items = m_table.getSelection();
					Object[] selectedTypes = new Object[items.length];
					for(int i = 0; i < items.length; i++)
						selectedTypes[i] = items[i].getData();
					StructuredSelection typesSelection = new StructuredSelection(selectedTypes);
					m_parentDispatcher.dispatchNewSelection(typesSelection);
				}
			}
		});
		
		m_table.setLinesVisible(true);
		// Columns are created at the fixed indices so they line up with the label provider's
		// switch.
		TableColumn visCol = new TableColumn(m_table, SWT.LEFT, VIS_COLUMN);
		TableColumn nameCol = new TableColumn(m_table, SWT.LEFT, NAME_COLUMN);
		
		visCol.addControlListener(this);
		nameCol.addControlListener(this);

		ColumnLayoutData visLayout;
		
		// On Mac the icon column gets a fixed 50 pixels; elsewhere it gets weight 10 with a
		// 25-pixel minimum. Against the name column's weight 90, that is about a tenth of the
		// width.
		if (!AcmeUIPlugin.MAC_PLATFORM)
			visLayout = new ColumnWeightData(10, 25, false);
		else
			visLayout = new ColumnPixelData (50, false);
		
		ColumnLayoutData nameLayout = new ColumnWeightData(90, 150, false);
		TableLayout layout = new TableLayout();
		layout.addColumnData(visLayout);
		layout.addColumnData(nameLayout);
		
		m_table.setLayout(layout);
		toolkit.adapt(m_table, true, true);

		
		// The button strip stacks New, Remove and Rename vertically with FillLayout.
		Composite decor = toolkit.createComposite(this, SWT.NONE);

		decor.setLayout(new FillLayout(SWT.VERTICAL));
		toolkit.paintBordersFor(decor);

		Button newBtn = toolkit.createButton(decor, "New...", SWT.NONE);
		newBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				m_newTypeAction.run();
			}
		});

		Button removeBtn = toolkit.createButton(decor, "Remove", SWT.NONE);
		removeBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				m_deleteTypeAction.run();
			}
		});

		Button renameBtn = toolkit.createButton(decor, "Rename...", SWT.NONE);
		// Renaming is not supported yet.
		renameBtn.setEnabled(false);

		// A parent disposing its children does not call dispose on them, but tells this listener.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				// Undoes every registration made by addVisListeningTo, so visualization changes no
				// longer reach a disposed list.
				for(ElementVisualization vis : m_visListeningTo)
					VisualizationManager.removeChangeListener(vis,TypeList.this);
			}
		});

		// Runs last, after the table and buttons exist; the button and key listeners only reach
		// the actions when fired.
		makeActions();
	}
	
	/**
	 * Called from getColumnImage on each icon fetch; the set records the visualization for
	 * unregistration on dispose.
	 */
	public void addVisListeningTo(ElementVisualization visualization) {
		this.m_visListeningTo.add(visualization);
		VisualizationManager.addChangeListener(visualization,this);
	}
	
	private ISelectionDispatcher m_parentDispatcher;
	private IAcmeFamily m_family;
	private final FamilyEditor m_familyEditor;
	/**
	 * The delete action reads the viewer selection at run time. It builds one remove-type command
	 * per selected element type against the current family and skips other objects. All of them
	 * run as a single compound command labelled "Remove types".
	 */
	private void makeActions() {
		m_deleteTypeAction = new Action() {
			public void run() {
				ISelection isel = m_typesViewer.getSelection();
				if(! (isel instanceof IStructuredSelection))
					return;
				IStructuredSelection sel = (IStructuredSelection)isel;
				Iterator it = sel.iterator();
				List<IAcmeCommand<?>> commands = new LinkedList<IAcmeCommand<?>> ();
				while(it.hasNext()) {
					Object obj = it.next();
					if(! (obj instanceof IAcmeElementType))
						continue;
					IAcmeElementType type = (IAcmeElementType)obj;
					IAcmeCommand<?> cmd = CommandHelper.generateRemoveTypeCommand(m_family, type);
					commands.add(cmd);
				}
				
				ValriLorCompoundCommand ccmd = ValriLorCompoundCommand.generateValriLorCompoundCommand(commands, "Remove types");
				EclipseHelper.execute(ccmd);
			}
				
		};
		
		// The New action comes from the editor, keyed by the category's string form.
		m_newTypeAction = m_familyEditor.getAction(m_category.toString());
	}
	
	protected void checkSubclass() {
		// Allow subclassing of Composite.
	}
	
	public void imageDisposed(ManagedImage image) {
	}

	public void controlMoved(ControlEvent e) {
		
	}

	/**
	 * Both column listeners end here; resizes are checked for a TableColumn source but cause no
	 * change.
	 */
	public void controlResized(ControlEvent e) {
		Object obj = e.getSource();
		if(obj instanceof TableColumn) {
			// Column resizes are currently ignored.
		}
	}
	
	/**
	 * Stores the family for the delete commands and makes it the viewer input, which makes the
	 * content provider reload the rows.
	 */
	public void setFamily(IAcmeFamily family) {
		this.m_family = family;
		m_typesViewer.setInput(family);
	}
	public void setSelection(IStructuredSelection selections) {
		this.m_typesViewer.setSelection(selections);
	}

	/**
	 * A visualization change normally refreshes the whole viewer, which fetches icons again
	 * through getColumnImage. Once disposed, both the old and new event values are cast to
	 * Visualization and unregistered instead.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		if(isDisposed()) {
			VisualizationManager.removeChangeListener( (Visualization) event.getOldValue() , this ) ;
			VisualizationManager.removeChangeListener ( (Visualization) event.getNewValue() , this ) ;
		} else
			m_typesViewer.refresh();
	}
}
