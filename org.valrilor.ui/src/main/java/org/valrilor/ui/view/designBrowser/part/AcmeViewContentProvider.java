/*
 * Supplies the design browser tree's rows from an Acme model. getElements expands the viewer input
 * like any other node, getChildren builds each node's child array, getParent walks back up through
 * elements and properties, and hasChildren decides whether a node gets an expand arrow. The
 * boolean flags, changed through the setters, filter which kinds of children getChildren includes.
 * The provider keeps no viewer reference, so after changing a flag the caller must refresh the
 * viewer to see the effect.
 */
package org.valrilor.ui.view.designBrowser.part;

import java.util.Collections;
import java.util.Set;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.resource.IAcmeResource;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeDesign;
import org.valrilor.acme.element.IAcmeDesignAnalysisDeclaration;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.model.IAcmeModel;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AcmeViewContentProvider implements IStructuredContentProvider, ITreeContentProvider
{
  /**
   * Display flags, all false by default, so a new provider lists every kind of child except
   * properties and shows families as well as instances.
   */
  private boolean showProperties = false;
  private boolean showInstancesOnly = false;
  private boolean showHiddenProperties = false;
  private boolean hideRepresentations = false;
  private boolean hidePorts = false;
  private boolean hideComponents = false;
  private boolean hideConnectors = false;
  private boolean hideRoles = false;
  private boolean hideAnalyses = false;
  private boolean showSupertypes = false;
  
  public AcmeViewContentProvider()
  {
    super();
  }
  
  /**
   * No per-input state is cached, so switching input needs no setup here.
   */
  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
  {
  }

  @Override
  public void dispose()
  {
    // do nothing
  }
  
  @Override
  public Object[] getElements(Object parent)
  {
    // The input itself is not a row; for a resource input, its model's families and systems become
    // the top-level rows.
    return getChildren(parent);
  }

  @Override
  public Object getParent(Object child)
  {
    // Elements and properties report their model parent; any other object gets null.
    Object parent = null;
    if (child instanceof IAcmeElement) {
      IAcmeElement el = (IAcmeElement)child;
      parent = el.getParent();
    } else if (child instanceof IAcmeProperty) {
      IAcmeProperty prop = (IAcmeProperty)child;
      parent = prop.getParent();
    }
    
    return parent;
  }

  @Override
  public Object[] getChildren(Object parent)
  {
    // Every branch sizes the array as the sum of the sets it will copy plus properties.size(),
    // then fills it through this one shared index. Example: a system with 2 components, 1
    // connector, no representations, 1 view and 3 shown properties gives an array of 7, with
    // components at 0-1, the connector at 2, the view at 3 and properties at 4-6.
    int index = 0;
    
    // Every set starts empty, so a hidden or irrelevant kind adds zero to the array size and
    // nothing to the fill loops.
    Set<? extends IAcmeProperty> properties = Collections.emptySet();
    Set<? extends IAcmeFamily> families = Collections.emptySet();
    Set<? extends IAcmeSystem> systems = Collections.emptySet();
    Set<? extends IAcmeType> types = Collections.emptySet();
    Set<? extends IAcmeComponent> components = Collections.emptySet();
    Set<? extends IAcmeConnector> connectors = Collections.emptySet();
    Set<? extends IAcmeRepresentation> representations = Collections.emptySet();
    Set<? extends IAcmeDesignAnalysisDeclaration> analyses = Collections.emptySet();
    
    // Instance properties are fetched only when properties are shown. A type's properties come
    // from its prototype, also only when properties are shown, and are added to the array at
    // the end.
    if (parent instanceof IAcmeElementInstance && showProperties)
    {
      IAcmeElementInstance el = (IAcmeElementInstance)parent;
      properties = el.getProperties();
    } else if (parent instanceof IAcmeElementType && showProperties) {
      IAcmeElementType type = (IAcmeElementType)parent;
      properties = type.getPrototype().getProperties();
    }
    
    Object[] children;
    
    if (parent instanceof IAcmeResource)
    {
      IAcmeModel design = ((IAcmeResource) parent).getModel();
      // showInstancesOnly drops the families, leaving only the model's systems.
      if (!showInstancesOnly) families = design.getFamilies();
      systems = design.getSystems();
      
      int numChildren = properties.size() + types.size() + families.size() + systems.size();
      children = new Object[numChildren];
      

      for (IAcmeType type : types)
        children[index++] = type;
      
      for (IAcmeFamily family : families)
        children[index++] = family;
      
      for (IAcmeSystem system : systems)
        children[index++] = system;
    }
    else if (parent instanceof IAcmeFamily)
    {
      IAcmeFamily family = (IAcmeFamily) parent;
      // Types are listed only when instances are not restricted. Components, connectors and
      // representations come from the family's prototype, each subject to its own hide flag, and
      // design analyses follow them.
      if (!showInstancesOnly) types = family.getTypes();
      if (!hideComponents) components = family.getPrototype().getComponents();
      if (!hideConnectors) connectors = family.getPrototype().getConnectors();
      if (!hideRepresentations) representations = family.getPrototype().getRepresentations();
      if (!hideAnalyses) analyses = family.getDesignAnalyses();
      
      int numChildren = properties.size() + types.size() + components.size() + connectors.size() + representations.size() + analyses.size();
      children = new Object[numChildren];
      

      for (IAcmeType type : types)
        children[index++] = type;
      
      for (IAcmeComponent comp : components)
        children[index++] = comp;

      for (IAcmeConnector conn : connectors)
        children[index++] = conn;
      
      for (IAcmeRepresentation rep : representations)
        children[index++] = rep;
      
      for (IAcmeDesignAnalysisDeclaration da : analyses)
        children[index++] = da;
    }
    else if (parent instanceof IAcmeSystem)
    {
      IAcmeSystem system = (IAcmeSystem) parent;
      if (!hideComponents) components = system.getComponents();
      if (!hideConnectors) connectors = system.getConnectors();
      if (!hideRepresentations) representations = system.getRepresentations();
      Set<? extends IAcmeView> views = system.getViews();

      int numChildren = properties.size() + components.size() + connectors.size() + representations.size() + views.size();
      children = new Object[numChildren];
      
      for (IAcmeComponent comp : components)
        children[index++] = comp;

      for (IAcmeConnector conn : connectors)
        children[index++] = conn;
      
      for (IAcmeRepresentation rep : representations)
        children[index++] = rep;

      for (IAcmeView view : views)
        children[index++] = view;
    }
    else if (parent instanceof IAcmeComponent || parent instanceof IAcmeComponentType)
    {
      IAcmeComponent comp = null;
      
      // A component type is expanded through its prototype, so it lists the prototype's ports and
      // then its representations.
      if (parent instanceof IAcmeComponent)
        comp = (IAcmeComponent)parent;
      else
        comp = ((IAcmeComponentType)parent).getPrototype();
      
      Set<? extends IAcmePort> ports = Collections.emptySet();
      if (!hidePorts) ports = comp.getPorts();
      if (!hideRepresentations) representations = comp.getRepresentations();
      
      int numChildren = ports.size() + properties.size() + representations.size();
      children = new Object[numChildren];
      
      for (IAcmePort port : ports)
        children[index++] = port;
      
      for (IAcmeRepresentation rep : representations)
        children[index++] = rep;
    }
    else if (parent instanceof IAcmeConnector || parent instanceof IAcmeConnectorType)
    {
      IAcmeConnector conn = null;
      
      // Connector types likewise expand through their prototype: roles first, then
      // representations.
      if (parent instanceof IAcmeConnector)
        conn = (IAcmeConnector)parent;
      else
        conn = ((IAcmeConnectorType)parent).getPrototype();
      
      Set<? extends IAcmeRole> roles = Collections.emptySet();
      if (!hideRoles) roles = conn.getRoles();
      if (!hideRepresentations) representations = conn.getRepresentations();
      
      int numChildren = roles.size() + properties.size() + representations.size();
      children = new Object[numChildren];
      
      for (IAcmeRole role : roles)
        children[index++] = role;
      
      for (IAcmeRepresentation rep : representations)
        children[index++] = rep;
    }
    else if (parent instanceof IAcmeRepresentation)
    {
      IAcmeRepresentation rep = (IAcmeRepresentation)parent;

      children = new Object[1 + properties.size()];
      // The representation's fixed first child is the system it contains.
      children[0] = rep.getSystem();
    }
    else if (parent instanceof IAcmeView)
    {
      // A view lists the system it holds, as a representation does.
      children = new Object[] { ((IAcmeView)parent).getSystem() };
    }
    else
    {
      // Any other node lists only the properties fetched above, which gives an empty array when
      // none were fetched.
      children = new Object[properties.size()];
    }
    
    if (showProperties)
    {
      // The properties come after every kind-specific child, since index has already passed them
      // all.
      for (IAcmeProperty property : properties)
        children[index++] = property;
    }
    
    return children;
  }

  @Override
  public boolean hasChildren(Object parent)
  {
    // Answers without building the child array. Each test checks set sizes with short-circuiting
    // ||, so the later getters are skipped once a non-empty set is found.
    boolean children = false;
    boolean hasProperties = false; 
    
    Set<? extends IAcmeProperty> properties = Collections.emptySet();
    
    // Any property bearer's properties count here when showProperties is set.
    if (parent instanceof IAcmePropertyBearer && showProperties)
    {
      IAcmePropertyBearer el = (IAcmePropertyBearer)parent;
      properties = el.getProperties();
      hasProperties = properties.size() > 0;
    }
    
    if (parent instanceof IAcmeDesign)
    {
      IAcmeDesign design = (IAcmeDesign) parent;
      children = design.getFamilies().size() > 0 || design.getSystems().size() > 0 || hasProperties; 
    }
    else if (parent instanceof IAcmeFamily)
    {
      IAcmeFamily fam = (IAcmeFamily) parent;
      // Counts types and the prototype's components, connectors and representations whatever
      // showInstancesOnly and the hide flags are set to; only hideAnalyses is consulted.
      children = fam.getTypes().size() > 0 || fam.getPrototype().getComponents().size() > 0 || fam.getPrototype().getConnectors().size() > 0 
          || fam.getPrototype().getRepresentations().size() > 0 || (!hideAnalyses && fam.getDesignAnalyses().size() > 0) || hasProperties;
    }
    else if (parent instanceof IAcmeSystem)
    {
      IAcmeSystem sys = (IAcmeSystem) parent;
      children = sys.getComponents().size() > 0 || sys.getConnectors().size() > 0 || sys.getRepresentations().size() > 0 || sys.getViews().size() > 0 || hasProperties;
    }
    else if (parent instanceof IAcmeComponent || parent instanceof IAcmeComponentType)
    {
      IAcmeComponent comp = null;
      
      if (parent instanceof IAcmeComponent)
        comp = (IAcmeComponent)parent;
      else
        comp = ((IAcmeComponentType)parent).getPrototype();
      
      children = comp.getPorts().size() > 0 || comp.getRepresentations().size() > 0 || hasProperties;
    }
    else if (parent instanceof IAcmeConnector || parent instanceof IAcmeConnectorType)
    {
      IAcmeConnector conn = null;
      
      if (parent instanceof IAcmeConnector)
        conn = (IAcmeConnector)parent;
      else
        conn = ((IAcmeConnectorType)parent).getPrototype();
      
      children = conn.getRoles().size() > 0 || conn.getRepresentations().size() > 0 || hasProperties;
    }
    else if (parent instanceof IAcmeRepresentation || parent instanceof IAcmeView)
    {
      // A representation or view always lists its system as a child, so it can always expand.
      children = true;
    }
    else
    {
      // Ports and roles expand only when properties are shown and they have some; every other
      // object is a leaf.
      if (showProperties && (parent instanceof IAcmePort || parent instanceof IAcmeRole))
        children = hasProperties;
    }

    return children;
  }

  public boolean isHideAnalyses() {
    return hideAnalyses;
  }
  public boolean isHideComponents() {
    return hideComponents;
  }

  public boolean isHideConnectors() {
    return hideConnectors;
  }

  public boolean isHidePorts() {
    return hidePorts;
  }

  public boolean isHideRepresentations() {
    return hideRepresentations;
  }

  public boolean isHideRoles() {
    return hideRoles;
  }

  public boolean isShowHiddenProperties() {
    return showHiddenProperties;
  }

  public boolean isShowInstancesOnly() {
    return showInstancesOnly;
  }

  public boolean isShowProperties() {
    return showProperties;
  }
  
  public boolean isShowSupertypes() {
    return showSupertypes;
  }
  
  /**
   * Setters only record the flag; the next getChildren or hasChildren call picks it up once the
   * viewer is refreshed.
   */
  public void setHideAnalyses(boolean value) {
    hideAnalyses = value;
  }

  public void setHideComponents(boolean value) {
    hideComponents = value;
  }

  public void setHideConnectors(boolean value) {
    hideConnectors = value;
  }

  public void setHidePorts(boolean value) {
    hidePorts = value;
  }
  public void setHideRepresentations(boolean value) {
    hideRepresentations = value;
  }

  public void setHideRoles(boolean value) {
    hideRoles = value;
  }

  public void setShowHiddenProperties(boolean value) {
    showHiddenProperties = value;
  }

  public void setShowInstancesOnly(boolean value) {
    showInstancesOnly = value;
  }

  public void setShowProperties(boolean value) {
    showProperties = value;
  }
  
  public void setShowSupertypes(boolean value) {
    showSupertypes = value;
  }

}
