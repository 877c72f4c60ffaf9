package org.valrilor.ui.editor.diagram.palette;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeSystemType;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.connection.ConnectionPattern;
import org.valrilor.ui.editor.diagram.connection.ConnectionPatternInformation;
import org.valrilor.ui.editor.diagram.connection.ConnectionPatternManager;
import org.valrilor.ui.editor.diagram.connection.palette.RuleBasedConnectionCreationToolEntry;
import org.valrilor.ui.editor.diagram.palette.extension.IPaletteExtender;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.editor.diagram.util.ManagedImage;
import org.valrilor.ui.util.EventUpdateAdapter;
import org.valrilor.ui.util.IUpdate;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.gef.palette.PaletteGroup;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.palette.PanningSelectionToolEntry;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * This manages the palette of the diagram editor, organized either by family or by element category.
 */
public class PaletteManager implements IPropertyChangeListener, IUpdate
{

    @Override
    public void propertyChange( PropertyChangeEvent event )
    {
    }

    private static final int COMPONENT_PROC = 0;
    
    private static final int PORT_PROC = 1;

    /** Root of the palette hierarchy. */
    PaletteRoot m_paletteRoot = null;
    
    /** The main group for architectural elements. */
    PaletteGroup m_architectureGroup;
    
    PaletteGroup m_controlGroup;

    /** The editor this is for */
    DiagramEditor m_diagramEditor;

    /** The system this is for */
    IAcmeSystem m_system;
    
    // A LinkedHashMap keeps the families in insertion order.
    Map<IAcmeFamily, PaletteContainer> m_familyPaletteMap = new LinkedHashMap<IAcmeFamily, PaletteContainer>();
    
    EventUpdateAdapter m_adapter = null;

    /**
     * Create a new palette manager for the given DiagramEditor.
     * 
     * @param parent
     *            editor this palette is for.
     */
    public PaletteManager( DiagramEditor parent )
    {
        m_diagramEditor = parent;

        m_adapter = new EventUpdateAdapter( this );

        m_adapter.addListenedType( AcmeModelEventType.TYPE_VISIBILITY_CHANGED );

    }

    /**
     * Set the system model this will build a palette for.
     * 
     * @param sys
     *            the system model this will build a palette for.
     */
    public void setSystem( IAcmeSystem sys )
    {
        // Detach from the previous system first, so its events no longer trigger rebuilds of this
        // palette.
        if ( m_system != null )
        {
            m_system.removeEventListener( m_adapter );
        }

        // sys must not be null: the adapter is registered on it and the rebuild below reads it.
        m_system = sys;

        m_system.addEventListener( m_adapter );

        update( null );
    }

    /**
     * Get the root of the constructed palette hierarchy.
     * 
     * @return the root of the constructed palette hierarchy.
     */
    public PaletteRoot getPaletteRoot()
    {
        // Built lazily on first request, so the extension tabs below see whatever system was set
        // before that first call.
        if ( m_paletteRoot == null )
        {
            createPalette();
        }

        return m_paletteRoot;
    }

    /**
     * Create the internal node structure of the palette, based on the {@link #m_system} field. This is used to construct the tree to return in {@link #getPaletteRoot()}. This method initializes
     * and returns the {@link #m_paletteRoot} field.
     */
    protected PaletteRoot createPalette()
    {

        // Every call replaces the root, so groups, drawers and the control group from an earlier
        // build are no longer reachable from it.
        m_paletteRoot = new PaletteRoot();

        // Users may not modify the palette.
        m_paletteRoot.setUserModificationPermission( PaletteRoot.PERMISSION_NO_MODIFICATION );

        PaletteTab tab = new PaletteTab();
        m_paletteRoot.add( tab );
        m_architectureGroup = new PaletteGroup( "Architecture" );
        tab.add( m_architectureGroup );
        // Must follow the assignment of m_paletteRoot, because createControlGroup sets the Select
        // tool as the root's default entry.
        ensureArchitectureGroupSynched();
        
        // Must follow tab.add, because setActiveEntry ignores entries that are not already
        // children of the tab.
        tab.setActiveEntry( m_architectureGroup );
        
        // Add groups contributed through the palette tab extension point.
        IExtensionRegistry registry = Platform.getExtensionRegistry(); 
        IExtensionPoint point = registry.getExtensionPoint( "org.valrilor.ui.DiagramEditorPaletteTab" ); 
        IExtension[] extensions = point.getExtensions(); 

        for ( int i = 0; i < extensions.length; ++i )
        {
            IConfigurationElement[] elements = extensions[ i ].getConfigurationElements();
                   
            for ( int j = 0; j < elements.length; ++j )
            {
                if ( "tabEntry".equals( elements[ j ].getName() ) )
                {
                    IPaletteExtender extender;
                    try
                    {
                        // A CoreException skips only this contribution; the remaining tabEntry
                        // elements are still processed.
                        extender = (IPaletteExtender)elements[ j ].createExecutableExtension( "class" );
                        if ( extender.isApplicable( m_system ) )
                        {
                            // The group's label comes from the contribution's name attribute, and
                            // the extender fills it before it is added to the tab.
                            PaletteGroup newGroup = new PaletteGroup( elements[ j ].getAttribute( "name" ) );
                            extender.createPaletteChildren( newGroup, m_system );
                            tab.add( newGroup );
                        }
                    }
                    catch ( CoreException e )
                    {
                        Debug.errorln( e );
                    }
                }
                
            }

        }

        return m_paletteRoot;
    }

    /**
     * Ensures the architecture group has its control group and is synchronized with the system according to the palette organization preference.
     */
    private void ensureArchitectureGroupSynched()
    {
        // The control group is added only while the architecture group is empty, so it stays the
        // first child and is never duplicated by later resynchs.
        if ( m_architectureGroup.getChildren().size() == 0 )
        {
            m_architectureGroup.add( createControlGroup() );
        }

        // Any value other than "ByFamily", including an absent preference, selects the by-element
        // layout.
        if ( AcmeUIPlugin.getDefault().getPreferenceStore().getString( "DiagramEditor.paletteOrganization" ).equals( "ByFamily" ) )
        {
            resynchByFamily();
        }
        else
        {
            resynchByElement();
        }
    }

    /**
     * Create the group for 'control' elements, such as Connect and Select.
     * 
     * @return a reference to the PaletteGroup newly created for these elements. Initializes the m_controlGroup field.
     */
    private PaletteContainer createControlGroup()
    {

        m_controlGroup = new PaletteGroup( "Control" );
        List entries = new ArrayList();

        ToolEntry tool = new PanningSelectionToolEntry( "Select" );
        // Select becomes the tool the palette falls back to; this needs m_paletteRoot to be set
        // already.
        m_paletteRoot.setDefaultEntry( tool );
        entries.add( tool );

        // The Connect tool is only offered if the system has a parent representation
        // or connection patterns.
        if ( m_system != null &&
                ( m_system.getParentRepresentation() != null || ( ConnectionPatternManager.getConnectionPatternInfo( m_system ) != null &&
                        ConnectionPatternManager.getConnectionPatterns( m_system ).size() > 0 ) ) )
        {

            // Reached only when the system has a parent representation or at least one connection
            // pattern; with no system only Select is offered.
            RuleBasedConnectionCreationToolEntry entry = new RuleBasedConnectionCreationToolEntry( "Connect", "Connect", null,
                    ImageManager.getImageDescriptor( "ID_CONN_small" ), ImageManager.getImageDescriptor( "ID_CONN" ), m_diagramEditor.getEditDomain(), null );
            entries.add( entry );
        }

        m_controlGroup.addAll( entries );
        return m_controlGroup;
    }

    /**
     * Resynchronizes the palette with the system, according to the palette organization preference.
     */
    public void reset()
    {
        // update never reads its event argument, so passing null is enough to rebuild.
        update(null);
    }
    
    /**
     * Rebuilds the family layout incrementally: drawers of families that remain are kept and
     * refilled, stale ones are dropped, new ones are appended.
     */
    private void resynchByFamily()
    {
        if (m_system == null)
        {
            // With no system there is nothing to show, and the current palette is left untouched.
            return; // no data to populate the palette with
        }
        cleanupFamily();
        
        // Adds Connect if it is now warranted and not yet present; it never removes it.
        updateRootConnectionTool();
        
        // (1) Update the set of families.
        Set<IAcmeFamily> families = ModelHelper.gatherSuperFamilies(m_system);
        
        // Stale families are collected first, because removing from the map while iterating its
        // key set would throw ConcurrentModificationException.
        List<IAcmeFamily> familiesToRemove = new LinkedList<IAcmeFamily>();
        for (IAcmeFamily family : m_familyPaletteMap.keySet())
        {
            if (!families.contains(family))
            {
                familiesToRemove.add(family);
            }
        }
        
        for (IAcmeFamily family : familiesToRemove)
        {
            PaletteContainer group = m_familyPaletteMap.get(family);
            m_architectureGroup.remove(group);
            m_familyPaletteMap.remove(family);
        }
        
        // (2) Update the set of group displays.
        if ( m_familyPaletteMap.get( DefaultAcmeModel.defaultFamily() ) == null )
        {
            String name = "Default";
            PaletteDrawer group = new PaletteDrawer( name );
            m_familyPaletteMap.put( DefaultAcmeModel.defaultFamily(), group );
            m_architectureGroup.add( group );
        }
        
        for (IAcmeFamily family : families)
        {
            // The default family is matched by identity and was handled above.
            if (family == DefaultAcmeModel.defaultFamily() ||
                m_familyPaletteMap.get(family) != null)
            {
                continue;
            }
            
            String name = family.getName();
            // A family named "family", in any case, is also labelled "Default".
            if (name.equalsIgnoreCase("family"))
            {
                name = "Default";
            }
            
            PaletteDrawer group = new PaletteDrawer(name);
            m_familyPaletteMap.put(family, group);
            m_architectureGroup.add(group);
        }
        
        // (3) Update the set information for each currently extant family
        for (IAcmeFamily family : m_familyPaletteMap.keySet())
        {
            // resynchFamily replaces all children of the drawer, so entries are rebuilt on every
            // pass.
            resynchFamily(family, m_familyPaletteMap.get(family));
            if (directlyDeclaresType(m_system, family))
            {
              // Families the system declares directly start open; the rest start closed.
              ((PaletteDrawer) m_familyPaletteMap.get( family )).setInitialState( PaletteDrawer.INITIAL_STATE_OPEN );
              
            }
            else
            {
              ((PaletteDrawer) m_familyPaletteMap.get( family )).setInitialState( PaletteDrawer.INITIAL_STATE_CLOSED );
            }
        }
        
        // A lone drawer is forced open even when the system does not declare that family, e.g.
        // when only the default drawer exists.
        if (m_familyPaletteMap.size() == 1)
        {
            ((PaletteDrawer) m_familyPaletteMap.values().iterator().next())
              .setInitialState(PaletteDrawer.INITIAL_STATE_OPEN);
        }
        
    }

    /**
     * True only for a satisfied declared type that is this exact family object; an empty set gives
     * false.
     */
    private boolean directlyDeclaresType( IAcmeSystem acmeSystem, IAcmeFamily family )
    {

        Set<? extends IAcmeElementTypeRef<IAcmeSystemType>> declaredTypes = acmeSystem.getDeclaredTypes();
        boolean directlyDeclares = false;
        for ( IAcmeElementTypeRef<IAcmeSystemType> ref : declaredTypes )
        {
          if (ref.isSatisfied() && ref.getSpecificType() == family)
          {
              directlyDeclares = true;
              break;
          }
        }
        
        return directlyDeclares;
    }

    /**
     * Removes the by-element drawers before switching to the family layout and clears both fields
     * so they are not removed twice.
     */
    private void cleanupFamily()
    {
        if (m_byElementDrawer != null)
        {
            m_architectureGroup.remove(m_byElementDrawer);
        }
        
        if ( m_patternDrawer != null )
        {
            m_architectureGroup.remove( m_patternDrawer );
        }
        m_byElementDrawer = null;
        m_patternDrawer = null;
    }
    
    
    private PaletteDrawer m_byElementDrawer;
    
    /**
     * Rebuilds the flat layout from scratch; with no system the palette is left untouched.
     */
    private void resynchByElement()
    {
        if (m_system == null) return; // no data to populate the palette with
        // Removes every family drawer and clears the map, so switching back to the family layout
        // recreates all of them.
        cleanupElement();
        
        // Adds Connect if it is now warranted and not yet present, as the family layout does.
        updateRootConnectionTool();
        
        if (m_byElementDrawer != null)
        {
            m_architectureGroup.remove(m_byElementDrawer);
        }
        
        if ( m_patternDrawer != null )
        {
            m_architectureGroup.remove( m_patternDrawer );
        }
        
        
        // Collect the connection pattern trees of the declared families and their super families.
        final boolean showPaletteTree = AcmeUIPlugin.getDefault().getPreferenceStore().getBoolean( "DiagramEditor.showPaletteTree" );
        List<PaletteTree> connectionEntries = new ArrayList<PaletteTree>();
        if ( showPaletteTree )
        {
            Set<? extends IAcmeElementTypeRef<IAcmeSystemType>> declFams = m_system.getDeclaredTypes();
            for ( IAcmeElementTypeRef<IAcmeSystemType> ref : declFams )
            {
                // A fresh visited set per declared family, so a super family shared by two
                // declared families is processed once for each.
                processConnectionRules( connectionEntries, ref.getSpecificType(), new HashSet<String>() );
            }
            
            m_patternDrawer = new PaletteDrawer( "Connection Patterns" );
            PaletteTree allFamiliesTree = new PaletteTree( "All families", "Connection patterns for all families", null );
            for ( PaletteTree tree : connectionEntries )
            {
                allFamiliesTree.add( tree );
            }
            m_patternDrawer.add( allFamiliesTree );
            m_architectureGroup.add( m_patternDrawer );
        }
        
        // Sort types by label, case-insensitively; the default type is pushed back.
        m_typeComparator = new Comparator<AcmeTypeToolEntry>()
        {
            @Override
            public int compare( AcmeTypeToolEntry o1, AcmeTypeToolEntry o2 )
            {
                // When exactly one is a default type it is ordered after the other;
                // other labels compare case-insensitively, e.g. "client" before "Server".
                if (ModelHelper.isDefaultType( o1.getAcmeType() ) != ModelHelper.isDefaultType( o2.getAcmeType() ))
                {
                    return ModelHelper.isDefaultType( o1.getAcmeType() ) ? 1 : -1;
                }
                
                return String.CASE_INSENSITIVE_ORDER.compare( o1.getLabel(), o2.getLabel() );
            }
         };
        // Gather a complete set of component, connector, port, and role types.
        Set<? extends IAcmeElementType> compTypes = ModelHelper.gatherSuitableTypes( m_system, AcmeCategory.ACME_COMPONENT_TYPE );
        Set<? extends IAcmeElementType> connTypes = ModelHelper.gatherSuitableTypes( m_system, AcmeCategory.ACME_CONNECTOR_TYPE );
        Set<? extends IAcmeElementType> portTypes = ModelHelper.gatherSuitableTypes( m_system, AcmeCategory.ACME_PORT_TYPE );
        Set<? extends IAcmeElementType> roleTypes = ModelHelper.gatherSuitableTypes( m_system, AcmeCategory.ACME_ROLE_TYPE );
        
        // This is the drawer where simple tools go
        m_byElementDrawer = new PaletteDrawer( "All Types" );

        // Add the drawer
        m_architectureGroup.add( m_byElementDrawer );

        // Each element category gets its own separator
        ValriLorPaletteSeparator compSeparator, portSeparator, roleSeparator, connSeparator;
        // Each separator is added before its tools, giving the drawer order components,
        // connectors, ports, roles, each followed by its entries.
        compSeparator = new ValriLorPaletteSeparator( "components", "Components" );
        m_byElementDrawer.add( compSeparator );
        addTypesByCategory( compTypes, compSeparator );

        connSeparator = new ValriLorPaletteSeparator( "connectors", "Connectors" );
        m_byElementDrawer.add( connSeparator );
        addTypesByCategory( connTypes, connSeparator );

        portSeparator = new ValriLorPaletteSeparator( "ports", "Ports" );
        m_byElementDrawer.add( portSeparator );
        addTypesByCategory( portTypes, portSeparator );

        roleSeparator = new ValriLorPaletteSeparator( "roles", "Roles" );
        m_byElementDrawer.add( roleSeparator );
        addTypesByCategory( roleTypes, roleSeparator );

        // Close all categories but components when connection patterns are present.
        if (showPaletteTree && connectionEntries.size() > 0)
        {
            roleSeparator.setOpen( false );
            portSeparator.setOpen( false );
            connSeparator.setOpen( false );
        }
    }

    private void cleanupElement()
    {
        if (m_familyPaletteMap != null && !m_familyPaletteMap.isEmpty())
        {
            for ( PaletteContainer container : m_familyPaletteMap.values() )
            {
                m_architectureGroup.remove(container);
            }
            m_familyPaletteMap.clear();
        }
        
    }

    private Comparator<AcmeTypeToolEntry> m_typeComparator;
    private PaletteDrawer m_patternDrawer;

    
    /**
     * Used for every element category; types whose visualization hides them get no entry. An empty
     * set leaves the separator with no tools.
     */
    private void addTypesByCategory( Set<? extends IAcmeElementType> compTypes, ValriLorPaletteSeparator compSeparator )
    {
        // Create a sorted list of tool entries for the types that are not hidden from the palette.
        List<AcmeTypeToolEntry> tools = new ArrayList<AcmeTypeToolEntry>();
        for ( IAcmeElementType type : compTypes )
        {
            ElementVisualization vis = VisualizationManager.getVisualization( type );
            if ( !vis.isHiddenFromPalette() )
            {
                AcmeTypeToolEntry template = new AcmeTypeToolEntry( type, type.getName(), type.getName(), null, null );
                tools.add( template );
            }
        }
        
        Collections.sort( tools, m_typeComparator );
        // Entries go both into the drawer and onto the separator's managed list; the drawer must
        // already hold the separator so they follow it.
        m_byElementDrawer.addAll(tools);
        compSeparator.addAllManaged( tools );
    }

    /**
     * Requires m_controlGroup, which only exists once createControlGroup has run.
     */
    private void updateRootConnectionTool()
    {
        if (m_system != null &&
                ( m_system.getParentRepresentation() != null || ( ConnectionPatternManager.getConnectionPatternInfo( m_system ) != null &&
                        ConnectionPatternManager.getConnectionPatterns( m_system ).size() > 0 ) ) )
        {

            RuleBasedConnectionCreationToolEntry entry = new RuleBasedConnectionCreationToolEntry( "Connect", "Connect", null,
                    ImageManager.getImageDescriptor( "ID_CONN_small" ), ImageManager.getImageDescriptor( "ID_CONN" ), m_diagramEditor.getEditDomain(), null );
            entry.setId("org.valrilor.editor.diagram.palette.connect");
            boolean contains=false;
            for (Object child : m_controlGroup.getChildren())
            {
                if (!(child instanceof PaletteEntry)) continue;
                // Presence is checked by id; the entry built above is discarded when a Connect
                // tool with this id is already there.
                contains = ((PaletteEntry) child).getId().equals("org.valrilor.editor.diagram.palette.connect");
                if (contains) break;
            }
            
            if (!contains)
            {
                m_controlGroup.add(entry);
            }
        }
        
    }
    
    
    /**
     * Rebuilds the contents of a family's palette container from the family's types and, if the palette tree is shown,
     * its connection patterns.
     * 
     * @param family the family to display.
     * @param group the container holding the family's entries.
     */
    private void resynchFamily( IAcmeFamily family, PaletteContainer group )
    {
        // Unlike addTypesByCategory, types here are neither sorted nor filtered by visibility, and
        // they appear in the sets' iteration order.
        List<Object> famList = new LinkedList<Object>();
        
        boolean showPalette = AcmeUIPlugin.getDefault().getPreferenceStore().getBoolean("DiagramEditor.showPaletteTree");
        if (showPalette)
        {
            PaletteTree connectionTreeRoot = new PaletteTree( "Connections", "Connections", null );
            // The Connections tree is added only when at least one pattern was placed in it.
            if (addConnectRulesToStack( connectionTreeRoot, family ))
            {
                famList.add( connectionTreeRoot );
            }
        }
        
        // Pull the types out and hand them off for formatting and display.
        Set<? extends IAcmeComponentType> compTypes = family.getComponentTypes();
        Set<? extends IAcmeConnectorType> connTypes = family.getConnectorTypes();
        Set<? extends IAcmePortType> portTypes = family.getPortTypes();
        Set<? extends IAcmeRoleType> roleTypes = family.getRoleTypes();
        
        if ( !compTypes.isEmpty() )
        {
            // Separator ids are prefixed with the family name, e.g. "Client.components", so
            // separators stay distinct across drawers; empty categories get no separator.
            ValriLorPaletteSeparator sep = new ValriLorPaletteSeparator(family.getName() + ".components", "Components");
            famList.add( sep );
            for ( IAcmeComponentType type : compTypes )
            {
                ToolEntry te = new AcmeTypeToolEntry( type, type.getName(), type.getName(), null, null );
                famList.add( te );
                sep.addManaged( te );
            }
        }
        
        if ( !connTypes.isEmpty() )
        {
            ValriLorPaletteSeparator sep = new ValriLorPaletteSeparator(family.getName() + ".connectors", "Connectors");
            famList.add( sep );
            for ( IAcmeConnectorType type : connTypes )
            {
                ToolEntry te = new AcmeTypeToolEntry( type, type.getName(), type.getName(), null, null );
                famList.add( te );
                sep.addManaged( te );
            }
        }
        
        if ( !portTypes.isEmpty() )
        {
            ValriLorPaletteSeparator sep = new ValriLorPaletteSeparator(family.getName() + ".ports", "Ports");
            famList.add( sep );
            for ( IAcmePortType type : portTypes )
            {
                ToolEntry te = new AcmeTypeToolEntry( type, type.getName(), type.getName(), null, null );
                famList.add( te );
                sep.addManaged( te );
            }
        }
        
        if ( !roleTypes.isEmpty() )
        {
            ValriLorPaletteSeparator sep = new ValriLorPaletteSeparator(family.getName() + ".roles", "Roles");
            famList.add( sep );
            for ( IAcmeRoleType type : roleTypes )
            {
                ToolEntry te = new AcmeTypeToolEntry( type, type.getName(), type.getName(), null, null );
                famList.add( te );
                sep.addManaged( te );
            }
        }
        
        // setChildren replaces whatever the container held before.
        group.setChildren( famList );
    }

    /**
     * Add connection rules to the pre-existing tree.
     * 
     * @param root - the root tree. This can't be null.
     * 
     * @param fam - the family actually storing the connection patterns.
     * 
     * @return Whether anything was actually added.
     */
    private boolean addConnectRulesToStack( PaletteTree root, IAcmeFamily fam )
    {
        boolean addToTree=false;

        ConnectionPatternInformation cpi = ConnectionPatternManager.getConnectionPatternInfo( fam );
        if ( cpi.getConnectionPatterns() != null && cpi.getConnectionPatterns().size() > 0 )
        {
            Collection<ConnectionPattern> patterns = cpi.getConnectionPatterns();
            
            // A lone default pattern is not worth showing.
            addToTree = patterns.size() != 1 ||
              patterns.iterator().next() != ConnectionPatternManager.DEFAULT_CONNECTION_PATTERN;
            if ( addToTree )
            {
                // Component-level groups sit directly under root, followed by a "By Ports" subtree
                // holding the same patterns grouped by port.
                createHierarchy( root, patterns, COMPONENT_PROC );
                PaletteTree newTree = new PaletteTree("By Ports", "By Ports", null);
                root.add(newTree); 
                createHierarchy( newTree, patterns, PORT_PROC );
            }
        }
        return addToTree;
    }

    private ImageDescriptor getRuleImageDescriptor( ConnectionPattern rule )
    {
        // Images are cached under rule.toString(), so patterns with the same string share one
        // preview image.
        ManagedImage mim = ManagedImage.get( rule.toString() );
        if ( mim == null )
        {
            mim = new ManagedImage( rule.generatePreviewImage( m_system ), this );
            mim.store( rule.toString() );
            // The descriptor is created before dispose(this); the stored entry serves later
            // lookups under the same key.
            PaletteImageDescriptor result = new PaletteImageDescriptor( mim );
            mim.dispose( this );
            return result;
        }
        else
        {
            return new PaletteImageDescriptor( mim );
        }

    }

    /**
     * Adds a connection tool for each pattern to the given tree, grouped under nodes by component-level or port-level display string.
     * 
     * @param subTree the tree to add to
     * @param ret the connection patterns
     * @param type {@link #COMPONENT_PROC} or {@link #PORT_PROC}
     */
    private void createHierarchy( PaletteTree subTree, Collection<ConnectionPattern> ret, int type )
    {
        // One node per distinct display string, in first-seen order; e.g. patterns with strings A,
        // B, A yield two nodes, A holding two tools.
        HashMap<String, PaletteTree> storedInfo = new HashMap<String, PaletteTree>();

        for ( ConnectionPattern pattern : ret )
        {
            String dispString;
            
            if (type == COMPONENT_PROC)
            {
                dispString = ConnectionPatternManager.getCompLevelString(pattern);
            }
            else
            {
                dispString = ConnectionPatternManager.getPortLevelString(pattern);
            }
            // Read for every pattern; "image" gives an empty label with a preview image, anything
            // else the pattern text with the small connect icon.
            final boolean useRuleImage = AcmeUIPlugin.getDefault().getPreferenceStore().getString( "Connection.ruleDisplayType" ).equals( "image" );
            String label = useRuleImage ? "" : pattern.toString();
            ImageDescriptor image =
                    useRuleImage ? getRuleImageDescriptor( pattern ) : ImageManager.getImageDescriptor( "ID_CONN_small" );

            if ( storedInfo.get( dispString ) != null )
            {
                // A node for this display string already exists, so add the tool there
                PaletteTree existing = storedInfo.get( dispString );
                RuleBasedConnectionCreationToolEntry entry = new RuleBasedConnectionCreationToolEntry( label,
                        pattern.toString(), null, image, image, m_diagramEditor.getEditDomain(), pattern );
                existing.add( entry );
            }
            else
            {
                // No node for this display string yet, so create one and add the tool to it
                PaletteTree newTree = new PaletteTree( dispString, dispString, null );
                subTree.add( newTree );
                storedInfo.put( dispString, newTree );
                RuleBasedConnectionCreationToolEntry entry = new RuleBasedConnectionCreationToolEntry( label,
                        pattern.toString(), null, image, image, m_diagramEditor.getEditDomain(), pattern );
                newTree.add( entry );
            }
        }

    }

    /**
     * Creates trees of tool entries representing the connection pattern rules of a family and its super families.
     * 
     * @param connectionEntries
     * @param family
     * @param visited
     */
    private void processConnectionRules( List<PaletteTree> connectionEntries, IAcmeSystemType family, HashSet<String> visited )
    {
        // Names already visited are skipped, which ends recursion on repeated or cyclic super
        // families; families sharing a name count as one.
        if ( !visited.contains( family.getName() ) )
        {
            visited.add( family.getName() );

            PaletteTree connectionTreeRoot = new PaletteTree( family.getName() + "  Connections", "Connections for " + family.getName(), null );

            // Every declared type and satisfied super type reaching here must be an IAcmeFamily,
            // or the cast throws ClassCastException.
            addConnectRulesToStack( connectionTreeRoot, (IAcmeFamily) family );
            // Added even when no rules were placed in it.
            connectionEntries.add( connectionTreeRoot );

            // Super Family CP rules
            Set<? extends IAcmeElementTypeRef<IAcmeSystemType>> supers = family.getSuperTypes();
            for ( IAcmeElementTypeRef<IAcmeSystemType> ref : supers )
            {
                if ( ref.isSatisfied() )
                {
                    processConnectionRules( connectionEntries, ref.getSpecificType(), visited );
                }
            }
        }

    }

    @Override
    public void update( AcmeEvent event )
    {
        // Called for each TYPE_VISIBILITY_CHANGED event from the system, and by reset; the event
        // itself is not used.
        if ( AcmeUIPlugin.getDefault().getPreferenceStore().getString( "DiagramEditor.paletteOrganization" ).equals( "ByFamily" ) )
        {
            resynchByFamily();
        }
        else
        {
            resynchByElement();
        }
    }

}
