/*
 * Provides the diagram editor's Paste action. Its enablement follows the system clipboard's
 * contents, and running it builds a PasteElementCommand for the first selected edit part.
 * calculateEnabled only checks whether the clipboard offers a supported transfer type. The command
 * itself does the reading and inserting, using the editor passed to the constructor.
 */
package org.valrilor.ui.editor.diagram.action;

import java.util.List;

import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.command.PasteElementCommand;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.WorkbenchImages;

public class PasteAcmeElementAction extends SelectionAction {

    /**
     * Shares the workbench's standard paste action id, so the action can stand in for the global
     * Paste entry.
     */
    public static final String ID = ActionFactory.PASTE.getId();
    
    private final DiagramEditor m_editor;
    
    public PasteAcmeElementAction(DiagramEditor editor) {
        super(editor);
        
        m_editor = editor;
    }
    
    @Override
    protected void init() {
        super.init();
        setId(ID);
        // Starts disabled, with Ctrl+V as its accelerator; calculateEnabled switches it on once
        // the clipboard holds usable data.
        setText("Paste");
        setToolTipText("Paste Acme Element from Clipboard");
        setImageDescriptor(WorkbenchImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        setHoverImageDescriptor(WorkbenchImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        setDisabledImageDescriptor(WorkbenchImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
        setAccelerator(SWT.CTRL | 'v');
        setEnabled(false);
    }
    
    /**
     * Uses only the first object; returns null for an empty list or when that object is not an
     * EditPart, so nothing is pasted.
     */
    public Command createPasteCommand(List objects) {
        if ( objects.isEmpty() ) 
            return null;
        
        Object obj = objects.get(0);
        
        if ( ! ( obj instanceof EditPart ) )
            return null;
        
        EditPart editPart = (EditPart)obj;
        
        PasteElementCommand command = new PasteElementCommand(editPart, m_editor);
        
        return command;
    }
    
    @Override
    protected boolean calculateEnabled() {
                
        Transfer textTransferType = TextTransfer.getInstance();
        Transfer acmeTransferType = TextTransfer.getInstance();
        
        /* enabled when the clipboard holds a supported transfer type */
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        try {
            TransferData[] availableTypes = clipboard.getAvailableTypes();
            
            // Returns true on the first offered format that either transfer accepts, so one text
            // entry on the clipboard is enough to enable pasting.
            for (TransferData data : availableTypes) {
                if (acmeTransferType.isSupportedType(data)) 
                    return true;
                
                
                if (textTransferType.isSupportedType(data)) 
                    return true;
                
            }
            
            return false;
        } finally {
            clipboard.dispose();
        }
    }
    
    @Override
    public void run() {
        // Pastes relative to whatever is selected when the action runs.
        execute(createPasteCommand(getSelectedObjects()));
    }

}
