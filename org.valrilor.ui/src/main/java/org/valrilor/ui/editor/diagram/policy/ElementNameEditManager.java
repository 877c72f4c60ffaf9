package org.valrilor.ui.editor.diagram.policy;

import org.valrilor.acme.core.globals.AcmeLanguageConfig;
import org.valrilor.ui.editor.diagram.figure.IAcmeElementFigure;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.util.Hover;
import org.valrilor.ui.util.Listeners;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * A direct edit manager for renaming elements in the diagram. Manages for the provided cell editor
 * locator and cell editor. Provides initial value and font information, and shows an error pop-up
 * for invalid names. Currently hard codes support for SWT Text widget based cell editors.
 */
public class ElementNameEditManager extends DirectEditManager {

    /**
     * Used with toDisplay to anchor the error pop-up at the text control's top-left corner.
     */
    private static final Point ORIGIN = new Point(0, 0);
    private ElementNameCellEditorLocator _locator;
    private Hover _errorPopup;

    /**
     * Create a new manager for the given edit part, set up for a cell editor of the given
     * type placed by the given locator.
     */
    public ElementNameEditManager(GraphicalEditPart source, Class editorType, ElementNameCellEditorLocator locator) {
        super(source, editorType, locator);
        _locator = locator;
    }

    private void createErrorPopup() {
        Display display = Display.getCurrent();
        display.getSystemImage(SWT.ICON_ERROR);
        Control control = this.getCellEditor().getControl();
        // Created lazily on the first invalid name and reused after that.
        _errorPopup = new Hover(control.getShell(), false);
    }

    boolean _nameError = false;
    private VerifyListener _verifyListener;
    Font _scaledFont;

    /**
     * Sets the cell editor's initial value and pre-selects the value.
     */
    @Override
    protected void initCellEditor() {

        // Add a Verify Listener on the cell editor to manage changes to the value (text).
        // This listener manages for the changing size, if the text goes outside of the bounds of the element.
        // Also, if the value changes to an invalid keyword, the error pop-up is displayed and set visible.
        _verifyListener = new VerifyListener() {

            @Override
            public void verifyText (VerifyEvent event) {

                // Get text of current editor, along with text just before and just after the current text
                Text text = (Text) ElementNameEditManager.this.getCellEditor().getControl();
                String oldText = text.getText();
                // event.start and event.end mark the range being replaced, and this runs before
                // the change is applied. Rebuilding the string gives the text after the edit. For
                // example, "abc" with start 1, end 2 and text "XY" becomes "aXYc".
                String leftText = oldText.substring(0, event.start);
                String rightText = oldText.substring(event.end, oldText.length());

                // Get new size with the new text included
                GC gc = new GC(text);
                String s = leftText + event.text + rightText;
                Point size = gc.textExtent(s);
                gc.dispose();
                // Empty text measures 0 wide and is kept as is, without asking the control for a
                // size.
                if (size.x != 0) {
                    size = text.computeSize(size.x, SWT.DEFAULT);
                }

                // If the new size is bigger than the previous bounds given for the cell editor, then we want to set
                // the locator size to be the new bounds. The size should grow with the width of the new text.
                Point origSize = ElementNameEditManager.this.getCellEditor().getControl().getSize();
                // The editor only grows, never shrinks. A zero width means the control has no size
                // yet, so it is skipped. The locator gets the same size so the next relocate keeps
                // it.
                if (size.x > ElementNameEditManager.this.getCellEditor().getControl().getSize().x && origSize.x != 0) {
                    ElementNameEditManager.this.getCellEditor().getControl().setSize(size.x, size.y);
                    ElementNameEditManager.this._locator.setSize(size);
                }

                // Make sure not an invalid keyword, or empty string - if so, display error popup
                if (s.length() == 0 || AcmeLanguageConfig.isAcmeKeyword(s) || AcmeLanguageConfig.isArmaniKeyword(s)) {
                    _nameError = true;
                    if (_errorPopup == null) {
                        createErrorPopup();
                    }
                    _errorPopup.setText("The name cannot be empty or an Acme keyword", text.toDisplay(ORIGIN), text
                            .toDisplay(ORIGIN));
                    _errorPopup.setVisible(true);
                }
                // otherwise, hide the popup
                else {
                    _nameError = false;
                    if (_errorPopup != null) {
                        _errorPopup.setVisible(false);
                    }
                }
            }
        };

        // Get the text control of the cell editor
        Text text = (Text) getCellEditor().getControl();
        // Both listeners are removed again in unhookListeners.
        text.addVerifyListener(Listeners.VERIFY_ACMEID);
        text.addVerifyListener(_verifyListener);
        String initialLabelText = "";

        IAcmeElementFigure figure = (IAcmeElementFigure) getEditPart().getFigure();

        // get the initial text from the figure's model
        initialLabelText = figure.getModel().getName();
        // With no name the editor starts empty and no scaled font is created, so bringDown has no
        // font to dispose.
        if (initialLabelText == null) {
            return;
        }
        getCellEditor().setValue(initialLabelText);

        // Manage for the font: the style's, or the text's own for an element drawn without a style (a system)
        ElementVisualization vis = figure.getVisualization();
        _scaledFont = vis != null ? vis.getFont() : text.getFont();
        // Only the first FontData is used. Its height is passed through translateToAbsolute to
        // follow the diagram zoom. For example, a height of 10 at 200% becomes 20.
        FontData data = _scaledFont.getFontData()[0];
        Dimension fontSize = new Dimension(0, data.getHeight());
        figure.translateToAbsolute(fontSize);
        data.setHeight(fontSize.height);
        // This manager owns the new Font and disposes it in bringDown.
        _scaledFont = new Font(null, data);

        // set the font to scaled font
        text.setFont(_scaledFont);
        text.setSelection(0);
        text.showSelection();
    }

    /**
     * Dispose of local resources and hide the pop-up if displayed.
     */
    @Override
    protected void bringDown() {
        // The field is cleared first, and the font is disposed only after super.bringDown has
        // taken down the cell editor that still uses it.
        Font disposeFont = _scaledFont;
        _scaledFont = null;
        super.bringDown();
        if (disposeFont != null) {
            disposeFont.dispose();
        }
        // Hides the pop-up so it does not stay on screen after editing ends.
        if (_errorPopup != null) {
            _errorPopup.setVisible(false);
        }
    }

    /**
     * Remove the verify listeners.
     */
    @Override
    protected void unhookListeners() {
        super.unhookListeners();
        Text text = (Text) getCellEditor().getControl();
        text.removeVerifyListener(_verifyListener);
        text.removeVerifyListener(Listeners.VERIFY_ACMEID);
        // initCellEditor builds a fresh listener for each edit.
        _verifyListener = null;
    }
}
