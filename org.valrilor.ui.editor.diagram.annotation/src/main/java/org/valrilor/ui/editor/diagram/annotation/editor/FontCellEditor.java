package org.valrilor.ui.editor.diagram.annotation.editor;

import org.valrilor.ui.editor.diagram.annotation.AnnotationConstants;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Label;

/**
 * Cell editor that allows the user to select a font using the {@link FontDialog}.
 */
public class FontCellEditor extends DialogCellEditor
{
    /**
     * Create a new instance of this cell editor as the child of the specified control.
     * 
     * @param control the control to use when creating this editor
     */
    public FontCellEditor ( Composite control )
    {
        super ( control );
    }

    /**
     * Seeds the dialog with the current value, which may be a FontData array or a single FontData.
     * Any other value leaves the dialog at its defaults. The dialog's font list is returned once
     * it closes.
     */
    @Override
    protected Object openDialogBox ( Control cellEditorWindow )
    {
        // Create our dialog.
        FontDialog dialog = new FontDialog ( cellEditorWindow.getShell () );

        // Set the default dialog contents.
        Object value = this.getValue ();

        if ( value != null )
        {
            // The value is one of two options
            if ( value instanceof FontData[] )
            {
                FontData[] fd = (FontData[])value;
                dialog.setFontList ( fd );
            }
            else if ( value instanceof FontData )
            {
                // A single FontData is wrapped in a one-element array because setFontList takes an
                // array.
                FontData fd[] = new FontData[1];
                fd[0] = (FontData)value;
                dialog.setFontList ( fd );
            }
        }

        // Show the dialog box. This call will wait until the dialog has closed
        // (modal).
        value = dialog.open ();

        // Return the FontData array of chosen font types back.
        return dialog.getFontList ();
    }

    /**
     * Shows the chosen font's description in the label, drawn in that font. Only the first entry
     * of an array is used, so the array must not be empty.
     */
    @Override
    protected void updateContents ( Object value )
    {
        Font font = null;
        FontData fontData = null;
        // The value is one of two options
        if ( value instanceof FontData[] )
        {
            fontData = ( (FontData[])value )[0];
        }
        else if ( value instanceof FontData )
        {
            fontData = (FontData)value;
        }
        // With a null value or one of another type, the label keeps its current font.
        if ( fontData == null )
        {
            font = _fontLabel.getFont ();
        }
        else
        {
            font = AnnotationConstants.getFont ( fontData );
        }
        if ( _image != null )
        {
            _image.dispose ();
        }
        _fontLabel.setFont ( font );
        // The text is taken from the font actually created rather than the requested data, so it
        // describes what is displayed.
        FontData actualFontData = font.getFontData ()[0];
        _fontLabel.setText ( AnnotationConstants.getFontDataString ( actualFontData ) );
    }

    @Override
    protected Control createContents ( Composite cell )
    {
        Color bg = cell.getBackground ();
        // The label takes the cell's background so it blends into the cell.
        _fontLabel = new Label ( cell, SWT.LEFT );
        _fontLabel.setBackground ( bg );
        return _fontLabel;
    }

    private Label _fontLabel;

    private Image _image;

    /**
     * The composite containing the control.
     */
    private Composite _composite;
}
