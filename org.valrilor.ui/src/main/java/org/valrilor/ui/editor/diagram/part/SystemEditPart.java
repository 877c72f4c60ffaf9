/*
 * Presents an Acme system as the root of a diagram. The model children it hands to GEF are the
 * system's parent representation, then each component followed by its ports and each connector
 * preceded by its roles, in stored z-order, then the extension models from factories registered
 * under an extension point. The z-order is computed once into m_orderedChildren and rebuilt only
 * when m_orderedChildrenNeedsRefresh is set. The move methods edit that cached list in place, and
 * storeZOrder writes it back to the layout data. Listeners go on the system in setModel and
 * activate, and on each component and connector as children are created and listed; deactivate, or
 * replacing the model, removes them.
 */
package org.valrilor.ui.editor.diagram.part;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.extension.IDiagramElementFactory;
import org.valrilor.ui.editor.diagram.extension.IDiagramModelExtension;
import org.valrilor.ui.editor.diagram.policy.ConnectionFeedbackEditPolicy;
import org.valrilor.ui.editor.diagram.policy.ElementSelectionEditPolicy;
import org.valrilor.ui.editor.diagram.policy.SnapToAcmeGeometry;
import org.valrilor.ui.editor.diagram.policy.SystemXYLayoutEditPolicy;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.util.EventUpdateAdapter;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.CompoundSnapToHelper;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.SnapToGuides;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.editpolicies.SnapFeedbackPolicy;
import org.eclipse.gef.tools.MarqueeDragTracker;

@SuppressWarnings("rawtypes")
public class SystemEditPart extends ElementEditPart 
{
  /** A list of components and connectors in order z-order */
  LinkedList< List <IAcmeElementInstance> > m_orderedChildren;
  
  /** Flag indicating whether {@link #m_orderedChildren} needs to be recalculated */
  boolean m_orderedChildrenNeedsRefresh = false;

  private List<BindingPointModel> m_bindingPoints = new ArrayList<BindingPointModel>();

  /**
   * Listens on the system itself; it is added in setModel and activate and taken off in
   * removeAllListeners.
   */
  private final OrderChangerOnSystemEvents m_systemListener;
  /**
   * Added to every top-level component and connector each time getModelChildren runs.
   */
  final OrderChangerOnElementEvents m_subListener;
  /**
   * Receives binding additions and removals; it is attached to the system's parent representation,
   * not to the system.
   */
  private final EventUpdateAdapter m_repListener;
  
	/**
	 * Sorts elements by ascending stored z-order, so lower values come first and are drawn further
	 * back; for example, z-orders 3 and 1 put the z-1 element first. Ties are broken by hash code,
	 * so two elements with equal z-order are both kept by the TreeMap and TreeSet in
	 * getOrderedChildren unless their hash codes are also equal.
	 */
	static final Comparator ORDER_COMPARATOR = new Comparator() {
	  @Override
		public int compare(Object o1, Object o2) {
			if (o1 instanceof IAcmeElement && o2 instanceof IAcmeElement) {
				IAcmeElement e1 = (IAcmeElement) o1;
				IAcmeElement e2 = (IAcmeElement) o2;
				int zOrder1 = VisInfoManager.getZOrder(e1);
				int zOrder2 = VisInfoManager.getZOrder(e2);
				if (zOrder2 - zOrder1 < 0)
					return +1;
				else if (zOrder2 - zOrder1 > 0)
					return -1;
				else 
					return e2.hashCode() - e1.hashCode();
			} else {
				// Anything that is not an IAcmeElement compares as less than the other argument.
				return -1;
			}
		}
	};
 
  /**
   * Shared by all instances; it stays null until createEditPolicies or
   * getElementExtensionFactories first loads it.
   */
  private static List<IDiagramElementFactory> m_factories;


	/**
	 * Instantiates, for each extension of the DiagramElementFactory extension point, the class
	 * named by its first configuration element, and skips extensions that have none. A registry or
	 * creation error is logged and ends the loop, so m_factories keeps only the factories made
	 * before the error.
	 */
	protected static void createElementFactories() {
	  m_factories = new LinkedList<IDiagramElementFactory>();
	  String extensionId = "org.valrilor.ui.DiagramElementFactory";
	  try {
	    IExtensionRegistry registry = Platform.getExtensionRegistry();
			IExtensionPoint point = registry.getExtensionPoint(extensionId);
			IExtension[] extensions = point.getExtensions();
			for (int i=0; i<extensions.length; i++) {
			  IConfigurationElement[] configs = extensions[i].getConfigurationElements();
			  if (configs!=null && configs.length>0) {
			    String factoryId = configs[0].getAttribute("id");
			    IDiagramElementFactory factory = 
			      (IDiagramElementFactory) configs[0].createExecutableExtension("class");
			    m_factories.add(factory);
			  }
			}
	  } catch (InvalidRegistryObjectException e) {
	    Debug.errorln(e);
		} catch (CoreException e) {
		  Debug.errorln(e);
		}
	}
	/**
	 * Marks an extension model's in-front-of target as the very back of the list; getModelChildren
	 * compares it by identity, so only this instance has that meaning.
	 */
	private static final Object START_SENTINEL = new Integer(-1);
	
	/**
	 * m_listener, inherited, reacts to components, connectors, ports and roles being added or
	 * removed; binding changes go to the separate m_repListener.
	 */
	public SystemEditPart() {
	  m_listener.addListenedType(AcmeModelEventType.ADD_COMPONENT);
    m_listener.addListenedType(AcmeModelEventType.ADD_CONNECTOR);
    m_listener.addListenedType(AcmeModelEventType.REMOVE_COMPONENT);
    m_listener.addListenedType(AcmeModelEventType.REMOVE_CONNECTOR);

    m_listener.addListenedType(AcmeModelEventType.ADD_PORT);
    m_listener.addListenedType(AcmeModelEventType.REMOVE_PORT);
    m_listener.addListenedType(AcmeModelEventType.ADD_ROLE);
    m_listener.addListenedType(AcmeModelEventType.REMOVE_ROLE);
    m_repListener = new EventUpdateAdapter(this);
    m_repListener.addListenedType(AcmeModelEventType.ADD_BINDING);
    m_repListener.addListenedType(AcmeModelEventType.REMOVE_BINDING);
    m_systemListener = new OrderChangerOnSystemEvents(this);
    m_subListener = new OrderChangerOnElementEvents ( this );
	}
	
	/**
	 * Rejects any model that is not an IAcmeSystem. When a model is already set, all listeners on
	 * the old system and its elements are detached first, so its events stop reaching this part.
	 */
	@Override
	public void setModel(Object model) {
	  if (!(model instanceof IAcmeSystem))
	    throw new IllegalArgumentException( "A System Edit Part can only deal with an IAcmeSystem."); 
	  IAcmeSystem system = (IAcmeSystem)model;
	  if ( getModel() != null ) 
	    removeAllListeners((IAcmeSystem ) getModel());
		super.setModel(model);
		system.addEventListener(m_systemListener);
		// Sub-element listeners are not added here
		if (system.getParentRepresentation() != null)
			system.getParentRepresentation().addEventListener(m_repListener);
	}
	
  /**
   * Takes both element listeners off every component and connector the system holds now, then
   * removes the system and representation listeners.
   */
  private void removeAllListeners ( IAcmeSystem system ) {
    for ( IAcmeComponent component : system.getComponents() ) {
      component.removeEventListener(m_subListener);
      component.removeEventListener(m_listener);
    };
    
    for ( IAcmeConnector connector : system.getConnectors() ) {
      connector.removeEventListener(m_subListener);
      connector.removeEventListener(m_listener);
    };
    
    system.removeEventListener(m_systemListener);
    if (system.getParentRepresentation() != null)
      system.getParentRepresentation().removeEventListener(m_repListener);
  }
	
	public boolean testAttribute(Object target, String name, String value) {
		return false;
	}
	
	/**
	 * getModelChildren iterates m_factories with no null check, so they must be loaded before it
	 * runs; this method and getElementExtensionFactories are where loading happens.
	 */
	@Override
	protected void createEditPolicies() {
		super.createEditPolicies();
		updateEditPolicies();
		if (m_factories == null)
		  createElementFactories();
	}
	    
  /**
   * With a figure, installs the layout, selection-feedback, snap-feedback and connection-feedback
   * policies; without one, it removes the first three if present. In both cases any graphical node
   * policy is removed.
   */
  public void updateEditPolicies(){
    IFigure view = getFigure();
    if (view != null) {
      installEditPolicy(EditPolicy.LAYOUT_ROLE, new SystemXYLayoutEditPolicy());
      installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new ElementSelectionEditPolicy());
        installEditPolicy("Snap Feedback", new SnapFeedbackPolicy());
      installEditPolicy("ConnectionFeedback", new ConnectionFeedbackEditPolicy());

    }
    else{
      if (getEditPolicy(EditPolicy.LAYOUT_ROLE)!= null)
        removeEditPolicy(EditPolicy.LAYOUT_ROLE);
      if (getEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE)!= null)
        removeEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE); 
      if (getEditPolicy("Snap Feedback")!= null)
         removeEditPolicy("Snap Feedback");      
    }
    if (getEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE) != null){
      removeEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE);
    }
  }

  /**
   * The order of the returned list sets drawing order, because GEF adds child figures in list
   * order and later figures paint over earlier ones.
   */
  @Override
  public List getModelChildren() {        
    List lChildren = new LinkedList ();
    
    // The order is rebuilt only on first use or after setZOrders flags it, so changes made by the
    // move methods survive later refreshes.
    if ( m_orderedChildren == null || m_orderedChildrenNeedsRefresh ) {
      m_orderedChildrenNeedsRefresh = false;
      m_orderedChildren = getOrderedChildren((IAcmeSystem)getModel());
    }
    if ( getSystem().getParentRepresentation() != null ) 
      lChildren.add(getSystem().getParentRepresentation());
    for ( List<IAcmeElementInstance> child : m_orderedChildren ) { 
      // Re-adding m_subListener on each call means elements added since the last call get it too.
      child.get(0).addEventListener(m_subListener);
      // A connector's roles go before the connector, so the connector is drawn over them; a
      // component goes before its ports, so they are drawn over it.
      if ( child.get(0) instanceof IAcmeConnector ) {
        // ADD CONNECTOR ROLES
        if ( child.size() > 1 ) 
          lChildren.addAll(child.subList(1,child.size()));
        lChildren.add(child.get(0));
      } else {
        lChildren.addAll(child);
      }
    }
    // Appends every factory's extension models after the Acme elements; the next loop repositions
    // them.
    for(IDiagramElementFactory factory: m_factories){
      List<? extends IDiagramModelExtension> models = factory.getModels((IAcmeSystem)getModel());
      if(models!=null && !models.isEmpty()) 
        lChildren.addAll(models);
    }
    
    // Each factory is asked again for its models, and each model is moved either to its preset
    // z-order index or to just after the element it should sit in front of.
    for( IDiagramElementFactory factory: m_factories ) {
      List<? extends IDiagramModelExtension> models = factory.getModels((IAcmeSystem)getModel());
      for (IDiagramModelExtension dm : models) { 
        int oldIndex = lChildren.indexOf(dm);
        if ( oldIndex == dm.getZOrder() ) continue;
        // check for preset location
        if (dm.getZOrder() != -1) {
          int newIndex = dm.getZOrder();
          // Removing dm shifts every later index down by one, so a move up lowers the target by
          // one. Example: dm at 2 with z-order 5 in a list of 7 gives newIndex 4, and dm is
          // reinserted at 4.
          if (dm.getZOrder() > oldIndex)
            newIndex = newIndex - 1;
          // After dm is removed the list has size-1 entries, so inserting at the old size-1
          // appends dm at the end.
          if (newIndex >= lChildren.size())
            newIndex = lChildren.size() -1;
          lChildren.remove(dm);
          lChildren.add(newIndex, dm);
          continue;
        }
        Object ifo = dm.getInFrontOf();
        // if nothing specified or location, don't reposition
        if (ifo == null)
          continue;
        // otherwise, check for start sentinel
        if (ifo == SystemEditPart.START_SENTINEL){
          // The sentinel sends dm to the very back and records z-order 0 for it.
          lChildren.remove(dm);
          lChildren.add(0, dm);
          dm.setZOrder(0);
          continue;
        }
        // otherwise, update the z order and index in the lChildren
        int newIndex = lChildren.indexOf(ifo) + 1;
        // The stored z-order is the slot just after ifo, counted before dm is removed. Example:
        // ifo at 3 and dm at 1 give z-order 4; newIndex drops to 3, and after the removal ifo sits
        // at 2, so dm lands right after it.
        dm.setZOrder(newIndex);
        // now if we're moving up, need to adjust new index first
        if (oldIndex < newIndex)
          newIndex = newIndex - 1;
        // in case the element in "is-front-of" is last
        if (newIndex >= lChildren.size())
          newIndex = lChildren.size()-1;
        // If newIndex is ever -1, dm is left where it is.
        if (newIndex != -1){
          lChildren.remove(dm);
          lChildren.add(newIndex, dm);
        }
      }
    }
    
    return lChildren;
  }

	private List<IAcmeRepresentationBinding> getBindings() {
	  List<IAcmeRepresentationBinding> existingBindings = new LinkedList<IAcmeRepresentationBinding>(ModelHelper.getBindings(getSystem()));
	  return existingBindings;
	}

	private IAcmeSystem getSystem() {
	  return (IAcmeSystem)getModel();
	}

	/**
	 * Dragging on empty diagram space starts a marquee selection.
	 */
	public DragTracker getDragTracker(Request req) {
	  return new MarqueeDragTracker();
	}

    @Override
    protected EditPart createChild(Object model) {
      // Components and connectors get m_listener when their edit parts are made; removeChild takes
      // it off any element child.
      if ( model instanceof IAcmeComponent || model instanceof IAcmeConnector) ((IAcmeElement )model).addEventListener(m_listener);
      return super.createChild(model);
    }

        @Override 
        protected void removeChild(EditPart child) {
          if (child.getModel() instanceof IAcmeElement){
            IAcmeElement element = (IAcmeElement) child.getModel();
            element.removeEventListener(m_listener);
          }
          super.removeChild(child);
        }

  /**
   * Builds one list per component or connector: the element first, then its roles or ports. The
   * elements and each element's children are sorted by ORDER_COMPARATOR, so with a connector at
   * z-order 0 and a component at z-order 1, the connector's list comes first.
   */
  LinkedList< List <IAcmeElementInstance> > getOrderedChildren ( IAcmeSystem system ) {
    Map<IAcmeElementInstance,Set<? extends IAcmeElementInstance>> childMap =
        new TreeMap<IAcmeElementInstance,Set<? extends IAcmeElementInstance>>(ORDER_COMPARATOR);
    for ( IAcmeConnector connector : system.getConnectors() ) {
      Set<IAcmeRole> roles = new TreeSet<IAcmeRole>(ORDER_COMPARATOR);
      roles.addAll(connector.getRoles());
      childMap.put(connector,roles);
    }
    for ( IAcmeComponent component : system.getComponents() ) {
      Set<IAcmePort> ports = new TreeSet<IAcmePort>(ORDER_COMPARATOR);
      ports.addAll(component.getPorts());
      childMap.put(component,ports);
    }
   LinkedList< List <IAcmeElementInstance> > children = 
       new LinkedList< List <IAcmeElementInstance> >();
    for ( Map.Entry<IAcmeElementInstance,Set<? extends IAcmeElementInstance>> entry : childMap.entrySet() ) {
     List <IAcmeElementInstance> childElements = new LinkedList <IAcmeElementInstance>( entry.getValue() );
      if ( entry.getKey() instanceof IAcmeConnector ) {
        childElements.add(0,entry.getKey());
        children.add(childElements);
      } else {
        childElements.add(0,entry.getKey());
        children.add(childElements);
      }
   }

    return children;
  }

	@Override
	public void update(Observable o, Object arg) {
	  super.update(o, arg);
	  // Repaints after the superclass has handled the observed change.
	  getFigure().repaint();
	}
	
	@Override
	public void update(AcmeEvent event) {
	  super.update(event);
	}
  
	/**
	 * Shifts part one step in z-order, forward for +1 and back for -1. A port or role moves within
	 * its owner's list, and a component or connector moves its whole list within
	 * m_orderedChildren. An extension model only records a new in-front-of target, which
	 * getModelChildren applies on its next run.
	 */
	private void move(EditPart part, int increment) {
	  if (! (part.getModel() instanceof IDiagramModelExtension)) {
	    IAcmeElementInstance elementToLookFor = null;
      boolean movingChild = false;
	    if ((part instanceof RoleEditPart) || (part instanceof PortEditPart)) {
	         elementToLookFor = (IAcmeElementInstance) ((IAcmeElement) part.getModel()).getParent();
	         movingChild = true;
      } else {
        elementToLookFor = (IAcmeElementInstance) part.getModel();
      }
      int elementIndex = 0;
      List<IAcmeElementInstance> elementList = null;
      for ( List<IAcmeElementInstance> list : m_orderedChildren ) {
        if ( list.get(0).equals(elementToLookFor )) {
          elementList = list;
          break;
        }
        elementIndex++;
      }
      if (movingChild) {
        if (elementList != null) {
          int index = elementList.indexOf(part.getModel());
          if ((index > 1) && (index < elementList.size()-1)) {
            elementList.remove(part.getModel());
          index = index+increment;   
          elementList.add(index, (IAcmeElementInstance) part.getModel());
          }
        }
      } else {
        // do not shift the first item to the back and last to the front
       if ( !((elementIndex == 0 && increment < 0) || 
           (elementIndex == m_orderedChildren.size()-1 && increment > 0))) {
        // Removing first and then inserting at elementIndex+increment swaps the list with its
        // neighbour. Example: with A,B,C, moving B forward gives A,C after the removal, then
        // A,C,B.
        m_orderedChildren.remove(elementIndex);
        m_orderedChildren.add(elementIndex + increment, elementList);
       }
      }
    
	  } else {
      IDiagramModelExtension dme = (IDiagramModelExtension) part.getModel();
    	List children = getModelChildren();
	    int index = children.indexOf(dme);
	    // The target is the element dm should sit after, so moving forward targets the next
	    // element and moving back targets the one two before. Example: dm at 3 moving back targets
	    // index 1, and getModelChildren then puts dm at 2; a target index of -1 becomes
	    // START_SENTINEL.
	    int newIndex = increment > 0 ? index + increment : index + increment - 1;
	    if (newIndex >= -1 && newIndex<children.size()){
	      Object inFrontOf = newIndex == -1 ? START_SENTINEL : children.get(newIndex);
	      dme.setInFrontOf(inFrontOf);
	      // A z-order of -1 makes getModelChildren use the in-front-of target instead of a preset
	      // index.
	      dme.setZOrder(-1);
	    }
	  }
	}
	
	/**
	 * Puts a component's or connector's list first in m_orderedChildren, a port or role at index 1
	 * right after its owner, and an extension model at the very back by way of START_SENTINEL.
	 */
	public void moveToBack(EditPart part) {
	  if (! (part.getModel() instanceof IDiagramModelExtension)) {
      IAcmeElementInstance elementToLookFor = (IAcmeElementInstance) part.getModel();
      boolean movingChild = false;
      if ((part instanceof RoleEditPart) || (part instanceof PortEditPart)) {
        movingChild = true;
        elementToLookFor = (IAcmeElementInstance) elementToLookFor.getParent();
      } 
      int elementIndex = 0;
      List<IAcmeElementInstance> elementList = null;
      for ( List<IAcmeElementInstance> list : m_orderedChildren ) {
        if ( list.get(0).equals(elementToLookFor )) {
          elementList = list;
          break;
        }
        elementIndex++;
      }
      if (elementList != null) {
        if (movingChild) {
          elementList.remove(part.getModel());
          elementList.add(1,(IAcmeElementInstance) part.getModel()); // First should be the containing element, so add after that
        } else {
          m_orderedChildren.remove(elementIndex);
          m_orderedChildren.addFirst(elementList);
        }
      }
    } else {
      IDiagramModelExtension dme = (IDiagramModelExtension) part.getModel();
      dme.setInFrontOf(START_SENTINEL);
      dme.setZOrder(-1);
	  }
	}
	
	/**
	 * Mirrors moveToBack: a list goes last, a port or role goes to the end of its owner's list,
	 * and an extension model is set in front of the current last model child.
	 */
	public void moveToFront(EditPart part) {
	  if (part.getModel() instanceof IDiagramModelExtension) {
	    IDiagramModelExtension model = (IDiagramModelExtension) part.getModel();
	    List children = getModelChildren();
	    Object first = children.get(children.size()-1);
	    if (first!=part){
	      model.setInFrontOf(first);
	      model.setZOrder(-1);
	    }
	  } else {
      IAcmeElementInstance elementToLookFor = (IAcmeElementInstance) part.getModel();
      boolean movingChild = false;
      if ((part instanceof RoleEditPart) || (part instanceof PortEditPart)) {
        movingChild = true;
        elementToLookFor = (IAcmeElementInstance) elementToLookFor.getParent();
      } 
      int elementIndex = 0;
      List<IAcmeElementInstance> elementList = null;
      for ( List<IAcmeElementInstance> list : m_orderedChildren ) {
        if ( list.get(0).equals(elementToLookFor )) {
          elementList = list;
          break;
        }
        elementIndex++;
      }
      if (elementList != null) {
        if (movingChild) {
          elementList.remove(part.getModel());
          elementList.add((IAcmeElementInstance) part.getModel());
        } else {
          m_orderedChildren.remove(elementList);
          m_orderedChildren.addLast(elementList);
        }
      }
	  }
	}
	
  /**
   * Writes the order the diagram shows into the layout data: the z-order of a component or
   * connector is its place among them, that of a port or role its place among its owner's.
   * @return the z-orders the elements had before
   */
  public Map<IAcmeElement, Integer> storeZOrder() {
    // Needs m_orderedChildren, which getModelChildren builds. Example: with lists [C1,P1,P2] and
    // [K1,R1], C1 gets 0, P1 gets 1, P2 gets 2, K1 gets 1 and R1 gets 1.
    Map<IAcmeElement, Integer> before = new HashMap<IAcmeElement, Integer>();
    int index = 0;
    for ( List<IAcmeElementInstance> list : m_orderedChildren ) {
      for ( int i = 0; i < list.size(); i++ ) {
        before.put(list.get(i), VisInfoManager.getZOrder(list.get(i)));
        VisInfoManager.setZOrder(list.get(i), i == 0 ? index : i);
      }
      index++;
    }
    return before;
  }

  /**
   * Gives the elements the z-orders and shows the diagram in their order.
   * @return the z-orders the elements had before
   */
  public Map<IAcmeElement, Integer> setZOrders(Map<IAcmeElement, Integer> zOrders) {
    Map<IAcmeElement, Integer> before = new HashMap<IAcmeElement, Integer>();
    for ( Map.Entry<IAcmeElement, Integer> entry : zOrders.entrySet() ) {
      before.put(entry.getKey(), VisInfoManager.getZOrder(entry.getKey()));
      VisInfoManager.setZOrder(entry.getKey(), entry.getValue());
    }
    // The flag makes the refresh rebuild m_orderedChildren from the new z-orders instead of
    // keeping the cached order. Passing the returned map back into this method restores the
    // earlier values.
    m_orderedChildrenNeedsRefresh = true;
    refresh();
    return before;
  }

  public void moveForward(EditPart part) {
		move(part, 1);
	}
	
	public void moveBack(EditPart part) {
		move(part, -1);
	}

  @Override
  public void activate() {
    // Re-adds the system listener, which deactivate removes.
    super.activate();
    ((IAcmeSystem )getModel()).addEventListener(m_systemListener);
  }

  @Override
  public void deactivate() {
    super.deactivate();
    removeAllListeners((IAcmeSystem )getModel());
  }

  /**
   * Loads the factories on first call and returns the shared list.
   */
  public static List<IDiagramElementFactory> getElementExtensionFactories() {
    if (m_factories == null)
      createElementFactories();
    return m_factories;
  }

  @Override
  public Object getAdapter(Class key) {
    // Combines the snap features switched on in the viewer, in this order: guides when rulers are
    // visible, Acme geometry, then the grid. When none are on, the superclass answer is returned.
    if (key == SnapToHelper.class) {
      // check which features we are using
      int numStrategy = 0;
      Boolean rulerVisible = (Boolean) this.getViewer().getProperty("ruler$visibility");
      if (rulerVisible != null && rulerVisible)
        numStrategy++;
      // These two properties are unboxed directly, so they must be set on the viewer; the ruler
      // property may be null.
      boolean gridEnabled = (Boolean) this.getViewer().getProperty("SnapToGrid.isEnabled");
      if (gridEnabled)
        numStrategy++;
      boolean snapGeomEnabled = (Boolean) this.getViewer().getProperty("SnapToGeometry.isEnabled");
      if (snapGeomEnabled)
        numStrategy++;
      if (numStrategy>0){
        SnapToHelper[] ss = new SnapToHelper[numStrategy];
        int index = 0;
        if (rulerVisible != null && rulerVisible)
          ss[index++] = new SnapToGuides(this);
        if (snapGeomEnabled)
          ss[index++] = new SnapToAcmeGeometry(this);
        if (gridEnabled)
          ss[index++] =  new SnapToGrid(this);
        return new CompoundSnapToHelper(ss);
      }
    }
    return super.getAdapter(key);
  }

  @Override
  public void setParent(EditPart parent) {
    super.setParent(parent);
  }
  
  @Override
  public EditPart getParent() {
    return super.getParent();
  }
  
  
  @Override
  protected AcmeCategory getCategory() {
    return AcmeCategory.ACME_SYSTEM;
  }

}
