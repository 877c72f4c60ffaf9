package org.valrilor.ui.editor.diagram.assistants.tool;

import org.valrilor.ui.editor.diagram.assistants.policy.ConnectionHandle;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.SimpleFactory;
import org.eclipse.gef.tools.ConnectionCreationTool;

public class ConnectionHandleTool extends ConnectionCreationTool implements
    DragTracker {

  private final ConnectionHandle m_handle;
  private EditPartViewer viewer;

  public ConnectionHandleTool(ConnectionHandle handle) {
      super();
      m_handle = handle;
  }
  
  @Override
  protected Request createTargetRequest() {
      CreateConnectionRequest request = new CreateConnectionRequest();
      request.setSourceEditPart( m_handle.getOwner() );
      // No pattern to follow: the elements are connected as by the plain Connect tool.
      request.setFactory( new SimpleFactory( null ) );
      // The connection starts at the centre of the owner's figure bounds, not at the mouse point.
      request.setLocation( m_handle.getOwner().getFigure().getBounds().getCenter() );
      return request;
  }
  
  @Override
  protected boolean updateTargetUnderMouse() {
      // Before a connection starts, the owner is the target whatever lies under the mouse, so it
      // becomes the source.
      if (isInState( STATE_INITIAL )) {
          setTargetEditPart( m_handle.getOwner() );
          return true;
      } else {
          return super.updateTargetUnderMouse();
      }
  }

  // Completes a started connection on release and ends the tool.
  @Override
  protected boolean handleButtonUp(int button) {
      if (isInState( STATE_CONNECTION_STARTED )) {
          handleCreateConnection();
      }
      // Do like we're done.
      setState( STATE_TERMINAL );
      if ( isInState(STATE_TERMINAL | STATE_INVALID) ) {
          handleFinished();
      }
      return true;
  }

  // We do this to set the location to the handle center for feedback and placement.
  @Override
  protected Point getLocation() {
      if (isInState( STATE_INITIAL )) {
          return m_handle.getOwner().getFigure().getBounds().getCenter();
      } else {
          return super.getLocation();
      }
  }

}
