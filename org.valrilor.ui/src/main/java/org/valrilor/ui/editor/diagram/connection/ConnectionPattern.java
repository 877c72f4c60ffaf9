package org.valrilor.ui.editor.diagram.connection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.style.ComponentVisualization;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.PortVisualization;
import org.valrilor.ui.editor.diagram.style.RoleVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.util.Constants;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.editor.diagram.util.Utils;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class represents all the necessary information that defines an
 * 'allowed connection', in Acme editor terms.
 * 
 * A ConnectionPattern consists of an arbitrary number of PortRoleAssociations.
 * Each PortRoleAssociation can be understood as a rule describing how a 
 * connector should be attached to a component.  PortRoleAssocations know nothing,
 * however, about direction.  That is, they do not know which role type plays the
 * 'source' relationship and which plays the 'target.'  This means that, even with
 * the directionless associations in place, a ConnectionPattern like this:
 * 
 * [Component1] - 
 *   [Port1] |
 *   [Role1] |
 *   |
 *   -> [Connector1] -> |
 *       [Role1] |
 *       [Port1] |
 *   |
 *   - [Component1]
 * 
 * will not match as a familiar Pipe-Filter type connection when viewed this 
 * way:
 *  
 *   [PipeComponent] -> [SourcePort] -> [Role2] -> [Pipe Connector] -> [Role1] -> [TargetPort] -> [FilterComponent]
 * 
 * To resolve this, ConnectionPattern internally maintains the notion of a
 * directional indicator.  When using or displaying a ConnectionPattern, a
 * user should always indicate the direction of the connection using the 
 * setSource method.
 * 
 * When generating a connection pattern, the generator should set the direction
 * of the connection to correspond to the drawing direction.  Failure on the
 * parts of either developer not to do so could result in unexpected behavior.
 * 
 * There is a fully proscribed way of representing a ConnectionPattern as a
 * String.  For those interested, the BNF grammar for returning a string in
 * this format is as follows:
 * 
 * Connection -> '[' Component '-' Port ']' Port '->' Connector '->' Port '[' Component '-' Port ']'
 * 
 * The Component element int this BNF grammar is defined as follows:
 * 
 * Component -> '*' | string
 * 
 * and the Port element represents the port that binds the role to the component.
 * 
 * This class maps directly into the 
 * 
 *   <portConnectionRule connector="Pipe" name="Noweb Pipes">
 *      <association portType="InPortT" roleType="SourceRoleT" 
 *                       componentType="NowebFilterT" />        
 *      <association portType="OutPortT" roleType="SinkRoleT" 
 *                       componentType="NowebFilterT" />     
 *   </portConnectionRule>
 * 
 * element of the exported XML.
 */
public class ConnectionPattern
{
	// TODO fix all cases of null name to be String
	// This class really seems to mix the concept of types and instances...
	
	public class UnresolvedPortRoleAssociation
	{
		String m_roleName,
				m_roleType,
				m_portName,
				m_portType,
				m_componentType;
		
		/**
		 * Creates a new UnresolvedPortRoleAssociation that will, at resolution 
		 * time, make corresponding calls to lookupName in order to 
		 * replace itself with a resolved association via piecewise lookups
		 * 
		 * @param pt The port type as a string
		 * @param rt The role type as a string
		 * @param rn The role name as a string
		 * @param pn The port name as a string
		 * @param ct The component type as a string
		 */
		public UnresolvedPortRoleAssociation ( String pt, String rt, String rn, String pn, String ct )
		{
			this.m_portType = pt;
			this.m_roleType = rt;
			this.m_roleName = rn;
			this.m_portName = pn;
			this.m_componentType = ct;
		}
	}
	
	private static final ElementVisualization GHOST_COMPONENT_VIS;
	private static final int ROLE_LINE_SIZE = 13;
	
	static
	{
		// A 100x50 size fits within the caps in adjustSize (100 wide, 60 high), so the ghost shape
		// is never trimmed.
		GHOST_COMPONENT_VIS = new ComponentVisualization ( );
		GHOST_COMPONENT_VIS.setShape ( 1 );
		GHOST_COMPONENT_VIS.setSize ( new Dimension ( 100, 50 ) );
		GHOST_COMPONENT_VIS.setFillColor ( Constants.TRANSPARENT_COLOR );
		GHOST_COMPONENT_VIS.setOutlineStyle ( 3 );
	}

	/**
	 * A flag indicating whether this palette entry has been resolved in terms of connector types,
	 * port types, and component types
	 * @return true if the connector type and all associations are resolved
	 */
	public boolean isResolved ( )
	{
		// The pattern is resolved only when a connector type is present and no raw associations
		// are still waiting for resolve.
		if ( this.m_connectorType != null && m_unresolvedAssociations == null )
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Lets this palette entry know which model element to lookup identifiers in
	 * 
	 * @param resolvedIn An element to lookup types in
	 */
	public void resolve ( IAcmeElement resolvedIn )
	{
		// Names that do not resolve to the expected kind of type fall back to the DefaultAcmeModel
		// defaults rather than failing, so resolve never leaves a null type behind.
		if ( m_unresolvedConnectorType != null )
		{
			Object o = resolvedIn.lookupName ( m_unresolvedConnectorType, true );
			if ( o instanceof IAcmeConnectorType )
			{
				m_connectorType = (IAcmeConnectorType) o;
			}
			else
			{
				m_connectorType = DefaultAcmeModel.defaultConnectorType ( );
			}
			
			m_unresolvedConnectorType = null;
		}
		
		if ( m_unresolvedAssociations != null )
		{
			UnresolvedPortRoleAssociation urpa;
			for ( Iterator<UnresolvedPortRoleAssociation> iter = m_unresolvedAssociations.iterator ( ) ; iter.hasNext ( ) ; )
			{
				urpa = iter.next ( );
				
				IAcmePortType pt = null;
				IAcmeRoleType rt = null;
				IAcmeComponentType ct = null;
				
				/* ---------- PORT TYPE ---------- */
				Object o = resolvedIn.lookupName ( urpa.m_portType, true );
				if ( o instanceof IAcmePortType )
				{
					pt = (IAcmePortType) o;
				}
				else
				{
					pt = DefaultAcmeModel.defaultPortType ( );
				}
				/* ---------- END PORT TYPE ---------- */
				
				/* ---------- ROLE TYPE ---------- */
				o = resolvedIn.lookupName ( urpa.m_roleType, true );
				if ( o instanceof IAcmeRoleType )
				{
					rt = (IAcmeRoleType) o;
				}
				else
				{
					rt = DefaultAcmeModel.defaultRoleType ( );
				}
				/* ---------- END ROLE TYPE ---------- */
				
				/* ---------- COMPONENT TYPE ---------- */
				o = null;
				// An empty or null component type skips the lookup, so the association gets the
				// default component type.
				if ( !"".equals ( urpa.m_componentType ) && urpa.m_componentType != null )
				{
					o = resolvedIn.lookupName ( urpa.m_componentType, true );
				}
				
				if ( o instanceof IAcmeComponentType )
				{
					ct = (IAcmeComponentType) o;
				}
				else
				{
					ct = DefaultAcmeModel.defaultComponentType ( );
				}
				/* ---------- END COMPONENT TYPE ---------- */
				
				PortRoleAssociation resolvedAssociation = new PortRoleAssociation ( pt, rt, urpa.m_roleName, urpa.m_portName, ct );
				// Resolved associations are appended after any already present, so their order
				// follows the order in which they were read.
				this.m_associations.add ( resolvedAssociation );
			}
		}
		// Clearing this list is what lets isResolved return true once a connector type is also
		// set. Any later addAssociation(UnresolvedPortRoleAssociation) makes the pattern
		// unresolved again.
		this.m_unresolvedAssociations = null;
		
		// This must run after the connector type and associations are settled. setSource calls
		// getAssociations, which throws unless isResolved holds. When that happens the name is
		// kept, so a later resolve tries again.
		if ( m_unresolvedPortSource != null && !"".equals ( m_unresolvedPortSource ) )
		{
			try
			{
				Object o = resolvedIn.lookupName ( m_unresolvedPortSource, true );
				if ( o instanceof IAcmePortType )
				{
					this.setSource ( (IAcmePortType) o );
				}
				else
				{
					this.setSource ( DefaultAcmeModel.defaultPortType ( ) );
				}
				m_unresolvedPortSource = null;
			}
			catch ( ConnectionPatternUnresolvedException e )
			{
				Debug.errorln ( e );
			}
		}
	}
	
	/**
	 * Retrieves the connector type that this ConnectionPattern represents.
	 * 
	 * @return An IAcmeConnectorType that represents the type of the connector
	 * that will be created as a result of using this ConnectionPattern.
	 * @throws ConnectionPatternUnresolvedException thrown if the connector type 
	 * cannot be retrieved because this ConnectionPattern has unresolved types in
	 * its PortRoleAssociations. 
	 */
	public IAcmeConnectorType getConnectorType ( )
		throws ConnectionPatternUnresolvedException
	{
		if ( !this.isResolved ( ) )
		{
			throw new ConnectionPatternUnresolvedException ( );
		}
		
		return this.m_connectorType;
	}
	
	private String m_name = "";
	
	List<PortRoleAssociation> m_associations 
		= new ArrayList<PortRoleAssociation> ( );
	
	// This can be initialized to null, so long as the ConnectionPattern is resolved
	// before it is fully used
	IAcmeConnectorType m_connectorType;
	
	private String m_unresolvedConnectorType;
	
	private String m_unresolvedPortSource;
	
	/**
	 * Defaults to 0, not -1, so a pattern whose source is never set treats its first association
	 * as the source. An element exported without a source (a directionless pattern) is read back
	 * with this left at 0.
	 */
	private int m_source;
	
	private boolean m_priorityRule = false;
	
	private List<UnresolvedPortRoleAssociation> m_unresolvedAssociations;
	
	public static ConnectionPattern getClone ( ConnectionPattern p )
		throws ConnectionPatternUnresolvedException
	{
		if ( !p.isResolved ( ) )
		{
			throw new ConnectionPatternUnresolvedException ( );
		}
		
		// The copy gets fresh PortRoleAssociation objects that share the original's type objects.
		// The name and priority flag are not carried over.
		ConnectionPattern ret = new ConnectionPattern ( );
		ret.m_connectorType = p.m_connectorType;
		ret.m_source = p.getSourceIndex ( );
		
		PortRoleAssociation newPRA;
		for ( PortRoleAssociation association : p.m_associations )
		{
			newPRA = new PortRoleAssociation ( 
					association.m_portType, association.m_roleType, association.m_roleName, association.m_portName, association.m_componentType );
			ret.addAssociation ( newPRA );
		}
	
		return ret;
	}
	
	/**
	 * Sets the connector type that will be produced by this ConnectionPattern.  In most cases,
	 * this method is used during the construction of a ConnectionPattern, as is the case with
	 * a Factory.
	 * 
	 * @param connectorType The IAcmeConnectorType representing the type of the connector that
	 * would be produced, were this pattern to be invoked.
	 */
	public void setConnectorType ( IAcmeConnectorType connectorType )
	{
		this.m_connectorType = connectorType;
	}
	
	/**
	 * Sets the connection type that will be produced by this ConnectionPattern.  Using this
	 * method creates an unresolved ConnectionPattern whose connector type cannot be retrieved
	 * until resolve is called on this pattern.
	 * 
	 * @param connectorTypeName the name of the connector type
	 */
	public void setConnectorType ( String connectorTypeName )
	{
		this.m_unresolvedConnectorType = connectorTypeName;
	}
	
	/**
	 * Adds a PortRoleAssociation to this ConnectionPattern.  This method should usually
	 * only be used during the construction of a ConnectionPattern as a result of creating
	 * a Factory, canned or otherwise.
	 * 
	 * @param assoc The PortRoleAssociation to add to this connection pattern.
	 */
	public void addAssociation ( PortRoleAssociation assoc )
	{
		m_associations.add(assoc);
	}
	
	/**
	 * Adds an UnresolvedPortRoleAssociation to this ConnectionPattern.  This method 
	 * is usually only called during the construction of a ConnectionPattern as a result 
	 * of reading a palette description file for a style
	 * 
	 * @param assoc The UnrsolvedPortRoleAssociation to add to this unresolved connection pattern.
	 */
	public void addAssociation ( UnresolvedPortRoleAssociation assoc )
	{
		if ( m_unresolvedAssociations == null )
		{
			m_unresolvedAssociations = new LinkedList<UnresolvedPortRoleAssociation> ( );
		}
		m_unresolvedAssociations.add ( assoc ); 
	}
	
	/**
	 * Removes all of the port-role rules for this ConnectionPattern at once.
	 * This method should usually only be used when there is a desire to
	 * reconstruct the port-role rules for a pattern.
	 */
	public void removeAllAssociations ( )
	{
		// This clears only the resolved associations. Raw associations added by name stay until
		// resolve.
		m_associations.clear ( );
	}
	
	/**
	 * Retrieves an array of the PortRoleAssociations that describe this
	 * ConnectionPattern.  An exception is thrown if this ConnectionPattern
	 * is not resolved.
	 * 
	 * @return An array of PortRoleAssociations describing this ConnectionPattern.
	 * @throws ConnectionPatternUnresolvedException thrown if this
	 * ConnectionPattern is not resolved.
	 */
	public PortRoleAssociation [ ] getAssociations ( )
		throws ConnectionPatternUnresolvedException
	{
		
		if ( !this.isResolved ( ) )
		{
			throw new ConnectionPatternUnresolvedException ( );
		}
		
		// This is a fresh array on each call, so changing it does not change the pattern. The
		// association objects in it are shared.
		PortRoleAssociation [ ] assocs = new PortRoleAssociation [ m_associations.size ( ) ];
		int index = 0;
		
		for ( Iterator<PortRoleAssociation> iter = m_associations.iterator ( ) ; 
				iter.hasNext ( ) ; )
		{
			PortRoleAssociation assoc = iter.next ( );
			assocs[index++] = assoc;
		}
		
		return assocs;
	}
	
	/**
	 * Sets the source to -1, indicating that the connection pattern is a 
	 * bi-directional connection.  Be sure that the type of connection this pattern 
	 * represents is indeed bidirectional before doing this.
	 */
	public void setDirectionless ( )
	{
		// After this, getSource returns null and getTargetIndex returns -1.
		this.m_source = -1;
	}
	
	/**
	 * Sets the "source" for this connection pattern.  The "source" is a way to differentiate
	 * a ConnectionPattern from its reverse dual.  The "source" of a ConnectionPattern
	 * corresponds to the drawing direction in Acme Studio.
	 * @param type
	 * @throws ConnectionPatternUnresolvedException
	 */
	public void setSource ( IAcmePortType type )
		throws ConnectionPatternUnresolvedException
	{
		PortRoleAssociation [ ] assocs = this.getAssociations ( );
		// A source index only has meaning for exactly two associations. Any other count makes the
		// pattern directionless.
		if ( assocs.length != 2 ) 
		{
			this.m_source = -1;
			return;
		}
		// Ports are matched by reference, and index 0 is tested first. If both ends share a port
		// type, the first association becomes the source.
		if ( assocs [ 0 ].getPortType ( ) == type )
			this.m_source = 0;
		else if ( assocs [ 1 ].getPortType ( ) == type )
			this.m_source = 1;
		else
			this.m_source = -1;
	}
	
	/**
	 * Retrieves the source index.
	 */
	public int getSourceIndex ( )
	{
		return m_source;
	}
	
	/**
	 * Retrieves the target index.
	 */
	public int getTargetIndex ( )
	{
		// This is the other end of a two-ended pattern, or -1 when no source is set.
		if ( this.m_source == 0 )
			return 1;
		else if ( this.m_source == 1)
			return 0;
		else
			return -1;
	}
	
	/**
	 * Returns a ConnectionPatternKey that represents this connection pattern
	 * 
	 * @return
	 */
	public ConnectionPatternKey generateKey ( )
	{
		return new ConnectionPatternKey(this);
	}
	
	/**
	 * Retrieves the source of this ConnectionPattern.
	 * 
	 * @return IAcmePortType representing the type of the port that originated
	 * the connection in the connection pattern, or null if there is none.
	 * @throws ConnectionPatternUnresolvedException thrown if this
	 * ConnectionPattern is not resolved.
	 */
	public IAcmePortType getSource ( )
		throws ConnectionPatternUnresolvedException
	{
		if ( !this.isResolved ( ) )
		{
			throw new ConnectionPatternUnresolvedException ( );
		}
		
		// m_source is only ever 0, 1 or -1, so this index stays within a two-element array.
		if ( this.m_source != -1 )
			return getAssociations()[this.m_source].getPortType();
		else
			return null;
	}

	
	/**
	 * The toString method for the ConnectionPattern proceeds as follows:
	 * <pre>
	 * |--------------------------------------------------------------|
	 * |                       ConnectionPattern                      |
	 * |--------------------------------------------------------------|
	 * |     PortRoleAssociation(1)      Connector       PortRoleA(2) |
	 * |             |                       |               |        |
	 * |             |                       |               |        |
	 * |     |--------------|      |--------------|  |---------------|
	 * |     | Role(1)      | ---- | Role(1)      |  | Role(2)       |
	 * |     |--------------|  |   |--------------|  |---------------|
	 * |     | Port(1)      |  |   | Port(1)      |  | Port(1)       |
	 * |     |--------------|  |   |--------------|  |---------------|
	 * |     | ComponentT(1)|  |   |ConnectorType |  | ComponentT(2) |
	 * |     |--------------|  |   |--------------|  |---------------|
	 * |          |               |       |                 |         |
	 * |          |               ---------                 |         |
	 * |          |                       |                 |         |
	 * |          --------------------------------------------         |
	 * |--------------------------------------------------------------|
	 * </pre>
	 * export String = [ ComponentType(1) - Port(1) ] Role(1) -> ConnectorType -> Role(2) [ Port(2) - ComponentType(2) ] 
	 */
	@Override
	public String toString ()
	{
		StringBuffer ret;
		
		try
		{
			// The string shows the first two associations only, so a pattern needs at least two
			// associations here.
			PortRoleAssociation [ ] assocs = getAssociations ( );
		
			IAcmeComponentType comp0 = assocs[0].getComponentType ( );
			IAcmeComponentType comp1 = assocs[1].getComponentType ( );
			IAcmePortType port0 = assocs[0].getPortType ( );
			IAcmePortType port1 = assocs[1].getPortType ( );
			IAcmeRoleType role0 = assocs[0].getRoleType ( );
			IAcmeRoleType role1 = assocs[1].getRoleType ( );
			IAcmeConnectorType conn = m_connectorType;
		
			// Yes it is a hack to use the SS defaults here, but its not too far off
			// of a hack to return a string...
			if ( ( "".equals ( comp0 ) && "".equals ( comp1 ) ) && 
					( port0.equals ( "" ) && port1.equals ( "" ) ) && 
					( role0.equals ( "" ) && role1.equals ( "" ) ) && 
					( conn == null || conn == DefaultAcmeModel.defaultConnectorType() ) ) 
			{
				comp0 = DefaultAcmeModel.defaultComponentType ( );
				comp1 = DefaultAcmeModel.defaultComponentType ( );
				port0 = DefaultAcmeModel.defaultPortType ( );
				port1 = DefaultAcmeModel.defaultPortType ( );
				role0 = role1 = DefaultAcmeModel.defaultRoleType ( );
				conn = DefaultAcmeModel.defaultConnectorType ( );
			}
				
			ret = new StringBuffer ( "[" + comp0.getName() + "-" + port0.getName() + "] | " + role0.getName() );
			
			ret.append ( " -> " );
			ret.append ( conn.getName() );
			ret.append ( " -> " );
			ret.append ( role1.getName() + " | " + "[" + port1.getName() + "-" + comp1.getName() + "]" );
			// Missing names show up as "null" and are stripped
			return ret.toString ( ).replaceAll ( "null", "" );
		} catch(ConnectionPatternUnresolvedException e)
		{
			// This is not ideal
			UnresolvedPortRoleAssociation assoc1 = m_unresolvedAssociations.get ( 0 );
			UnresolvedPortRoleAssociation assoc2 = m_unresolvedAssociations.get ( 1 );
			ret = new StringBuffer ( "[" + assoc1.m_componentType + "-" + assoc1.m_portType + "] | " + assoc1.m_roleType );
			ret.append ( "->" );
			ret.append ( this.m_unresolvedConnectorType );
			ret.append ( "->" );
			ret.append ( assoc2.m_roleType + " | " + "[" + assoc2.m_portType + "-" + assoc2.m_componentType + "]" );
		}
		
		return ret.toString ( );
	}
	
	/**
	 * Returns a component-level string similar to that of the source string
	 * 
	 * @return
	 */
	public String getCompLevelString ( ) throws ConnectionPatternUnresolvedException
	{
		if ( !this.isResolved ( ) )
		{
			throw new ConnectionPatternUnresolvedException ( );
		}
		
		StringBuffer ret = new StringBuffer();
		PortRoleAssociation [ ] assocs = getAssociations ( );
		
		// A directionless pattern is printed in list order, first association to second. A null
		// component type prints as "*".
		int i = getSourceIndex(), j = getTargetIndex();
		if(i == -1)
		{
			i = 0;
			j = 1;
		}
		
		ret.append(assocs[i].m_componentType == null ? "*" : assocs[i].m_componentType);
		ret.append(" -> ");
		ret.append(assocs[j].m_componentType == null ? "*" : assocs[j].m_componentType);
		
		return ret.toString();
	}
	
	/**
	 * Returns a port-level string similar to the source string
	 * 
	 * @return
	 */
	public String getPortLevelString ( ) throws ConnectionPatternUnresolvedException
	{
		if ( !this.isResolved ( ) )
		{
			throw new ConnectionPatternUnresolvedException ( );
		}
		
		StringBuffer ret = new StringBuffer();
		PortRoleAssociation [] assocs = getAssociations ( );
		
		// This follows the same ordering as getCompLevelString, with a null port type printed as
		// "*".
		int i = getSourceIndex(), j = getTargetIndex();
		if(i == -1)
		{
			i = 0;
			j = 1;
		}
		
		ret.append(assocs[i].m_portType == null ? "*" : assocs[i].m_portType);
		ret.append(" -> ");
		ret.append(assocs[j].m_portType == null ? "*" : assocs[j].m_portType);
		
		return ret.toString();
	}
	
	/**
	 * Returns an array of the IAcmePortTypes associated with this Connection Pattern
	 * 
	 * @return
	 */
	public IAcmePortType [] getPortTypes ( ) throws ConnectionPatternUnresolvedException
	{
		if ( !this.isResolved ( ) )
		{
			throw new ConnectionPatternUnresolvedException ( );
		}
		
		IAcmePortType [] portTypes = new IAcmePortType [ this.m_associations.size() ];
		int index = 0;
		
		for ( Iterator<PortRoleAssociation> iter = m_associations.iterator(); iter.hasNext(); )
		{
			PortRoleAssociation assoc = iter.next();
			portTypes[index++] = assoc.getPortType();
		}
		
		return portTypes;		
	}
	
	/**
	 * Retrieves all of the available component types in the pattern.
	 * 
	 * @return An array of IAcmeComponentType instances.
	 */
	public IAcmeComponentType [] getComponentTypes ( ) throws ConnectionPatternUnresolvedException
	{
		if ( !this.isResolved ( ) )
		{
			throw new ConnectionPatternUnresolvedException ( );
		}
		
		IAcmeComponentType [] compTypes = new IAcmeComponentType [ this.m_associations.size() ];
		int index = 0;
		
		for ( Iterator<PortRoleAssociation> iter = m_associations.iterator(); iter.hasNext(); )
		{
			PortRoleAssociation assoc = iter.next();
			compTypes[index++] = assoc.getComponentType();
		}
		
		return compTypes;		
	}
	
	public String getName ( )
	{
		return this.m_name;
	}
	
	public void setName ( String name )
	{
		this.m_name = name;
	}
	
	public boolean isPriorityRule ( )
	{
		return this.m_priorityRule;
	}
	
	public void setPriorityRule ( boolean priorityRule )
	{
		this.m_priorityRule = priorityRule;
	}
	
	public ConnectionPattern getReverse () throws ConnectionPatternUnresolvedException
	{
		if ( !this.isResolved ( ) )
		{
			throw new ConnectionPatternUnresolvedException ( );
		}
		
		ConnectionPattern rev = ConnectionPattern.getClone ( this );
		// An unnamed pattern keeps an empty name, so its reverse is unnamed too. A named pattern
		// "P" becomes "P_reverse".
		if(!this.getName().equals(""))
			rev.setName ( this.m_name + "_reverse" );
		// m_source is copied unchanged from the original. After the list is reversed, the same
		// index names the opposite end. For example, source 0 on [A, B] reads B on the reversed
		// [B, A].
		rev.m_associations = this.reverseList ( rev.m_associations );
		return rev;
	}
	
	private List<PortRoleAssociation> reverseList ( List<PortRoleAssociation> a )
	{
		List<PortRoleAssociation> ret = new ArrayList<PortRoleAssociation> ( );
		for ( int i = a.size ( ) - 1 ; i >= 0 ; i-- )
		{
			ret.add ( a.get(i) );
		}
		return ret;
	}
	
	public Element exportAsXMLElement ( Element parentElement )
	{
		Document doc = parentElement.getOwnerDocument();
		// The element is built in the parent's document but never appended to the parent. The
		// caller must append it.
		Element e = doc.createElement("portConnectionRule");
		
		// A pattern read but not resolved yet (such as a family's in the Family Editor) is
		// written with the names it was read with.
		if ( m_unresolvedConnectorType != null && m_unresolvedAssociations != null )
		{
			Utils.safeSetXMLAttribute(e, "connector", m_unresolvedConnectorType);
			Utils.safeSetXMLAttribute(e, "name", getName());
			if ( !"".equals ( m_unresolvedPortSource ) )
				Utils.safeSetXMLAttribute(e, "source", m_unresolvedPortSource);
			for ( UnresolvedPortRoleAssociation urpa : m_unresolvedAssociations )
			{
				Element assoc = doc.createElement("association");
				Utils.safeSetXMLAttribute(assoc, "portType", urpa.m_portType);
				Utils.safeSetXMLAttribute(assoc, "roleType", urpa.m_roleType);
				Utils.safeSetXMLAttribute(assoc, "componentType", urpa.m_componentType);
				Utils.safeSetXMLAttribute(assoc, "roleName", urpa.m_roleName);
				Utils.safeSetXMLAttribute(assoc, "portName", urpa.m_portName);
				e.appendChild(assoc);
			}
			return e;
		}
		try
		{
			Utils.safeSetXMLAttribute(e, "connector", getConnectorType().getName());
			Utils.safeSetXMLAttribute(e, "name", this.getName());
			// The source is written by its port type's name, as importFromXMLElement reads it.
			if ( getSource() != null )
				Utils.safeSetXMLAttribute(e, "source", getSource().getName());
			
			PortRoleAssociation [] assocs = getAssociations();
			for ( int i = 0; i < assocs.length ; i++ )
			{
				Element assoc = doc.createElement("association");
				/* This block of code may cause us to lose information, no?  If the portType, roleType,
				 * or componentType are changed by a user using the Architecture mode in such a way that the
				 * underlying type is the ss default because the type is nonexistent, then this type would
				 * be the ss-ified default.  We should have some way of holding onto the original name, no?
				 */
				Utils.safeSetXMLAttribute(assoc, "portType", assocs[i].getPortType().getName());
				Utils.safeSetXMLAttribute(assoc, "roleType", assocs[i].getRoleType().getName());
				Utils.safeSetXMLAttribute(assoc, "componentType", assocs[i].getComponentType().getName());
				// roleName and portName are written only when not null. An empty string is still
				// written.
				if ( assocs[i].getRoleName() != null )
				{
					assoc.setAttribute("roleName", assocs[i].getRoleName());
				}
				if ( assocs[i].getPortName() != null )
				{
					assoc.setAttribute("portName", assocs[i].getPortName());
				}
				
				e.appendChild(assoc);
			}
		}
		catch(DOMException e1)
		{
			Debug.errorln(e1);
		} catch (ConnectionPatternUnresolvedException e1)
		{
			Debug.errorln(e1);
		}
		
		return e;
	}
	
	/**
	 * Returns a ConnectionPattern from the xml description that is created at export time. Typically,
	 * this is used when importing palettes
	 * 
	 * @param e
	 * @return
	 */
	public static ConnectionPattern importFromXMLElement ( Element e )
	{
		// DOM getAttribute returns "" for a missing attribute, so absent attributes arrive as
		// empty strings, not null.
		String sourceAttr = e.getAttribute("source");
		String connector = e.getAttribute("connector");
		String name = e.getAttribute("name");
		
		ConnectionPattern rule = new ConnectionPattern();
		rule.m_unresolvedConnectorType = connector;
		rule.m_unresolvedAssociations = new LinkedList<UnresolvedPortRoleAssociation> ( );
		rule.setName(name);
		
		// getElementsByTagName matches association elements at any depth below e, in document
		// order.
		NodeList associations = e.getElementsByTagName("association");
		for ( int j = 0 ; j < associations.getLength() ; j++ )
		{
			Element association = (Element) associations.item(j);
			String portTypeAttr = association.getAttribute("portType");
			String roleTypeAttr = association.getAttribute("roleType");
			String roleName = association.getAttribute("roleName");
			String portName = association.getAttribute("portName");
			// A port with no name gets the name "p".
			if ( portName == null || portName.equals("") )
			{
				portName = "p";
			}
			String componentTypeAttr = association.getAttribute("componentType");
			
			// The constructor takes port type, role type, role name, port name and component type,
			// in that order, which differs from the order the fields are declared.
			UnresolvedPortRoleAssociation urpa = rule.new UnresolvedPortRoleAssociation ( portTypeAttr, roleTypeAttr, 
						roleName, portName, 
						componentTypeAttr );
			rule.m_unresolvedAssociations.add ( urpa );
		}
		
		rule.m_unresolvedPortSource = sourceAttr;
		
		// The returned pattern is unresolved. resolve must be called before getAssociations,
		// getConnectorType or setSource will work.
		return rule;
	}
	
	@Override
	public boolean equals ( Object obj )
	{
		if ( obj instanceof ConnectionPattern )
		{
			ConnectionPattern pcr = (ConnectionPattern) obj;
			
			// Equality needs the same name, connector type and source index, plus the same
			// associations in the same order. A pattern and its reverse therefore differ. The
			// priority flag is not compared.
			if ( !pcr.m_name.equals ( this.m_name ) )
			{
				return false;
			}
			
			if ( pcr.m_connectorType == null ? this.m_connectorType != null : ! pcr.m_connectorType.equals ( this.m_connectorType ) )
			{
				return false;
			}
			
			if ( pcr.m_source != this.m_source )
			{
				return false;
			}
			
			if ( pcr.m_associations.size ( ) != this.m_associations.size ( ) )
			{
				return false;
			}
			
			PortRoleAssociation assoc;
			boolean eq = true;
			
			for (int i = 0; i < pcr.m_associations.size() && eq; i++ )
			{
				assoc = pcr.m_associations.get(i);
				eq = this.m_associations.get ( i ).equals ( assoc );
			}
			
			return eq;
		}
		
		return false;
	}
	
	/**
	 * Asserts that the vis's width is no greater than 100 and the heigh is no greater than 60
	 * 
	 * @param vis
	 */
	private static void adjustSize ( ElementVisualization vis )
	{
		// This caps width at 100 and height at 60. For example, 150x40 becomes 100x40.
		Dimension size = vis.getSize ( );
		if ( size.width > 100 )
		{
			vis.setSize ( new Dimension ( 100, size.height ) );
		}
		if ( size.height > 60 )
		{
			vis.setSize ( new Dimension ( size.width, 60 ) );
		}
	}
	
	/**
	 * @TODO make all of this sized dynamically via UtilityHut stuff
	 * @TODO Finish off the arrows at the ends of connectors and roles for source/target
	 * 
	 * Generates an Image that shows a preview of the connection pattern
	 * 
	 * Layout algorithm is as follows:
	 * - Space is reserved for the two src comps and the connector and the target comp
	 * @param context The context in which to do resolution and lookups if necessary
	 * @return
	 */
	public Image generatePreviewImage ( IAcmeElement context )
	{
		// Default values for visualizations for every element
		// Default to the visualization of the default type
		
		
		if ( !this.isResolved ( ) )
		{
			// Resolving here changes this pattern itself, not a copy.
			this.resolve ( context );
		}
		
		ElementVisualization connVis = VisualizationManager.getVisualization ( (IAcmeElementType) DefaultAcmeModel.defaultConnectorType() ),
								srcPortVis = VisualizationManager.getVisualization ( (IAcmeElementType) DefaultAcmeModel.defaultPortType() ),
								tgtPortVis = srcPortVis,
								srcRoleVis = VisualizationManager.getVisualization ( (IAcmeElementType) DefaultAcmeModel.defaultRoleType() ),
								tgtRoleVis = srcRoleVis,
								srcCompVis = VisualizationManager.getVisualization ( (IAcmeElementType) DefaultAcmeModel.defaultComponentType() ),
								tgtCompVis = srcCompVis;
		PortRoleAssociation [ ] associations = null;
		IAcmeConnectorType connectorType = null;
		
		try
		{
			associations = this.getAssociations ( );
			connectorType = this.getConnectorType ( );
		}catch ( ConnectionPatternUnresolvedException e )
		{
			Debug.errorln ( e );
		}
		
		// Populate visualizations with more appropriate ones if possible
		if ( connectorType != null && connectorType != DefaultAcmeModel.defaultConnectorType() )
		{
			connVis = VisualizationManager.getVisualization ( (IAcmeElementType) connectorType );
		}
		// connVis and both component visualizations are copied so that adjustSize and the dispose
		// calls at the end act on private copies rather than on what VisualizationManager
		// returned. Port and role visualizations are neither copied, size-capped nor disposed.
		connVis = connVis.copy ( );
		
		IAcmePortType srcPortType = associations [0].getPortType ( );
		srcPortVis = getPortVisualization ( srcPortType );
		
		IAcmePortType tgtPortType = associations [ 1 ].getPortType ( );
		tgtPortVis = getPortVisualization ( tgtPortType );
		
		srcRoleVis = getRoleVisualization ( associations [0].getRoleType ( ) );
		
		tgtRoleVis = getRoleVisualization ( associations [1].getRoleType ( ) );
		
		srcCompVis = getComponentVisualization ( associations [0].getComponentType ( ) ).copy ( );

		tgtCompVis = getComponentVisualization ( associations [1].getComponentType ( ) ).copy ( );
		
		// Check if sizes are reasonable
		adjustSize ( connVis );
		adjustSize ( srcCompVis );
		adjustSize ( tgtCompVis );
		
		
		// Calculate image height
		int imageHeight = 0;
		imageHeight = Math.max ( srcCompVis.getSize ( ).height, imageHeight );
		imageHeight = Math.max ( tgtCompVis.getSize ( ).height, imageHeight );
		imageHeight = Math.max ( connVis.getSize ( ).height, imageHeight );
		imageHeight = Math.max ( srcRoleVis.getSize ( ).height, imageHeight );
		imageHeight = Math.max ( tgtRoleVis.getSize ( ).height, imageHeight );
		imageHeight = Math.max ( tgtPortVis.getSize ( ).height, imageHeight );
		imageHeight = Math.max ( srcPortVis.getSize ( ).height, imageHeight );
		// The preview is drawn at half scale. With a tallest element of 60, the height is (60 + 4)
		// / 2 = 32.
		imageHeight += 4;
		imageHeight /= 2;
		
		// This is half of each component and the connector, a quarter of the wider of port and
		// role at each end, plus two role lines. With 100-wide components and connector and
		// 10-wide ports and roles: 26 + 50 + 2 + 50 + 2 + 50 + 2 = 182.
		int imageWidth = ROLE_LINE_SIZE * 2;
		imageWidth += srcCompVis.getSize ( ).width / 2;
		imageWidth += Math.max ( srcPortVis.getSize ( ).width, srcRoleVis.getSize ( ).width ) / 4;
		imageWidth += connVis.getSize ( ).width / 2;
		imageWidth += Math.max ( tgtPortVis.getSize ( ).width, tgtRoleVis.getSize ( ).width ) / 4;
		imageWidth += tgtCompVis.getSize ( ).width / 2 + 2;
		
		// Create a gc and graphics object to act as painter
		Image srcImage = new Image ( Display.getDefault ( ), imageWidth, imageHeight );
		GC gc = new GC ( srcImage );
		SWTGraphics graphics = new SWTGraphics ( gc );
		graphics.pushState ( );
		// The background is filled with TRANSPARENT_COLOR so that the pixel lookup at the end can
		// mark it as the transparent pixel.
		graphics.setForegroundColor ( Constants.TRANSPARENT_COLOR );
		graphics.setBackgroundColor ( Constants.TRANSPARENT_COLOR );
		graphics.fillRectangle ( 0, 0, imageWidth, imageHeight );
		graphics.popState ( );
		
		// First draw roles
		Point srcRoleLoc = new Point ( 1 + srcCompVis.getSize().width / 2, imageHeight / 2 );
		Dimension srcRoleSize = new Dimension ( srcRoleVis.getSize ( ).width, srcRoleVis.getSize ( ).height );
		Rectangle srcRoleRect = new Rectangle ( srcRoleLoc, srcRoleSize );
		
		// The connector starts one role line to the right of the source role's center. Its
		// rectangle is half the connector's size, matching the half-scale layout.
		Point connLoc = new Point ( srcRoleRect.getCenter ( ).x + ROLE_LINE_SIZE, 
									imageHeight / 2 );
		Dimension connSize = new Dimension ( connVis.getSize ( ).width / 2, connVis.getSize ( ).height / 2 );
		Rectangle connRect = new Rectangle ( connLoc, connSize );

		double srcRotation = 0;
		if ( srcRoleVis instanceof RoleVisualization && ((RoleVisualization)srcRoleVis).rotateRole ( ) )
		{
			Dimension diff = srcRoleRect.getCenter ( ).getDifference ( connRect.getCenter ( ) );
			// The rotation points from the role center toward the connector center. Orientation 0
			// turns the role around by half a turn.
			srcRotation = Math.atan2 ( diff.height , diff.width );
			if ( ((RoleVisualization)srcRoleVis).getOrientation ( ) == 0 )
			{
				srcRotation += Math.PI;
			}
		}
		
		graphics.pushState ( );
		graphics.setForegroundColor ( srcRoleVis.getOutlineColor() );
		graphics.setLineStyle ( srcRoleVis.getOutlineStyle ( ) );
		graphics.setLineWidth ( srcRoleVis.getOutlineWidth() );
		int lineStartX = srcRoleRect.x;
		int lineStartY = srcRoleRect.y;
		int lineEndX = connRect.x;
		int lineEndY = connRect.y;
		graphics.drawLine(lineStartX, lineStartY, lineEndX, lineEndY);
		graphics.popState ( );
		
		
		IASVisualizationStrategy strategy = srcRoleVis.getVisualizationStrategy ( );
		VisualInformation visinfo = VisInfoManager.getVisInfoForCategory ( AcmeCategory.ACME_ROLE );
		visinfo.setLocation ( srcRoleRect.getLocation() );
		visinfo.setSize ( srcRoleRect.getSize() );
		visinfo.setRotation ( srcRotation );
		if ( strategy.containsRequiredAttributes ( visinfo ) )
		{
			strategy.fillShape ( graphics, srcRoleVis, AcmeCategory.ACME_ROLE, visinfo );
			strategy.outlineShape ( graphics, srcRoleVis, AcmeCategory.ACME_ROLE, visinfo );
		}
		else
		{
			Debug.errorln ( "ConnectionPattern.generatePreviewImage was unable to paint due to missing attributes." );
		}
		
		Point tgtRoleLoc = new Point ( imageWidth - 1 - tgtCompVis.getSize ( ).width / 2, imageHeight / 2 );
		Dimension tgtRoleSize = new Dimension ( tgtRoleVis.getSize ( ).width, tgtRoleVis.getSize ( ).height );
		Rectangle tgtRoleRect = new Rectangle ( tgtRoleLoc, tgtRoleSize );
		double tgtRotation = 0;
		if ( tgtRoleVis instanceof RoleVisualization && ((RoleVisualization)tgtRoleVis).rotateRole ( ) )
		{
			Dimension diff = tgtRoleRect.getCenter ( ).getDifference ( connRect.getCenter ( ) );
			tgtRotation = Math.atan2 ( diff.height , diff.width );
			if ( ((RoleVisualization)tgtRoleVis).getOrientation ( ) == 0 )
			{
				tgtRotation += Math.PI;
			}
		}
		
		graphics.pushState ( );
		graphics.setForegroundColor ( tgtRoleVis.getOutlineColor() );
		graphics.setLineStyle ( tgtRoleVis.getOutlineStyle() );
		graphics.setLineWidth ( tgtRoleVis.getOutlineWidth() );
		graphics.drawLine(tgtRoleRect.getTopRight ( ), connRect.getTopLeft ( ) );
		graphics.popState ( );
		
		// The same visinfo is reused for the target role, so location, size and rotation are all
		// overwritten before drawing.
		strategy = tgtRoleVis.getVisualizationStrategy ( );
		visinfo.setRotation ( tgtRotation );
		visinfo.setLocation ( tgtRoleRect.getLocation ( ) );
		visinfo.setSize ( tgtRoleRect.getSize ( ) );
		strategy.fillShape ( graphics, tgtRoleVis, AcmeCategory.ACME_ROLE, visinfo );
		strategy.outlineShape ( graphics, tgtRoleVis, AcmeCategory.ACME_ROLE, visinfo );
		
		// Draw connector
		strategy = connVis.getVisualizationStrategy ( );
		visinfo = VisInfoManager.visInfo( AcmeCategory.ACME_CONNECTOR, connRect );
		strategy.fillShape ( graphics, connVis, AcmeCategory.ACME_CONNECTOR, visinfo );
		strategy.outlineShape ( graphics, connVis, AcmeCategory.ACME_CONNECTOR, visinfo );
		
		// Draw source Component
		Rectangle srcCompRect = new Rectangle ( srcCompVis.getSize().width / 4, imageHeight / 2, srcCompVis.getSize ( ).width / 2, srcCompVis.getSize ( ).height / 2 );
		strategy = srcCompVis.getVisualizationStrategy ( );
		visinfo = VisInfoManager.visInfo ( AcmeCategory.ACME_COMPONENT, srcCompRect );
		strategy.fillShape ( graphics, srcCompVis, AcmeCategory.ACME_COMPONENT, visinfo );
		strategy.outlineShape ( graphics, srcCompVis, AcmeCategory.ACME_COMPONENT, visinfo );
		graphics.drawText ( "src", srcCompVis.getSize().width / 4 - 10, imageHeight / 2 - 6 );
		
		// Draw target Component
		Rectangle tgtCompRect = new Rectangle ( imageWidth - 1 - tgtCompVis.getSize().width / 4, imageHeight / 2, tgtCompVis.getSize ( ).width / 2, tgtCompVis.getSize ( ).height / 2 );
		strategy = tgtCompVis.getVisualizationStrategy ( );
		// visinfo from the source component is reused here. Only location and size are replaced.
		visinfo.setLocation ( tgtCompRect.getLocation ( ) );
		visinfo.setSize ( tgtCompRect.getSize ( ) );
		strategy.fillShape ( graphics, tgtCompVis, AcmeCategory.ACME_COMPONENT, visinfo );
		strategy.outlineShape ( graphics, tgtCompVis, AcmeCategory.ACME_COMPONENT, visinfo );
		graphics.drawText ( "tgt", imageWidth - tgtCompVis.getSize().width / 4 - 10, imageHeight / 2 - 6 );
		
		// Draw source port
		Rectangle srcPortRect = new Rectangle ( srcRoleRect.getCenter().x - srcPortVis.getSize().width / 2,
										  srcRoleRect.getCenter().y - srcPortVis.getSize().height / 2,
										  srcPortVis.getSize().width,
										  srcPortVis.getSize().height );
		srcRotation = 0;
		// alignPort turns the port toward the connector. rotatePort instead turns it away from its
		// component's center. alignPort takes precedence, and orientation 1 adds half a turn in
		// either case.
		if ( srcPortVis instanceof PortVisualization && ((PortVisualization)srcPortVis).alignPort ( ) )
		{
			Dimension diff = srcRoleRect.getCenter ( ).getDifference ( connRect.getCenter ( ) );
			srcRotation = Math.atan2 ( diff.height , diff.width );
			if ( ((PortVisualization)srcPortVis).getOrientation ( ) == 1 )
			{
				srcRotation += Math.PI;
			}
		}
		else if ( srcPortVis instanceof PortVisualization && ((PortVisualization)srcPortVis).rotatePort ( ) )
		{
			Dimension diff = new Dimension ( srcCompRect.getCenter ( ).getDifference ( srcPortRect.getCenter ( ) ) );
			srcRotation = Math.atan2 ( diff.height , diff.width );
			if ( ((PortVisualization)srcPortVis).getOrientation ( ) == 1 )
			{
				srcRotation += Math.PI;
			}
		}
		
		strategy = srcPortVis.getVisualizationStrategy ( );
		visinfo = VisInfoManager.visInfo ( AcmeCategory.ACME_PORT, srcPortRect );
		visinfo.setRotation ( srcRotation );
		strategy.fillShape ( graphics, srcPortVis, AcmeCategory.ACME_PORT, visinfo );
		strategy.outlineShape ( graphics, srcPortVis, AcmeCategory.ACME_PORT, visinfo );
		
		// Draw target port
		Rectangle tgtPortRect = new Rectangle ( tgtRoleRect.getCenter().x - tgtPortVis.getSize().width / 2,
										  tgtRoleRect.getCenter().y - tgtPortVis.getSize().height / 2,
										  tgtPortVis.getSize().width,
										  tgtPortVis.getSize().height );
		tgtRotation = 0;
		if ( tgtPortVis instanceof PortVisualization && ((PortVisualization)tgtPortVis).alignPort ( ) )
		{
			Dimension diff = tgtRoleRect.getCenter ( ).getDifference ( connRect.getCenter ( ) );
			tgtRotation = Math.atan2 ( diff.height , diff.width );
			if ( ((PortVisualization)tgtPortVis).getOrientation ( ) == 1 )
			{
				tgtRotation += Math.PI;
			}
		}
		else if ( tgtPortVis instanceof PortVisualization && ((PortVisualization)tgtPortVis).rotatePort ( ) )
		{
			Dimension diff = new Dimension ( tgtCompRect.getCenter ( ).getDifference ( tgtPortRect.getCenter ( ) ) );
			tgtRotation = Math.atan2 ( diff.height , diff.width );
			if ( ((PortVisualization)tgtPortVis).getOrientation ( ) == 1 )
			{
				tgtRotation += Math.PI;
			}
		}
		
		strategy = tgtPortVis.getVisualizationStrategy ( );
		visinfo.setLocation ( tgtPortRect.getLocation ( ) );
		visinfo.setSize ( tgtPortRect.getSize ( ) );
		visinfo.setRotation ( tgtRotation );
		strategy.fillShape ( graphics, tgtPortVis, AcmeCategory.ACME_PORT, visinfo );
		strategy.outlineShape ( graphics, tgtPortVis, AcmeCategory.ACME_PORT, visinfo );
		
		graphics.dispose ( );
		gc.dispose ( );
		
		// Both images have the same size, so the centering offsets below come to 0. The drawing is
		// simply copied into a new image.
		Image finalImage = new Image ( null, imageWidth, imageHeight );
		gc = new GC ( finalImage );
		graphics = new SWTGraphics ( gc );
	
		graphics.drawImage(	srcImage, 
				finalImage.getBounds().width / 2 - srcImage.getBounds().width / 2,
				finalImage.getBounds().height / 2 - srcImage.getBounds().height / 2);
		
		gc.dispose ( );
		graphics.dispose ( );
		// srcImage can only be disposed once it has been drawn into finalImage.
		srcImage.dispose ( );
		
		tgtCompVis.dispose ( );
		srcCompVis.dispose ( );
		
		connVis.dispose ( );
		
		// hack to get good transparency
		ImageData data = finalImage.getImageData ( );
		// The palette entry for TRANSPARENT_COLOR becomes the transparent pixel, which makes the
		// background filled earlier see-through.
		data.transparentPixel = data.palette.getPixel ( Constants.TRANSPARENT_COLOR.getRGB() );
		finalImage.dispose ( );
		// finalImage is disposed above because its pixel data has already been taken into data.
		// The returned image is built from that data, with this pattern's toString as the first
		// argument.
		finalImage = ImageManager.createImage ( this.toString ( ), data, false );
		return finalImage;
	}
	
	private ElementVisualization getPortVisualization ( IAcmePortType pt )
	{
		// A null port type yields a null visualization here.
		ElementVisualization pv = null;
		if ( pt != null )
		{
			pv = VisualizationManager.getVisualization ( (IAcmeElementType) pt );
		}
		
		return pv;
	}
	
	private ElementVisualization getRoleVisualization ( IAcmeRoleType t )
	{
		ElementVisualization v = null;
		if ( t != null )
		{
			v = VisualizationManager.getVisualization ( (IAcmeElementType) t );
		}
		return v;
	}
	
	private ElementVisualization getComponentVisualization ( IAcmeComponentType t )
	{
		ElementVisualization v = null;
		// A missing type gets the default component type's visualization. The default type itself
		// gets the ghost outline, and any other type gets its own visualization.
		if ( t != null && t != DefaultAcmeModel.defaultComponentType() )
		{
			v = VisualizationManager.getVisualization ( (IAcmeElementType) t );
		}
		else if ( t != null && t == DefaultAcmeModel.defaultComponentType() ) 
		{
			// see if this ghost component class has more developed functionality
			// than just displaying *
			v = ConnectionPattern.GHOST_COMPONENT_VIS;
		}
		else if ( t == null )
		{
			v = VisualizationManager.getVisualization ( (IAcmeElementType) DefaultAcmeModel.defaultComponentType() );
		}
		
		return v;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode ( )
	{
		// The hash is taken from toString, which includes types, the connector and the first two
		// ends but not the name or source. Patterns that differ only in name or direction hash
		// alike, and equals then tells them apart.
		return this.toString ( ).hashCode ( );
	}
}
