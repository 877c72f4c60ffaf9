package org.valrilor.ui.editor.family.part;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.core.type.IAcmeRecordType;
import org.valrilor.acme.model.scope.IAcmeScope;
import org.valrilor.acme.model.util.core.UMRecordField;
import org.valrilor.acme.model.util.core.UMRecordType;
import org.valrilor.ui.editor.diagram.util.Constants;
import org.valrilor.ui.view.element.dialog.ModifyPropertyDialog;
import org.valrilor.ui.widget.AutoApplyEditableComboBoxCellEditor;
import org.valrilor.ui.widget.AutoApplyTextCellEditor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Provides a means for editing an IAcmeRecordType instance. The editor is
 * a simple table containing the names and types of the record fields. It
 * can also be used with a <code>UMRecordType</code> instance, which is meant
 * to provide a form of editor's buffer so that the underlying record types
 * that it displays are not actually changed. 
 * @see UMRecordType 
 */
public class RecordTypeEditor extends Composite
{
	/**
	 * Viewer used to display the fields of the record.
	 */
	private TableViewer m_recordFields;
	/**
	 * Constant used to hold the names of the property fields in the table and
	 * for identifying changes to the table cells.
	 */
	private static final String[] REC_PROPERTIES = new String[] { "name", "val" };
	/**
	 * List of available IAcmeTypes.
	 */
	protected String[] m_availablePropertyTypes;
	/**
	 * This page's scope.
	 */
	private IAcmeScope m_scope;
	/**
	 * An editor's buffer for IAcmeTypes.
	 */
	UMRecordType m_newRectType = new UMRecordType(Collections.EMPTY_MAP);
	/**
	 * The table behind m_recordFields, kept for building the cell editors and columns.
	 */
	private Table recordFieldTable;

	/**
	 * Default constructor. This method will properly lay-out the widget
	 * elements on this Composite.
	 * @param parent the parent composite
	 * @param style the style bitstring
	 * @param scope IAcmeScope associated with the IAcmeRecordType being displayed
	 */
	public RecordTypeEditor(Composite parent, int style, IAcmeScope scope) {
		super(parent, style);
		m_scope = scope;
		setLayout(new FillLayout());

		this.m_recordFields = new TableViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
		m_recordFields.setLabelProvider(new RecordFieldLabelProvider());
		m_recordFields.setContentProvider(new RecordFieldContentProvider());
		m_recordFields.setCellModifier(new CellModifier());
		recordFieldTable = m_recordFields.getTable();
		// The cell editors are built during construction, so the combo's choices come from the
		// scope given to the constructor; setScope later does not rebuild them.
		m_recordFields.setCellEditors(getCellEditors(recordFieldTable));
		// These property names are what CellModifier compares against to tell the name column from
		// the type column.
		m_recordFields.setColumnProperties(REC_PROPERTIES);
		recordFieldTable.setHeaderVisible(true);
		recordFieldTable.setLinesVisible(true);
		TableColumn nameCol = new TableColumn(recordFieldTable, SWT.NONE);
		nameCol.setText("Field Name");
		TableColumn typeCol = new TableColumn(recordFieldTable, SWT.NONE);
		typeCol.setText("Field Type");
		TableLayout layout = new TableLayout();
		layout.addColumnData(new ColumnWeightData(50, false));
		layout.addColumnData(new ColumnWeightData(50, false));
		recordFieldTable.setLayout(layout);

		// The viewer starts on the empty buffer; edits always rebuild m_newRectType, even if
		// setInput showed some other record type.
		m_recordFields.setInput(m_newRectType);
	}

	/**
	 * Internal convenience method used to generate the CellEditors that are
	 *  used in this class' TableViewer
	 * 
	 * @param table - The Table for the CellEditors
	 * @return the CellEditors used to populate the Table
	 */
	private CellEditor[] getCellEditors(Table table) {
		CellEditor[] editors = new CellEditor[2];
		editors[0] = new AutoApplyTextCellEditor(table);
		m_availablePropertyTypes = ModifyPropertyDialog.getAvailablePropertyTypeNames(this.m_scope);
		editors[1] = new AutoApplyEditableComboBoxCellEditor(table, this.m_availablePropertyTypes);
		return editors;
	}

	/**
	 * Clean up.
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Check the subclass.
	 */
	protected void checkSubclass() {}

	/**
	 * @return the availablePropertyTypes
	 */
	public String[] getAvailablePropertyTypes() {
		return m_availablePropertyTypes;
	}

	/**
	 * @param availablePropertyTypes the availablePropertyTypes to set
	 */
	public void setAvailablePropertyTypes(String[] availablePropertyTypes) {
		m_availablePropertyTypes = availablePropertyTypes;
	}

	/**
	 * Returns the IAcmeScope associated with this editor
	 * @return the scope
	 */
	public IAcmeScope getScope() {
		return this.m_scope;
	}

	/**
	 * Sets the IAcmeScope associated with this editor
	 * @param scope the scope to set
	 */
	public void setScope(IAcmeScope scope) {
		this.m_scope = scope;
	}

	/**
	 * @return the newRectType, without a row whose type was chosen but that was never named
	 */
	public UMRecordType getNewRectType() {
		LinkedHashMap<String, IAcmeRecordField> namedFields = new LinkedHashMap<String, IAcmeRecordField>();
		for (IAcmeRecordField field : m_newRectType.getFields()) {
			if (!field.getName().equals("")) {
				namedFields.put(field.getName(), field);
			}
		}
		return new UMRecordType(namedFields);
	}

	/**
	 * @param newRectType the newRectType to set
	 */
	public void setNewRectType(UMRecordType newRectType) {
		m_newRectType = newRectType;
		m_recordFields.setInput(m_newRectType);
	}

	/**
	 * @param type the IAcmeRecordType
	 */
	public void setInput(IAcmeRecordType type) {
		this.m_recordFields.setInput(type);
	}

	/** If the editor is editable, then a blank line will appear and allow additional fields*/
	private boolean m_editable = true;

	/**
	 * Controls whether the editor can be modified or not
	 * @param editable
	 *            indicates whether or not the editor should be editable
	 */
	public void setEditable(boolean editable) {
		this.m_editable = editable;
	}

	/**
	 * Returns whether the editor is in editable mode.
	 * 
	 * @return m_editable
	 */
	public boolean isEditable() {
		return m_editable;
	}

	class CellModifier implements ICellModifier {
		/**
		 * @see ICellModifier#canModify(Object, String)
		 */
		@Override
		public boolean canModify(Object element, String property) {
			// Cells follow the widget's enabled state, not m_editable, which only controls whether
			// the blank row appears.
			return isEnabled();
		}

		/**
		 * @see ICellModifier#getValue(Object, String)
		 */
		@Override
		public Object getValue(Object element, String property) {
			Object value = "";
			if (element instanceof IAcmeRecordField) {
				IAcmeRecordField f = (IAcmeRecordField) element;
				if (property.equals(REC_PROPERTIES[0])) {
					value = f.getName();
				} else if (property.equals(REC_PROPERTIES[1])) {
					// The type column's value is an index into m_availablePropertyTypes; -1 means
					// no type chosen. A type name not in the list gives an index equal to the
					// array length.
					int index = 0;
					if (f.getType() == null) { // This is a "blank" for new
						// AcmeRecord case
						index = -1;
					} else {
						boolean foundType = false;
						while (index < m_availablePropertyTypes.length && !foundType) {
							if (m_availablePropertyTypes[index].equals(f.getType().getName())) {
								foundType = true;
							} else {
								index++;
							}
						}
					}
					value = index;
				}
			} else {
				if (property.equals(REC_PROPERTIES[0])) {
					value = "";
				} else {
					value = -1;
				}
			}
			return value;
		}

		/**
		 * @see ICellModifier#modify(Object, String, Object)
		 */
		@Override
		public void modify(Object element, String property, Object value) {
			if (element instanceof TableItem) {
				TableItem item = (TableItem) element;
				IAcmeRecordField f = (IAcmeRecordField) item.getData();
				if (property.equals(REC_PROPERTIES[0])) {
					// A name that another field already has is not taken, so no field is overwritten.
					for (IAcmeRecordField field : m_newRectType.getFields()) {
						if (field.getName().equals(value) && !field.getName().equals(f.getName())) {
							return;
						}
					}
					// A field with an empty name and no type is the blank row from the content
					// provider, so naming it appends a new field. Every edit rebuilds the record,
					// because map keys cannot be changed in place.
					if (f.getName().equals("") && f.getType() == null) {
						List<IAcmeRecordField> fields = new LinkedList<IAcmeRecordField>(m_newRectType.getFields());
						LinkedHashMap<String, IAcmeRecordField> newFields = new LinkedHashMap<String, IAcmeRecordField>();
						for (IAcmeRecordField field : fields) {
							newFields.put(field.getName(), field);
						}
						IAcmeRecordField newF = new UMRecordField((String) value, null, null);
						newFields.put(newF.getName(), newF);
						f = newF;
						m_newRectType = new UMRecordType(newFields);
					} else {
						List<IAcmeRecordField> fields = new LinkedList<IAcmeRecordField>(m_newRectType.getFields());
						LinkedHashMap<String, IAcmeRecordField> newFields = new LinkedHashMap<String, IAcmeRecordField>();
						// The field is looked up by its old name and stored under its new name,
						// keeping its type and position in the record.
						String oldName = f.getName();
						f = new UMRecordField((String) value, f.getType(), null);

						for (IAcmeRecordField field : fields) {
							if (field.getName().equals(oldName)) {
								newFields.put(f.getName(), f);
							} else {
								newFields.put(field.getName(), field);
							}
						}
						m_newRectType = new UMRecordType(newFields);
					}
				} else if (property.equals(REC_PROPERTIES[1])) {
					int index = ((Integer) value).intValue();
					IAcmeType type = null;
					if (index != -1) {
						// The index comes from the combo; -1 leaves the field without a type.
						String val = m_availablePropertyTypes[index];
						type = ModifyPropertyDialog.getPropertyType(val, m_scope);
					}
					if (f.getName().equals("") && f.getType() == null) {
						// This is the case of an added empty string name
						// instruction. Need to only update the fields with the
						// type, because we can't update keys in maps.
						List<IAcmeRecordField> fields = new LinkedList<IAcmeRecordField>(m_newRectType.getFields());
						LinkedHashMap<String, IAcmeRecordField> newFields = new LinkedHashMap<String, IAcmeRecordField>();
						for (IAcmeRecordField field : fields) {
							newFields.put(field.getName(), field);
						}
						IAcmeRecordField newF = new UMRecordField("", type, null);
						newFields.put(newF.getName(), newF);
						f = newF;
						m_newRectType = new UMRecordType(newFields);
					} else {
						List<IAcmeRecordField> fields = new LinkedList<IAcmeRecordField>(m_newRectType.getFields());
						LinkedHashMap<String, IAcmeRecordField> newFields = new LinkedHashMap<String, IAcmeRecordField>();
						f = new UMRecordField(f.getName(), type, null);
						for (IAcmeRecordField field : fields) {
							if (field.getName().equals(f.getName())) {
								newFields.put(f.getName(), f);
							} else {
								newFields.put(field.getName(), field);
							}
						}
						m_newRectType = new UMRecordType(newFields);
					}
				}

				// If an edit leaves the blank row still without a name and without a type, its
				// entry under the empty name is dropped so the record never keeps an unnamed,
				// untyped field.
				if (f.getName().equals("") && f.getType() == null) {
					// If the name field is empty clear the row and do not set
					// anything in the map.
					List<IAcmeRecordField> fields = new LinkedList<IAcmeRecordField>(m_newRectType.getFields());
					LinkedHashMap<String, IAcmeRecordField> newFields = new LinkedHashMap<String, IAcmeRecordField>();
					for (IAcmeRecordField field : fields) {
						if (!field.getName().equals(f.getName())) {
							newFields.put(field.getName(), field);
						}
					}
					m_newRectType = new UMRecordType(newFields);
				}
				// Resetting the input makes the viewer show the rebuilt record together with a
				// fresh blank row.
				m_recordFields.setInput(m_newRectType);
			}
		}
	}

	/**
	 * LabelProvider used for displaying cell grid labels in this editor.
	 */
	class RecordFieldLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * Provides the text for the table cell.
		 */
		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				String name = ((IAcmeRecordField) element).getName();
				// An empty name marks the blank entry row, which shows a prompt in place of the
				// name.
				if ("".equals(name)) {
					name = "<Enter field name>";
				}
				return name;
			} else if (columnIndex == 1) {
				String name = "<Enter field type>";
				IAcmeType t = ((IAcmeRecordField) element).getType();
				if (t == null) {
					return name;
				} else {
					name = t.getName();
				}
				return name;
			} else {
				return "";
			}
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * ContentProvider class used to view/edit RecordTypes.
	 */
	class RecordFieldContentProvider implements IStructuredContentProvider {
		@Override
		public Object[] getElements(Object inputElement) {
			Object[] elements = Constants.EMPTY_ELEMENTS;

			IAcmeRecordType rt = (IAcmeRecordType) inputElement;
			// In editable mode one extra blank field is appended after the real fields. For
			// example, three fields give four rows, and the last is the blank entry.
			int additional = isEditable() ? 1 : 0;
			List<? extends IAcmeRecordField> fields = rt.getFields();
			int index = 0;

			elements = new Object[fields.size() + additional];

			for (IAcmeRecordField field : fields) {
				elements[index++] = field;
			}
			if (isEditable()) {
				IAcmeRecordField empty = new UMRecordField("", null, null);
				elements[index] = empty;
			}

			return elements;
		}

		@Override
		public void dispose() {
			// Nothing to do here
		}

		@Override
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}
}
