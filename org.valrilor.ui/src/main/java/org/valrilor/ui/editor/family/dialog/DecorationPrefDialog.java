/*
 * Asks the user whether a decoration should be an image or text, and collects the text. It is a
 * question-style MessageDialog with OK and Cancel, OK being the default. createCustomArea adds two
 * radio buttons, the second beside a text field. A shared listener records the choice, enables the
 * field only for TEXT, and re-syncs both radios. buttonPressed copies the field's text before the
 * dialog closes, so getSelection() and getText() can be read after open() returns.
 */
package org.valrilor.ui.editor.family.dialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DecorationPrefDialog extends MessageDialog {
    
    // Selection constants
    public final static int IMAGE = 1;
    public final static int TEXT = 2;

    /**
     * Starts as IMAGE, so the Image radio is checked and the text field disabled when the dialog
     * first shows.
     */
    private int _selection = IMAGE;
    /**
     * Null until OK or Cancel is pressed. After that it holds the field's content, even if the
     * field is empty or IMAGE was chosen.
     */
    private String _text = null;
    private Button imageRadio;
    private Button textRadio;
    private Text textInput;
    
    public DecorationPrefDialog(Shell parentShell) {
        super(parentShell, getTitle(), null, getMessage(), MessageDialog.QUESTION, 
                new String[] {IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL}, 0);
    }
    
    private static String getTitle() {
        return "Confirm";
    }
    
    private static String getMessage() {
        return "Select from the following decoration options:";
    }
    
    @Override
    protected Control createCustomArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        
        GridLayout gl = new GridLayout();
        gl.marginWidth = 60;
        composite.setLayout(gl);
        
        // First group
        gl =  new GridLayout(1, false);
        // Each radio sits in its own composite. SWT makes radios exclusive only within one parent,
        // so updateSelection has to uncheck the other one by hand.
        Composite imageGroup = new Composite(composite, SWT.NONE);
        imageGroup.setLayout(gl);
        
        imageRadio = new Button(imageGroup,SWT.RADIO);
        imageRadio.addSelectionListener(selectionListener);
        imageRadio.setText("Image");
        
       
        // Second group     
        gl =  new GridLayout(2, false);
        Composite textGroup = new Composite(composite, SWT.NONE);
        textGroup.setLayout(gl);
           
        textRadio = new Button(textGroup,SWT.RADIO);
        textRadio.addSelectionListener(selectionListener);
        textRadio.setText("Text");
        
        textInput = new Text(textGroup,SWT.BORDER);
        // Disabled to match the initial IMAGE choice.
        textInput.setEnabled(false);
        
        updateSelection();
        
        return composite;
    }
    
    private void updateSelection() {
        imageRadio.setSelection(_selection == IMAGE);
        textRadio.setSelection(_selection == TEXT);
    }
    
    private SelectionListener selectionListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            Button button = (Button) e.widget;
            // Deselection events are ignored; only the newly checked button changes the choice.
            if (button.getSelection()) {
                // Clicking Text sets _selection to TEXT (2) and enables the field. Clicking Image
                // again sets IMAGE (1) and disables it, keeping any text already typed.
                _selection = button == imageRadio ? IMAGE : TEXT;
                if (_selection == TEXT) {
                	textInput.setEnabled(true);
                } else {
                	textInput.setEnabled(false);
                }
            }
            updateSelection();
        }
    };
    
    public int getSelection() {
        return _selection;
    }
    
    public String getText() {
    	return _text;
    }
    
    @Override
    protected void buttonPressed(int buttonId) {
    	// The text widget is disposed once the dialog closes, so it is read here, before super
    	// handles the button, for both OK and Cancel.
    	_text = textInput.getText();
    	super.buttonPressed(buttonId);
    }

}
