/*
 * Turns a drag on a bendpoint handle into a LineBendpointRequest aimed at a single line edit part.
 * The handle supplies the edit part, the bendpoint index and a type string. createSourceRequest
 * copies these three into the request, and updateSourceRequest refreshes only its location on each
 * drag step. getCommand then asks that same edit part for the command that applies the request.
 */
package org.valrilor.ui.editor.diagram.annotation.line;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.ui.editor.diagram.annotation.figure.LineFigure;
import org.valrilor.ui.editor.diagram.annotation.part.LineEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.tools.SimpleDragTracker;

/**
 * Drag tracker for the bendpoints of a line annotation.
 */
public class LineBendpointTracker extends SimpleDragTracker
{

    /**
     * @see org.eclipse.gef.tools.AbstractTool#getCommandName()
     */
    @Override
    protected String getCommandName ()
    {
        // The type doubles as the command name, so setType must be called before a name is needed.
        // A null type throws here.
        return getType ().toString ();
    }

    protected LineBendpointTracker ()
    {

    }

    public LineBendpointTracker ( LineEditPart ep, int i )
    {
        setLineEditPart ( ep );
        setIndex ( i );
    }

    /**
     * @see org.eclipse.gef.tools.AbstractTool#createOperationSet()
     */
    protected List createOperationSet ()
    {
        // The operation set is just this one edit part.
        List<LineEditPart> list = new ArrayList<LineEditPart>();
        list.add ( getLineEditPart () );
        return list;
    }

    /**
     * @see org.eclipse.gef.tools.AbstractTool#createSourceRequest()
     */
    protected Request createSourceRequest ()
    {
        // Type, index and source are fixed when the request is created; only the location changes
        // afterwards.
        LineBendpointRequest request = new LineBendpointRequest ();
        request.setType ( getType () );
        request.setIndex ( getIndex () );
        request.setSource ( getLineEditPart () );
        return request;
    }

    /**
     * @see org.eclipse.gef.tools.AbstractTool#getCommand()
     */
    protected Command getCommand ()
    {
        // The edit part's policies decide the command. If none of them handles the request, the
        // result is null and nothing runs.
        return getLineEditPart ().getCommand ( getSourceRequest () );
    }

    public int getIndex ()
    {
        return index;
    }

    public void setIndex ( int index )
    {
        this.index = index;
    }

    public LineEditPart getLineEditPart ()
    {
        return lineEditPart;
    }

    public void setLineEditPart ( LineEditPart lineEditPart )
    {
        this.lineEditPart = lineEditPart;
    }

    protected LineFigure getLine ()
    {
        // Assumes the edit part's figure is a LineFigure, or the cast fails.
        return (LineFigure)getLineEditPart ().getFigure ();
    }

    public Object getType ()
    {
        return type;
    }

    public void setType ( Object type )
    {
        this.type = type;
    }

    /**
     * @see org.eclipse.gef.tools.AbstractTool#updateSourceRequest()
     */
    protected void updateSourceRequest ()
    {
        LineBendpointRequest request = (LineBendpointRequest)getSourceRequest ();
        // Copies the tool's current mouse location into the request on each update.
        request.setLocation ( getLocation () );
    }

    private int index;

    private LineEditPart lineEditPart;

    private Object type;
}
