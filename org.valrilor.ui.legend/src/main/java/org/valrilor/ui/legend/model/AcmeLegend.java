package org.valrilor.ui.legend.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.command.IAcmeUserDataCommand;
import org.valrilor.ui.Debug;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.DiagramHelper;
import org.valrilor.ui.editor.diagram.extension.IDiagramModelExtension;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.legend.ValriLorLegendPlugin;
import org.valrilor.ui.legend.data.GraphBuilderVisitor;
import org.valrilor.ui.legend.data.LegendColumnData;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * <p>
 * ValriLor's implementation for a legend / key model that is
 * associated with an IAcmeSystem.
 * </p><p>
 * Key data is a set of <code>AcmeLegendItemDescription</code> objects, each
 * of which encapsulates an Acme element or element type and a text description
 * to be added to the key pane. The legend is stored as user data of its system.</p>
 */
public class AcmeLegend extends AbstractLegendModel 
	implements ILegendModel, IAcmeElementExtension, IDiagramModelExtension, PropertyChangeListener
{
	// constants relevant to the legend containers
	public static final int COMPONENT_COLUMN = 0;		// const for the components addendum column
	/**
	 * The column constants index m_columns and m_separators and must stay within 0 to NUM_COLUMNS
	 * - 1.
	 */
	public static final int CONNECTOR_COLUMN = 1;		// const for the connectors addendum column
	public static final int PORT_COLUMN = 2;			// const for the port addendum column
	public static final int ROLE_COLUMN = 3;			// const for the role addendum column
	public static final int NUM_COLUMNS = 4;			// number of columns in the addendum
	public static final int SYSTEM_SEP_PADDING = 40;	// gap between the system and the legend
	public static final int SYSTEM_BOUND_PADDING = 10;	// padding around the legend from the system boundary
	public static final int LEGEND_WIDTH_ADD = 50;		// padding added to the width of the legend item icon/types
	public static final int LEGEND_HEIGHT_ADD = 40;		// padding added to the height of the legend item icon/types
	
	// a tracker for the number of total elements and element types in a legend
	public int m_num_legend_items = 0;
	public int m_num_components = 0;
	public int m_num_connectors = 0;
	public int m_num_ports = 0;
	public int m_num_roles = 0;
	public int m_num_others = 0;
	
	protected IAcmeSystem m_model = null;					// a reference to the model this legend is associated with (always an IAcmeSystem)
	protected Object m_inFrontOf = null;					// the element this legend is in front of
	
	// following hold all items for each column (element) category of acme type specified
	protected LinkedList<ILegendModel> m_componentItems = null;
	protected LinkedList<ILegendModel> m_connectorItems = null;
	protected LinkedList<ILegendModel> m_portItems = null;
	protected LinkedList<ILegendModel> m_roleItems = null;

	private int m_layout = -1;								// a pref for the layout style of figure when rendering it
	private String m_locationPref = null;					// a pref for the location (relative to a system) when rendering it
	private ColumnSeparator[] m_separators = null;			// items that sort or rather separate column data, for convenience.
	private LegendColumnData[] m_columns = null;			// holds the displayable column in the legend
	
	/**
	 * Set by addElementItem and by setZOrder when no model is set, and cleared by syncTempState.
	 */
	private boolean m_hasTempState = false;					// has "temp" state that can be synced to the diagram later
	private boolean m_userResized = false;					// indicates whether a user has resized the legend over the auto-sizer
	private String m_modelName = null;
	private Point m_location = null;
	private Dimension m_size = null;
	private Insets m_inset = null;
	private int m_zOrder = -1;								// a level in the z-order to be at when rendering the figure
	
	/**
	 * Filled before a model is available and drained by generateItems.
	 */
	private List<ElementItemData> m_elements = null;		// a temp list of type names and labels that need processing into item descriptions
	private List<ILegendModel> m_items;
	
	/**
	 * Creates a new, empty AcmeLegend object.
	 * 
	 */
	public AcmeLegend()
	{
		m_componentItems = new LinkedList<ILegendModel>();
		m_connectorItems = new LinkedList<ILegendModel>();
		m_portItems = new LinkedList<ILegendModel>();
		m_roleItems = new LinkedList<ILegendModel>();
		m_separators = new ColumnSeparator[NUM_COLUMNS];
		m_columns = new LegendColumnData[NUM_COLUMNS];
		m_elements = new ArrayList<ElementItemData>();
		initializeColumns();
	}
	
	/**
	 * @see org.valrilor.ui.legend.model.AbstractLegendModel#destroy()
	 */
	@Override
	public void destroy ()
	{
		List<ILegendModel> m_items = getItems();
		m_modelName = null;
		m_model = null;
		m_elements.clear();
		m_elements = null;
		
		for (int i = 0; i < NUM_COLUMNS; i++) {
			m_columns[i].dispose();
			m_columns[i] = null;
			m_separators[i] = null;
		}
		
		m_columns = null;
		m_separators = null;
		
		for (ILegendModel item : m_items) {
			item.removePropertyChangeListener(this);
			item.destroy();
		}
		m_componentItems.clear();
		m_componentItems = null;
		m_connectorItems.clear();
		m_connectorItems = null;
		m_roleItems.clear();
		m_roleItems = null;
		m_portItems.clear();
		m_portItems = null;
		m_items.clear();
		m_items = null;
		super.destroy();
	}
	
	/**
	 * @see org.valrilor.acme.core.extension.IAcmeElementExtension#isPersistent()
	 */
	public boolean isPersistent() {
		return true;
	}

	/**
	 * @see org.valrilor.acme.core.extension.IAcmeElementExtension#isDistinctInDerivedViews()
	 */
	public boolean isDistinctInDerivedViews() {
		return false;
	}

	/**
	 * @see org.valrilor.acme.core.extension.IAcmeElementExtension#clone()
	 */
	@Override
	public AcmeLegend clone() {
		return null;
	}
	
	/**
	 * Creates a new <code>AcmeLegend</code> for the given <code>IAcmeSystem</code>
	 * 
	 * @param system the IAcmeSystem to generate the initial legend data from
	 * @return an AcmeLegend for the given <code>IAcmeSystem</code>
	 */
	public static AcmeLegend generateFromSystem (IAcmeSystem system) {
		AcmeLegend legend = new AcmeLegend();
		legend.setModel(system);
		
		GraphBuilderVisitor visitor = new GraphBuilderVisitor();
		try {
			// A failure while visiting is only logged; the legend is built from whatever types the
			// visitor collected before the failure.
			system.visit(visitor, null);
		} catch (Exception e) {
			Debug.errorln("Encountered an exception visiting the system in AcmeLegend.generateFromSystem()");
			Debug.errorln(e);
		}
		
		// take the vector of types as acme element type objects
		// and check their types, and put them in the proper categories
		Map<String, IAcmeElementType> types = visitor.m_types;
		// Each type is counted in every category it is an instance of, and always once in
		// m_num_legend_items.
		Iterator iter = types.keySet().iterator();
		while ( iter.hasNext() )
		{
			IAcmeElementType type = types.get(iter.next());
			legend.addLegendItem(new AcmeLegendItemDescription(legend, type));
			if ( type instanceof IAcmeComponentType ) legend.m_num_components += 1;
			if ( type instanceof IAcmeConnectorType ) legend.m_num_connectors += 1;
			if ( type instanceof IAcmeRoleType ) legend.m_num_roles += 1;
			if ( type instanceof IAcmePortType ) legend.m_num_ports += 1;
			
			legend.m_num_legend_items += 1;
		}
		
		try {
			// set as single element user data of the given system:
			IAcmeUserDataCommand cmd = system.getCommandFactory().setElementUserData(system, "acme-legend", legend);
			cmd.execute();
			
			// since we are setting user data, also set the size property in the vis info:
			VisInfoManager.setSize(system, DiagramHelper.getSystemBounds(system).getSize());
		} catch (AcmeException ade) {
			Debug.errorln("Encountered an exception setting legend as system element user data");
			Debug.errorln(ade);
		}
		
		return legend;
	}
	
	/**
	 * Forwards the given item to the proper category for rendering in the key pane
	 * 
	 * @param item the AcmeLegendItem to add
	 */
	public void addLegendItem ( AcmeLegendItemDescription item )
	{
		IAcmeElementType type = item.getType();
		IAcmeElementInstance element = item.getElement();
		AcmeLegendItemIcon icon = null;
		
		if ( type != null)
			icon = new AcmeLegendItemIcon(this, item.getType());
		else
			icon = new AcmeLegendItemIcon(this, element);
		
		// add the icon from the description:
		icon.setItemDescription(item);
		item.setItemIcon(icon);
		
		// set up the description and icon to send property changes to the model when the description
		// or icon associated with the item change:
		item.addPropertyChangeListener(this);
		icon.addPropertyChangeListener(this);
		
		// An item whose type and element match none of the four categories is still listened to
		// and announced as dirty, but is placed in no column list, so getItems never returns it.
		if ((type instanceof IAcmeComponentType) || (element instanceof IAcmeComponent))
		{
			getColSeparator(COMPONENT_COLUMN).addMember(item);
			// The icon is added before its description. insertInList relies on this
			// icon-then-description pairing.
			m_componentItems.add(icon);
			m_componentItems.add(item);
		}
		else if ((type instanceof IAcmeConnectorType) || (element instanceof IAcmeConnector)) {
			getColSeparator(CONNECTOR_COLUMN).addMember(item);
			m_connectorItems.add(icon);
			m_connectorItems.add(item);
		}
		else if ((type instanceof IAcmeRoleType) || (element instanceof IAcmeRole)) {
			getColSeparator(ROLE_COLUMN).addMember(item);
			m_roleItems.add(icon);
			m_roleItems.add(item);
		}
		else if ((type instanceof IAcmePortType) || (element instanceof IAcmePort)) {
			getColSeparator(PORT_COLUMN).addMember(item);
			m_portItems.add(icon);
			m_portItems.add(item);
		}

		// let the legend view know about this:
		firePropertyChange(new PropertyChangeEvent(this, "Legend dirty property", null, item));
	}
	
	/**
	 * Add a new item in a desired location of the itemList of a legend.
	 * @param insertionPoint - Location where we are trying to insert icon/descriptions
	 * @param insertIcon - Legend to insert.
	 * @param insertDesc - Item description of this legend.
	 * @param before - should insert before or after the insertion point.
	 */
	public void insertLegendItem(AcmeLegendItemIcon insertionPoint, 
			AcmeLegendItemIcon insertIcon, AcmeLegendItemDescription insertDesc, 
			boolean before)
	{
		 AcmeCategory category = insertIcon.getType().getCategory();
		 
		 insertIcon.addPropertyChangeListener(this);
		 insertDesc.addPropertyChangeListener(this);
		 
		switch(category) {
		 case ACME_COMPONENT_TYPE:
			 insertInList(m_componentItems, before, insertionPoint, insertIcon, insertDesc);
			 firePropertyChange(new PropertyChangeEvent(this, "Legend dirty property", null, m_componentItems));
			 break;
		 case ACME_CONNECTOR_TYPE:
			 insertInList(m_connectorItems, before, insertionPoint, insertIcon, insertDesc);
			 firePropertyChange(new PropertyChangeEvent(this, "Legend dirty property", null, m_connectorItems));
			 break;
		 case ACME_PORT_TYPE:
			 insertInList(m_portItems, before, insertionPoint, insertIcon, insertDesc);
			 firePropertyChange(new PropertyChangeEvent(this, "Legend dirty property", null, m_portItems));
			 break;
		 case ACME_ROLE_TYPE:
			 insertInList(m_roleItems, before, insertionPoint, insertIcon, insertDesc);
			 firePropertyChange(new PropertyChangeEvent(this, "Legend dirty property", null, m_roleItems));
			 break;
		}
	}
	
	/**
	 * Inserts an item in the correct location.
	 * @param list to update
	 * @param before - whether it was inserted before or after the insertion point.
	 * @param insertionPoint - using this as a base for the insertion
	 * @param insertIcon - Icon associated with the insertion.
	 * @param insertDesc - Description associated with the insertion.
	 */
	private void insertInList(LinkedList<ILegendModel> list, boolean before, 
			AcmeLegendItemIcon insertionPoint, AcmeLegendItemIcon insertIcon,
			AcmeLegendItemDescription insertDesc) {
		
		// Icons and descriptions are kept as adjacent pairs (icon, then its description), so
		// positions are computed in steps of two. If the insertion point is absent, a "before"
		// insert goes to the front and an "after" insert goes to the end.
		int insertionIndex = list.indexOf(insertionPoint);
		
		if(insertionIndex == -1)
			insertionIndex = (before) ? 0 : (list.size() - 1);
	
		if(before) {
			// A "before" insert shifts the insertion point's pair right, so the new icon and
			// description sit directly ahead of it.
			list.add(insertionIndex, insertIcon);
			list.add(insertionIndex+1, insertDesc);
		} else {
			// When the insertion point is the last element (or the list is empty, where size - 1
			// is -1 and matches the not-found fallback), the pair is appended instead of indexed
			// past the end.
			if(insertionIndex == (list.size() - 1)) {
				list.add(insertIcon);
				list.add(insertDesc);
			} else {
				// The +2 skips the insertion point's icon and its description. Example: for [i0,
				// d0, i1, d1], inserting after i0 (index 0) puts the new icon at 2 and the new
				// description at 3, giving [i0, d0, new, newDesc, i1, d1].
				list.add(insertionIndex+2, insertIcon);
				list.add(insertionIndex+3, insertDesc);
			}
		}
	}
	
	/**
	 * Adds an element legend item description to the temp list for later processing into items for display
	 * 
	 * @param name name of an element in the model, or an empty string if none exists
	 * @param type name / text for compoent|port|connector|role if name is empty string
	 * @param desc the desc text to use
	 */
	public void addElementItem ( String name, String type, String desc )
	{
		m_hasTempState = true;
		m_elements.add(new ElementItemData(name,type,desc));
	}
	
	/**
	 * Adds an element legend item description, with the width its text wraps at, to the temp list
	 * 
	 * @param width the width of the item's description, -1 for its natural width
	 */
	public void addElementItem ( String name, String type, String desc, int width )
	{
		addElementItem(name, type, desc);
		m_elements.get(m_elements.size() - 1).m_width = width;
	}
	
	/**
	 * Gets the element item descriptions added and not yet processed into items
	 * 
	 * @return the temp list of element item data
	 */
	public List<ElementItemData> getElementItems() { return m_elements; }
	
	/**
	 * A getter for the IAcmeSystem associated with this legend
	 * 
	 * @return a reference to the IAcmeSystem model associated with the legend
	 */
	public IAcmeSystem getModel()
	{
		return m_model;
	}
	
	/**
	 * @see org.valrilor.ui.legend.model.ILegendModel#getName()
	 */
	public String getName()
	{
		if (m_modelName == null) setName(null);
		return m_modelName;
	}
	
	/**
	 * Sets the name of the model associated with this ILegendModel.
	 * 
	 * @param name
	 * 
	 * @see org.valrilor.ui.legend.model.ILegendModel#setName(java.lang.String)
	 */
	public void setName(String name)
	{
		// A null or empty name falls back to the system's qualified name. With no model, the name
		// stays as given, and getName retries the fallback on each call while the name is null.
		if (name == null || name.equals(""))
		{
			// if the name is not given, use the system name:
			if (m_model != null)
			{
				name = m_model.getQualifiedName();
			}
		}
		m_modelName = name;
	}
	
	/**
	 * Sets the system to which this AcmeLegend is associated
	 * 
	 * @param system the IAcmeSystem being set as the model of the legend
	 */
	public void setModel ( IAcmeSystem system )
	{
		m_model = system;
		// An explicit name set earlier is kept; only a missing or empty name is replaced by the
		// system name.
		if (m_modelName == null || m_modelName.equals("")) setName(null);
	}
	
	/**
	 * @see org.valrilor.ui.legend.model.AbstractLegendModel#getItems()
	 */
	public List<ILegendModel> getItems() 
	{
		// rebuilds the list: the column separators first, then the items of each column
		
		if (m_items == null) m_items = new ArrayList<ILegendModel>();
		else m_items.clear();
		
		// This list is rebuilt on every call and the same instance is returned each time, so a
		// list obtained earlier is cleared and refilled by the next call. Separators come first,
		// then components, connectors, ports and roles.
		for (int i = 0; i < m_separators.length; i++)
		{
			if (m_separators[i] != null)
				m_items.add(m_separators[i]);
		}
		
		m_items.addAll(m_componentItems);
		m_items.addAll(m_connectorItems);
		m_items.addAll(m_portItems);
		m_items.addAll(m_roleItems);
		
		return m_items;
	}
	
	/**
	 * @see org.valrilor.ui.legend.model.AbstractLegendModel#getLegendColumn(int)
	 */
	public LegendColumnData getLegendColumn ( int col ) { return m_columns[col]; }
	/**
	 * Resets the column data (bounds, etc...) for all columns in the legend
	 */
	public void resetLegendColumns()
	{
		for (int i = 0; i < AcmeLegend.NUM_COLUMNS; i++)
		{
			getLegendColumn(i).clearData();
		}
	}
	
	/**
	 * @see org.valrilor.ui.legend.model.AbstractLegendModel#getLayout()
	 */
	public int getLayout(){ return m_layout; }
	/**
	 * @see org.valrilor.ui.legend.model.AbstractLegendModel#setLayout(int)
	 */
	public void setLayout( int layout ) { this.m_layout = layout; }

	/**
	 * Getter for the location preference of the AcmeLegend. Relative to a system
	 * for now...
	 * 
	 * @return a String with the compass directions
	 */
	public String getLocationPref() { return m_locationPref; }
	
	/**
	 * Sets the location preference of the AcmeLegend relative to a model element.
	 * Currently, the only relevant model element is the system, so we must set the
	 * system preference...
	 * 
	 * @param initialPosition the target name for the legend location
	 */
	public void setLocationPref(String initialPosition) {
		m_locationPref = initialPosition;
	}
	
	/**
	 * Getter for the diagram location associated with the AcmeLegend, if any
	 * 
	 * @return
	 */
	public Point getLocation() {
		return m_location;
	}
	
	/**
	 * Setter for the diagram location associated with an AcmeLegend, if any
	 * 
	 * @param location
	 */
	public void setLocation(Point location) {
		m_location = location;
	}
	
	/**
	 * Getter for the diagram size associated with the AcmeLegend, if any
	 * 
	 * @return
	 */
	public Dimension getSize() {
		return m_size;
	}
	
	/**
	 * Setter for the diagram size associated with an AcmeLegend, if any...
	 * Keeps track of the rectangle occupied by the model in its diagram
	 * 
	 * @param size
	 */
	public void setSize(Dimension size) {
		m_size = size;
	}
	
	/**
	 * Getter for the diagram inset associated with the AcmeLegend, if any
	 * 
	 * @return
	 */
	public Insets getInsets() {
		return m_inset;
	}
	
	/**
	 * Setter for the diagram inset associated with an AcmeLegend, if any
	 * 
	 * @param inset
	 */
	public void setInsets(Insets inset) {
		m_inset = inset;
	}
	
	/**
	 * Getter for the column width at the specified column index.
	 * 
	 * @param col the index of the column to retrieve the width information for
	 */
	public int getColumnWidth ( int col ) { return getLegendColumn(col).getBounds().width; }
	
	/**
	 * Setter for the column width at the specified column index.
	 * 
	 * @param col the index of the column to set the width for
	 * @param width the new width of the column
	 */
	public void setColumnWidth ( int col, int width ) { getLegendColumn(col).getBounds().width = width; }
	
	/**
	 * Getter for the column start at the specified column index.
	 * 
	 * @param col the index of the column to retrieve the start position information for
	 */
	public int getColumnStart ( int col ) { return getLegendColumn(col).getBounds().x; }
	
	/**
	 * Calculates the height of the legend's area inside its insets.
	 * 
	 * @return the int value of the pixel column height
	 */
	public int getInnerAreaHeight() {
		// This requires both size and insets to have been set.
		return getSize().height - getInsets().top - getInsets().bottom;
	}
	
	/**
	 * Removes the given Object from the internal item containers
	 * @param item
	 * @see org.valrilor.ui.legend.model.AbstractLegendModel#removeItem(java.lang.Object)
	 */
	public void removeItem (Object item ) 
	{
		// remove the item from the containers that have it
		m_componentItems.remove(item);
		// The item is removed from every column list because the caller does not say which column
		// holds it.
		m_connectorItems.remove(item);
		m_portItems.remove(item);
		m_roleItems.remove(item);
		
		// remove it from the column separator, if it is a description
		if (item instanceof AcmeLegendItemDescription)
		{
			AcmeLegendItemDescription desc = (AcmeLegendItemDescription)item;
			IAcmeElementType type = desc.getType();
			if (type instanceof IAcmeComponentType) getColSeparator(COMPONENT_COLUMN).removeMember(desc);
			else if (type instanceof IAcmeConnectorType) getColSeparator(CONNECTOR_COLUMN).removeMember(desc);
			else if (type instanceof IAcmeRoleType) getColSeparator(ROLE_COLUMN).removeMember(desc);
			else if (type instanceof IAcmePortType) getColSeparator(PORT_COLUMN).removeMember(desc);
		}
		
		// unhook the old listener, if there:
		if (item instanceof ILegendModel)
			((ILegendModel)item).removePropertyChangeListener(this);
			
		firePropertyChange(new PropertyChangeEvent(this, "Legend dirty property", null, item));
	}
	
	/**
	 * Checks whether the legend has a description for a type with the given type's name
	 * 
	 * @param type an IAcmeElementType to check for in the legend
	 */
	public boolean containsType ( IAcmeElementType type )
	{
		boolean found = false;
		Iterator iter = getItems().iterator();
		while (iter.hasNext() && !found)
		{
			Object next = iter.next();
			if (next instanceof AcmeLegendItemDescription) {
				AcmeLegendItemDescription desc = (AcmeLegendItemDescription)next;
				// Matching is by type name, so a different type object with the same name also
				// counts as present.
				if (desc.getType().getName().equals(type.getName())) {
					found = true;
				}
			}
		}
		return found;
	}
	
	/**
	 * A getter for the element this AcmeLegend is in front of. Null if none specified...
	 * 
	 * @return
	 */
	public Object getInFrontOf() { return m_inFrontOf; }
	/** 
	 * A setter for the element this AcmeLegend is in front of
	 * 
	 * @param inFrontOf
	 */
	public void setInFrontOf (Object inFrontOf) { m_inFrontOf = inFrontOf; }
	
	/**
	 * Getter for the z-order level of this AcmeLegend
	 * 
	 * @return
	 */
	public int getZOrder() {
		// With a model, the vis info is the source of truth and m_zOrder is ignored.
		if (m_model != null)
			return VisInfoManager.getZOrder(m_model);
		return m_zOrder;
	}
	
	/**
	 * Setter for the z-order level of this legend, so that it may keep itself
	 * appropriately on top of a paper
	 * 
	 * @param order the z-order mask for layering
	 */
	public void setZOrder(int order) {
		// Without a model, the order is kept locally and flagged so syncTempState can transfer it
		// later.
		if (m_model != null)
			VisInfoManager.setZOrder(m_model, order);
		else {
			m_zOrder = order;
			m_hasTempState = true;
		}
	}
	
	/**
	 * Determines if the user has resized the legend.
	 * 
	 * @return whether the legend was resized by the user
	 */
	public boolean userResized() {
		return m_userResized;
	}
	
	/**
	 * Sets a switch to mark whenever a user has manually resized the
	 * legend, so it can be managed differently with an automatic
	 * resizer.
	 * 
	 * @param resized - switch for mode set
	 */
	public void setUserResized(boolean resized) {
		m_userResized = resized;
	}
	
	/**
	 * Ensures that the legend has had a chance to sync up
	 * after being created outside a model.
	 * 
	 * @return false if no system is available to sync with, true otherwise
	 */
	public boolean syncTempState() {
		// Temp state comes from addElementItem or from setZOrder without a model. It is pushed
		// into the model only once a system is known.
		if (m_hasTempState) {
			// since this must be called after the model is set...
			if (getModel() == null && EclipseHelper.getCurrentDiagramEditor() == null)
				return false;
			
			// this should be the parent in which this legend is found...
			if (getModel() == null) setModel(EclipseHelper.getCurrentDiagramEditor().getSystem());
			// generate new items... potentially heavy weight...
			generateItems();
			// set other visinfo for the legend
			VisInfoManager.setZOrder(m_model, m_zOrder);
			
			m_hasTempState = false;
		}
		return true;
	}
	
	/**
	 * Adjusts the figure's boundary to conform to the size of its internal data
	 * 
	 * @return the new figure boundary / size
	 */
	public Dimension calculateSize ( ) {
		// After a user resize, the stored size wins over the auto-sizer until m_userResized is
		// cleared.
		if (m_userResized && m_size != null) {
			// return the size stored from the last user resize operation:
			return m_size;
		}
		Debug.traceln("Legend to be auto-resized...");
		int h = 0;
		int w = 0;
		// Width is the sum of all column widths plus the icon spacing of each column
		for (int i = 0; i < NUM_COLUMNS; i++) {
			// Height is the tallest column, not a sum, because the columns sit side by side.
			if (getLegendColumn(i).getBounds().height > h) {
				h = getLegendColumn(i).getBounds().height;
			}
			// Each column adds a fixed 30 + 8 pixels of icon spacing to its bounds width. Example:
			// column widths 100, 80, 0 and 0 give 138 + 118 + 38 + 38 = 332, and then 382 after
			// LEGEND_WIDTH_ADD.
			w += getLegendColumn(i).getBounds().width + 30 + 8;
		}
		h += AcmeLegend.LEGEND_HEIGHT_ADD;
		w += AcmeLegend.LEGEND_WIDTH_ADD;
		
		// The location is recomputed only when the size is first set or actually changes, so an
		// unchanged size leaves a user-placed location alone.
		if (getSize() == null) {
			setSize(new Dimension(w,h));
			calculateLocation();
		}
		else if (getSize() != null) {
			if (getSize().width != w || getSize().height != h) {
				setSize(new Dimension(w,h));
				calculateLocation();
			}
		}
		
		return m_size;
	}
	
	/**
	 * Updates the location using its size and its preference
	 * 
	 * @return the new location
	 */
	private Point calculateLocation ( ) {
		Point location = getLocation();
		Dimension size = getSize();
		IAcmeSystem system = getModel();
		// This requires a model; it is reached from calculateSize, which callers must invoke only
		// after setModel or syncTempState.
		Rectangle systemBounds = DiagramHelper.getSystemBounds(system);
		String position = getLocationPref();
		
		// create the prefs if they are not there...
		if (position == null || position.equals("")) {
			// An empty preference falls back to the plugin-wide default and is then cached on this
			// legend, so later calls skip the store lookup.
			position = ValriLorLegendPlugin.getDefault().getPreferenceStore().getString("AcmeLegend.legendPosition");
			setLocationPref(position);
		}
		
		// A position other than ABOVE, BELOW, RIGHT or LEFT leaves the legend at (0,0).
		location = new Point(0,0);
		
		if (position.equals("ABOVE")) {
			//-----ITS ABOVE----------------------------------------------------
			// == as high up as possible
			location.y = systemBounds.y - size.height - SYSTEM_SEP_PADDING;
			// == same column center as system
			location.x = systemBounds.x + (systemBounds.width - size.width)/2;
			// adjust for edge cases where the x value is left of the system
			if (location.x < systemBounds.x)
				location.x = systemBounds.x + SYSTEM_BOUND_PADDING;
		}
		else if (position.equals("BELOW")) {
			//-----ITS BELOW----------------------------------------------------
			// == as low down as possible
			location.y = systemBounds.y + systemBounds.height + SYSTEM_SEP_PADDING;
			// == same column center as system
			location.x = systemBounds.x + (systemBounds.width - size.width)/2;
			
			// adjust for edge cases where the x value is left of the system
			if (location.x < systemBounds.x)
				location.x = systemBounds.x + SYSTEM_BOUND_PADDING;
		}
		else if (position.equals("RIGHT")) {
			//-----ITS RIGHT----------------------------------------------------
			// == as far right as possible
			location.x = systemBounds.x + size.width + systemBounds.width + SYSTEM_SEP_PADDING;
			// == same row center as system
			location.y = systemBounds.y + (systemBounds.height - size.height)/2;
			
			// adjust for edge cases where the y value is above the system
			if (location.y < systemBounds.y)
				location.y = systemBounds.y + SYSTEM_BOUND_PADDING;
		}
		else if (position.equals("LEFT")) {
			//-----ITS LEFT----------------------------------------------------
			// == as far left as possible
			location.x = systemBounds.x - size.width - SYSTEM_SEP_PADDING;
			// == same row center as system
			location.y = systemBounds.y + (systemBounds.height - size.height)/2;
			
			// adjust for edge cases where the y value is above the system
			if (location.y < systemBounds.y)
				location.y = systemBounds.y + SYSTEM_BOUND_PADDING;
		}
		
		setLocation(location);
		
		return location;
	}
	
	/**
	 * Initializes the internal column datas and separators
	 */
	private void initializeColumns()
	{
		for (int i = 0; i < NUM_COLUMNS; i++)
		{
			// create the internal display columns based on the layout
			// all descriptions will be managed by this class, but
			// relayed to the figure appropriately
			m_columns[i] = new LegendColumnData(this, i);
		}
		
		// add the initial separators to populate the itemsList, etc...
		addColSeparator(COMPONENT_COLUMN);
		addColSeparator(ROLE_COLUMN);
		addColSeparator(CONNECTOR_COLUMN);
		addColSeparator(PORT_COLUMN);
	}
	
	/**
	 * Adds a column separator into the proper column.
	 * 
	 * @param col
	 */
	private void addColSeparator ( int col ) {
		ColumnSeparator separator = new ColumnSeparator(this, col);
		m_separators[col] = separator;
	}
	
	/**
	 * Returns the separator at the specified column
	 * 
	 * @param col the index of the column to get the separator for
	 * @return the ColumnSeparator object specified by 'col'
	 */
	private ColumnSeparator getColSeparator (int col) { return m_separators[col]; }
	
	/**
	 * Parses the strings in the element data list into item descriptions and 
	 * rebuilds the legends columns and objects
	 */
	private void generateItems() {
		IAcmeSystem system = getModel();
		Iterator iter = m_elements.iterator();
		while (iter.hasNext()) 
		{
			ElementItemData item = (ElementItemData)iter.next();
			Object target = null;
			// An empty name means the entry describes a type: the four built-in keywords map to
			// the default Acme types, and anything else is looked up by name in the system. A
			// non-empty name is looked up as an element instance.
			if (item.m_name == null || item.m_name.length() == 0)
			{
				// look up the element based on its type:
				if (item.m_type.equals("component"))
					target = DefaultAcmeModel.defaultComponentType();
				else if (item.m_type.equals("connector"))
					target = DefaultAcmeModel.defaultConnectorType();
				else if (item.m_type.equals("role"))
					target = DefaultAcmeModel.defaultRoleType();
				else if (item.m_type.equals("port"))
					target = DefaultAcmeModel.defaultPortType();
				else target = (IAcmeElementType)system.lookupName(item.m_type, true);
			}
			else target = (IAcmeElementInstance)system.lookupName(item.m_name);
			
			// Unresolved names produce no item, but m_num_legend_items below is still incremented
			// for them.
			if (target != null)
			{
				AcmeLegendItemDescription legendItem = new AcmeLegendItemDescription(this, (IAcmeElement)target, item.m_desc);
				addLegendItem(legendItem);
				legendItem.setWidthAnnounce(item.m_width);
			}
			
			if (target instanceof IAcmeComponent || target instanceof IAcmeComponentType)
				m_num_components += 1;
			if (target instanceof IAcmeConnector || target instanceof IAcmeConnectorType)
				m_num_connectors += 1;
			if (target instanceof IAcmeRole || target instanceof IAcmeRoleType)
				m_num_roles += 1;
			if (target instanceof IAcmePort || target instanceof IAcmePortType)
				m_num_ports += 1;
			m_num_legend_items += 1;
		}
		// The pending entries are consumed here, so a second sync does not duplicate items.
		m_elements.clear();
	}
	
	/**
	 * Class holding the name, type, description and description width of an element item
	 * awaiting processing into a legend item.
	 */
	public class ElementItemData {
		public String m_name = null;
		public String m_type = null;
		public String m_desc = null;
		public int m_width = -1;
		
		public ElementItemData (String name, String type, String desc)
		{
			m_name = name;
			m_type = type;
			m_desc = desc;
		}
	}

	/**
	 * Forwards property changes of the legend items to this legend's listeners.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Events from item descriptions and icons are re-fired unchanged, so legend listeners see
		// the item as the event source.
		firePropertyChange(evt);
	}
}
