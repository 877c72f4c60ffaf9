/*
 * Builds a model connection between two diagram ends, where each end is a port or a component, or
 * attaches one end to an existing connector. Callers fill the parallel two-slot lists through the
 * setters, set the connection pattern with setRule, and then execute. createConnection first gives
 * each component end a new port. It then creates a connector with roles, or adds a single role to
 * the existing connector, and attaches each role to its port. Every model command it runs is
 * recorded in m_commands, so undo replays them backward and redo forward, while port and connector
 * placement is written to VisInfoManager.
 */
package org.valrilor.ui.editor.diagram.command;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.command.IAcmeAttachmentCommand;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.command.IAcmeConnectorCreateCommand;
import org.valrilor.acme.model.command.IAcmePortCreateCommand;
import org.valrilor.acme.model.command.IAcmeRoleCreateCommand;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.connection.ConnectionPattern;
import org.valrilor.ui.editor.diagram.connection.ConnectionPatternUnresolvedException;
import org.valrilor.ui.editor.diagram.connection.PortRoleAssociation;
import org.valrilor.ui.editor.diagram.figure.SystemFigure;
import org.valrilor.ui.editor.diagram.util.Geometry;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;

/**
 * A command for connecting two ports, or a port and an existing connector,
 * through roles and attachments.
 */
public class ModelBasedConnectElementsCommand extends Command {

	// Data members

  // some sensible default role names
  protected String m_role1Name = "r1";
  protected String m_role2Name = "r2";
  protected String m_connName = "conn";

	/**
	 * Supplies the connector type and the port and role association for each end; createConnection
	 * dereferences it, so it must be set through setRule before execute.
	 */
	protected ConnectionPattern m_pattern;

  // the parallel arrays
    List<Point> m_locations;
    /**
     * Index 0 holds the first end and index 1 the second; a slot may be null, and getArrayValue
     * also treats a slot past the list's end as null.
     */
    protected List<IAcmePort> m_ports;
    protected List<IAcmePortType> m_portTypes;
    protected List<IAcmeComponent> m_components;
    List<Point> m_componentLocations;
    
    // the pair
    List<IAcmeRole> m_roles;
    /**
     * In port-to-port mode createConnection fills this with the new connector; in connector mode
     * it must already hold the target connector, set through setConnector.
     */
    protected IAcmeConnector m_conn;
    private Point m_connLocation;

    // the system
    protected IAcmeSystem _system;


  private SystemFigure m_systemView;

  // Helper flags for connecting
  /*
   * True when connecting a port to an existing connector (m_conn). m_connSource
   * tells whether the connector is the source (the port is then the second one)
   * or the target (the port is then the first one).
   */
  protected boolean m_connConnection; 
  protected boolean m_connSource;

  // whether the pattern's port/role associations are applied in reverse order
  protected boolean m_reverse;

  /**
   * Model commands in the order they were executed: new ports, then the connector, then each new
   * role followed by its attachment. undo walks it from the end and redo from the start.
   */
  protected ArrayList<IAcmeCommand> m_commands = new ArrayList<IAcmeCommand>(5);

	/**
	 * Creates a new uninitialized command.
	 */
	public ModelBasedConnectElementsCommand() {

	  // All six lists start empty; the setters pad them with nulls, so either end can be set
	  // first.
	  super("ConnectPortsCommand");

    m_ports = new ArrayList<IAcmePort>(2);
    m_portTypes = new ArrayList<IAcmePortType>(2);
    m_locations = new ArrayList<Point>(2);
    m_components = new ArrayList<IAcmeComponent>(2);
    m_componentLocations = new ArrayList<Point>(2);
    m_roles = new ArrayList<IAcmeRole>(2);
	}


	/**
	 * Create a new command to connect a port
	 * @param port1 - the first port to connect
	 * @param port2 - the second port to connect
	 * @param location1 - the diagram location of port 1
	 * @param location2 - the diagram location of port 2
	 * @param announcer - unused
	 */
	public ModelBasedConnectElementsCommand(final IAcmePort port1, final IAcmePort port2,
			final Point location1, final Point location2, Object announcer) {
		
	  // Ports and locations go straight into slots 0 and 1; the component lists stay empty, so
	  // getComponent1 and getComponent2 return null.
	  super("ConnectPortsCommand");
	  
    m_ports = new ArrayList<IAcmePort>(2);
    m_ports.add(0,port1);
    m_ports.add(1,port2);

    
    m_locations = new ArrayList<Point>(2);
    m_locations.add(0,location1);
    m_locations.add(1,location2);

    m_portTypes = new ArrayList<IAcmePortType>(2);
    m_components = new ArrayList<IAcmeComponent>(2);
    m_componentLocations = new ArrayList<Point>(2);
    m_roles = new ArrayList<IAcmeRole>(2);
  }

	/*
   * Finds the system from the first available port or component and caches it.
	 */
	public IAcmeSystem getSystem() {
	  // The system is looked up once from the first non-null of port 1, port 2, component 1 and
	  // component 2, then reused by createRole, createConnector and later calls.
	  if (_system == null) {

	    // find somewhere to look for the system
	    IAcmeElementInstance holder =
             getPort1() != null ? (IAcmeElementInstance)getPort1() : getPort2() != null ? (IAcmeElementInstance)getPort2() : 
             getComponent1() != null ? (IAcmeElementInstance)getComponent1() : getComponent2() != null ? (IAcmeElementInstance)getComponent2() : null;

      _system = ModelHelper.getAcmeSystem(holder);	    
	  }
		return _system;
	}

  @Override
  public boolean canExecute() {
    // True for two distinct ports not already attached to each other, two distinct components, a
    // port paired with a component on the other end, or a connector plus at least one end. Two
    // components qualify without ports because createConnection adds the ports.
    if ( (getPort1() != null && getPort2() != null && getPort1() != getPort2() &&
         !ModelHelper.arePortsAttached(getPort1(), getPort2())) ||
         (getComponent1() != null && getComponent2() != null && getComponent1() != getComponent2()) ||
         (getPort1() != null && getComponent2() != null) ||
         (getPort2() != null && getComponent1() != null) ||
         ( (getConnector() != null) &&
           (getPort1() != null || getPort2() != null || getComponent1() != null || getComponent2() != null ) 
           ) ) {
      return true;
    }
    return false;
  }
  
  public boolean canUndo() {
    return true;
  }

  @Override
  public void execute() {
    try {
      // An unresolved pattern is only logged; the label is still set, and any commands recorded
      // before the failure stay in m_commands for undo.
      createConnection();
    } catch (ConnectionPatternUnresolvedException e) {
      Debug.errorln(e);
    }
    setLabel (getDescription());
  }

  public String getDescription() {
    String name1, name2;
    // Runs after createConnection, so ends that started as components are named by their new
    // ports. In connector mode the connector's name takes the place of whichever end m_connSource
    // says it occupies.
    if (!m_connConnection) {
	    name1 = getPort1().getQualifiedName();
	    name2 = getPort2().getQualifiedName();
    } else {
      if (m_connSource) {
        name1 = getConnector().getQualifiedName();
        name2 = getPort2().getQualifiedName();
      } else {
        name1 = getPort1().getQualifiedName();
        name2 = getConnector().getQualifiedName();
      }
    }
    return "Connect " + name1 + " to " + name2;
  }

  @Override
  public void redo() {
		// Replays in creation order, so each port, connector and role exists again before an
		// attachment to it is redone; a failing command is logged and the rest still run.
		for (IAcmeCommand cmd : m_commands) {
	    try {
			  cmd.redo();
			} catch (IllegalStateException e) {
			  Debug.errorln(e);
			} catch (AcmeException e) {
			  Debug.errorln(e);
			}			
		}
  }

  @Override
  public void undo() {
		// Walks backward from the last command, so attachments are removed before their roles, and
		// roles before the connector and ports they belong to; failures are logged and do not stop
		// the loop.
		for (int i = m_commands.size(); i > 0; i--) {
			IAcmeCommand cmd = m_commands.get(i-1);
	    try {
			  cmd.undo();
			} catch (IllegalStateException e) {
			  Debug.errorln(e);
			} catch (AcmeException e) {
			  Debug.errorln(e);
			}		
		}
	}

	/**
	 * Create a connection between port1 and port2, or between a port and the
	 * existing connector.
	 */
	private void createConnection() throws ConnectionPatternUnresolvedException {

	    // A component end gets a new port, of the pattern's port type, for its role to attach to.
	    for (int i = 0; i < 2; i++) {
	      // Only an end with a component and no port gets a new port. With m_reverse set, the
	      // associations are read crosswise: end 0 uses association 1 and end 1 uses association
	      // 0. A missing or empty port name falls back to "p", which createPort makes unique on
	      // the component.
	      if (getArrayValue(m_ports, i) == null && getArrayValue(m_components, i) != null) {
	        PortRoleAssociation assoc = m_pattern.getAssociations()[m_reverse ? 1-i : i];
	        String portName = assoc == null || assoc.getPortName() == null || assoc.getPortName().equals("") ? "p" : assoc.getPortName();
	        setArrayValue(m_ports, i, createPort(portName, m_components.get(i), assoc == null ? null : assoc.getPortType(),
	            (Point) getArrayValue(m_componentLocations, i), i));
	      }
	    }

	    // attaching two existing ports
	    if (!m_connConnection) {
	      
	      // Uses the pattern's connector type; createConnector returns null on a model error, and
	      // then no roles or attachments are made.
	      m_conn = createConnector(m_connName, m_pattern.getConnectorType());

        try {
          if (m_conn != null) {
            PortRoleAssociation[] assocs = m_pattern.getAssociations();

            for (int i = 0; i < m_ports.size(); i++) {
              IAcmePort port = m_ports.get(i);

              // Uses the same crosswise indexing as the port loop, so an end keeps its pattern
              // association whether it received a new port or already had one.
              PortRoleAssociation assoc = assocs[m_reverse ? 1-i : i];    
              
              // Without a named role in the association, a name based on "r" that is unique on the
              // new connector is used.
              String roleName="";
              if(assoc == null || assoc.getRoleName() == null || assoc.getRoleName().equals("")){
                roleName = ModelHelper.getUniqueName(m_conn, "r");                
              }
              else{
                roleName = assoc.getRoleName();
              }
              
              IAcmeRole role = createRole(m_conn, roleName, assoc == null ? null : assoc.getRoleType(), m_locations.get(i));
              m_roles.add(role);
              // The attachment is executed at once and recorded after any role command that
              // createRole recorded, so undo removes the attachment before the role.
              IAcmeAttachmentCommand attCmd = role.getCommandFactory().attachmentCreateCommand(port, role);
              attCmd.execute();
              m_commands.add(attCmd);
            }            
          }
        } catch (AcmeException e) {
          Debug.errorln(e);
        }

      }

	    // attaching an existing port to an existing connector
	    else {
        // With the connector as source, the port is the second end, so slot 1 supplies both the
        // association and the port; otherwise slot 0 does.
        PortRoleAssociation assoc = m_pattern.getAssociations()[m_connSource ? 1 : 0];
        IAcmePort port = m_ports.get(m_connSource ? 1 : 0);
        
        
        String roleName=ModelHelper.getUniqueName(m_conn, "r");
        // A named role from the association is made unique on the existing connector, because that
        // connector may already have a role of that name; otherwise a unique name based on "r" is
        // used.
        if(assoc != null && assoc.getRoleName() != null && !assoc.getRoleName().equals("")){
          roleName = assoc.getRoleName();
          
          roleName = ModelHelper.getUniqueName(m_conn, roleName); 
        }
        else{
          roleName = ModelHelper.getUniqueName(m_conn, "r");          
        }
        
        // Here getConnector returns the connector supplied through setConnector, and the role
        // location comes from the same end slot as the port.
        IAcmeRole role = createRole(getConnector(), roleName, assoc == null ? null : assoc.getRoleType(), m_locations.get(m_connSource ? 1 : 0));
        m_roles.add(role);

	      try {
          // If creating or running the attachment fails, the failure is logged and the new role
          // stays recorded but unattached.
          IAcmeAttachmentCommand attCmd = port.getCommandFactory().attachmentCreateCommand(port, role);
          attCmd.execute();                
          m_commands.add(attCmd);
        } catch (AcmeException e) {
          Debug.errorln(e);
        }
        
	    }
	}
	
	/**
	 * Returns a role on an existing connector, reusing an unattached role of the
	 * given type if there is one and creating a new role otherwise.
	 */
	private IAcmeRole createRole(IAcmeConnector connector, String name, IAcmeRoleType type, Point location)
	{
		// The name is made unique even when an existing role ends up being reused, and in that
		// case the name is not used.
		name = ModelHelper.getUniqueName(connector, name);
		if(_system == null)
			_system = getSystem();
		
		IAcmeRole role = null;
		
		Set<? extends IAcmeRole> roles = connector.getRoles();
		
		// A role is reused only when this command has not already used it, it declares the
		// requested type, and the system has no attachment to it, so a null type never reuses a
		// role. If several roles qualify, the last one iterated is kept. A reused role records no
		// command, so undo leaves it in place.
		for (IAcmeRole r : roles) {
			if(!m_roles.contains(r) && type != null && r.declaresType(type.getName())) {


			    if (_system.getAttachments(r).isEmpty()) {
		        role = r;
		        VisInfoManager.setLocation(role, location);
			    }
			}
		}

		// A new role gets the type name, or an empty type list when type is null, and its command
		// is recorded for undo. On a model error the failure is logged and null is returned.
		if(role == null){
      List<String> types = new LinkedList<String>();
      if (type != null) {
        types.add(type.getName());
      }

      try {
        IAcmeRoleCreateCommand roleCmd = connector.getCommandFactory().roleCreateCommand(connector, name, types, types);
        role = roleCmd.execute();
        m_commands.add(roleCmd);
        VisInfoManager.setLocation(role, location);
      } catch (AcmeException e) {
        Debug.errorln(e);
      }
		}
		return role;
	}
	
	// Generic method to create port. i identifies which port this is relative to
	// component (0=1st, 1=2nd)
	protected IAcmePort createPort(String name, IAcmeComponent component, IAcmePortType type, Point location, int i) {
	  // The port name is made unique on the component before creation; on a model error this
	  // returns null and no layout is written.
	  name = ModelHelper.getUniqueName(component, name);
    
	  List<String> t = new LinkedList<String>();
    if (type != null) {
      t.add(type.getName());
    }
    
    IAcmePort port;
    
    try {
      IAcmePortCreateCommand portCmd = component.getCommandFactory().portCreateCommand(component, name, t, t);
      port = portCmd.execute();

      m_commands.add(portCmd);
    } catch (AcmeException e) {
      Debug.errorln(e);
      return null;
    }

    // UI Stuff follows...
    
    // compLocation and compLocation2 are the locations of the first and second endpoints
    Point compLocation = null, compLocation2 = null;
    
    // Find the locations of the components, or of the connector or ports when there is no component
    compLocation = VisInfoManager.getLocation(
                        getComponent1()!=null ? getComponent1() :
                        m_conn != null ? m_conn : m_ports.get(0)
                      ,false);
    compLocation2 = VisInfoManager.getLocation(
        getComponent2()!=null ? getComponent2() : 
        m_conn != null ? m_conn : m_ports.get(1)
      ,false);
    
    // When the end being built is the left one, the side is the one Geometry.getSideOfPoint gives
    // for the two end locations; otherwise it is the opposite side. A tie in x counts as left for
    // end 0.
    int side;
    if ((i == 0 && compLocation.x <= compLocation2.x) || (i == 1 && compLocation.x > compLocation2.x )) {
      side = Geometry.getSideOfPoint(compLocation2, compLocation);
    } else {
      side = Geometry.getOppositeSide(Geometry.getSideOfPoint(compLocation2, compLocation));
    }
    Point finalP = new Point();
    // When this end has a component, the port point moves from the component's location by half
    // its height or width. For example, a component at (100,50) sized 40x20 with side 16 gives
    // (120,50). Any other side value leaves the point unchanged.
    if(m_components.get(i)!=null){
      if (i == 0) {
        finalP = compLocation;
      } else {
        finalP = compLocation2;
      }      
      if (side == 1) { // top
        finalP.y = (i==0 ? compLocation.y : compLocation2.y)-VisInfoManager.getSize(m_components.get(i)).height/2;
      } else if (side == 16) { // right
        finalP.x = (i==0 ? compLocation.x : compLocation2.x)+VisInfoManager.getSize(m_components.get(i)).width/2;
      } else if (side == 4) { // bottom
        finalP.y = (i==0 ? compLocation.y : compLocation2.y)+VisInfoManager.getSize(m_components.get(i)).height/2;
      } else if (side == 8) { // left
        finalP.x = (i==0 ? compLocation.x : compLocation2.x)-VisInfoManager.getSize(m_components.get(i)).width/2;
      }
    }
    
    // The port is stored relative to location, which is the component location passed in: with
    // (120,50) above and location (100,50), the offset is (20,0). This end's slot in m_locations
    // then takes location, so createConnector averages component locations.
    Point temp = new Point(finalP.x - location.x, finalP.y - location.y);
    VisInfoManager.setPortRelativeLocation(port, temp);
	  setArrayValue(m_locations, i, location);
	  return port;
	}

	private IAcmeConnector createConnector(String name, IAcmeConnectorType type) {
		// The name is made unique within the system, and type must be non-null because its name is
		// read unconditionally.
		name = ModelHelper.getUniqueName(getSystem(), name);
 
		List<String> t = new LinkedList<String>();
    t.add(type.getName());

    IAcmeConnector conn;
    
    try {    
      IAcmeConnectorCreateCommand connCmd = getSystem().getCommandFactory().connectorCreateCommand(getSystem(), name, t, t);
      conn = connCmd.execute();
      m_commands.add(connCmd);
    } catch (AcmeException e) {
      Debug.errorln(e);
      return null;
    }
    
    // UI Stuff follows: place the connector at the average of the endpoint locations.
    int totalX = 0, totalY = 0;
    Iterator iter = m_locations.iterator();
    while (iter.hasNext()) {
      Point point = (Point) iter.next();
      totalX+=point.x;
      totalY+=point.y;
    }

    // Integer average of all endpoint locations. For example, (0,0) and (101,50) give (50,25).
    Point location = new Point(totalX / m_locations.size(), totalY / m_locations.size());

    VisInfoManager.setLocation(conn, location);
   
    return conn;
	}
	

	public SystemFigure getSystemView() {
    return m_systemView;
  }

  public void setSystemView(SystemFigure systemView) {
    m_systemView = systemView;
  }


  public ConnectionPattern getRule() {
    return m_pattern;
  }


  public void setRule(ConnectionPattern rule) {
    m_pattern = rule;
  }


  public Point getLocation1() {
    return (Point) getArrayValue(m_locations, 0);
  }


  public void setLocation1(Point location1) {
    setArrayValue(m_locations, 0, location1);
  }


  public IAcmePort getPort1() {
    return (IAcmePort) getArrayValue(m_ports, 0);
  }


  /**
   * Slot 0 is written through setArrayValue, which pads an empty list first.
   */
  public void setPort1(IAcmePort port1) {
    setArrayValue(m_ports, 0, port1);
    if (m_ports.size() >= 1)
      m_ports.set(0,port1);
    else
      m_ports.add(port1);


  }
  /**
   * createConnection treats this as the target only when m_connConnection is true; otherwise it is
   * replaced by a new connector.
   */
  public void setConnector(IAcmeConnector conn1) {
    m_conn = conn1;
  }

  public IAcmeConnector getConnector() {
      return m_conn;
  }

  public void setLocationConn(Point locConn)
  {
    m_connLocation= locConn;
  }
  
  public Point getLocationConn()
  {
    return  m_connLocation;
  }
  
  /**
   * Reads slot i, or returns null when the list is too short: with one element, slot 1 gives null
   * rather than an exception.
   */
  private Object getArrayValue(List list, int i) {
    if ((i+1) > list.size())
      return null;
    else
      return list.get(i);
  }


  // pads the list with nulls when i is beyond its end
  private void setArrayValue(List list, int i, Object o) {
    // On an empty list, i = 1 adds null at index 0 and the value at index 1; an index within range
    // overwrites that slot.
    if ((list.size()-1) < i) {

      for (int index = list.size(); index < i; index++) {
        list.add(null);
      }
      list.add(o);
    }
    else
      list.set(i, o);
  }


  public Point getLocation2() {
    return (Point) getArrayValue(m_locations, 1);
  }


  public void setLocation2(Point location2) {
    setArrayValue(m_locations, 1, location2);
  }


  public IAcmePort getPort2() {
    return (IAcmePort) getArrayValue(m_ports, 1);
  }


  public void setPort2(IAcmePort port2) {
    setArrayValue(m_ports, 1, port2);
  }


  public IAcmePortType getPort1Type() {
    return (IAcmePortType) getArrayValue(m_portTypes, 0);
  }

  public IAcmePortType getPort2Type() {
    return (IAcmePortType) getArrayValue(m_portTypes, 1);
  }

  public Point getComponentLocation1() {
    return (Point) getArrayValue(m_componentLocations, 0);
  }


  public void setComponentLocation1(Point component1) {
    setArrayValue(m_componentLocations, 0, component1);
  }


  public IAcmeComponent getComponent1() {
    return (IAcmeComponent) getArrayValue(m_components, 0);
  }


  public void setComponent1(IAcmeComponent component1) {
    setArrayValue(m_components, 0, component1);
  }


  public Point getComponentLocation2() {
    return (Point) getArrayValue(m_componentLocations, 1);
  }


  public void setComponentLocation2(Point component2) {
    setArrayValue(m_componentLocations, 1, component2);
  }


  public IAcmeComponent getComponent2() {
    return (IAcmeComponent) getArrayValue(m_components, 1);
  }


  public void setComponent2(IAcmeComponent component2) {
    setArrayValue(m_components, 1, component2);
  }
  

}
