package org.valrilor.ui.editor.diagram.annotation.figure;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;

/**
 * Provides a wrapper for the text contained in a label annotation.
 */
public class LabelFigure extends Figure implements IAnnotationTextProvider
{
    /**
     * Create the new annotation and set the label of this annotation.
     * 
     * @param label the label of this annotation
     */
    public LabelFigure ( final String label )
    {
        super ();

        _label = label;

        // A one-pixel margin keeps the text off the figure's edge.
        setBorder ( new MarginBorder ( 1 ) );

        _flowPage = new FlowPage ()
        {
            @Override
            public void validate ()
            {
                // Exceptions thrown while validating the flow page are caught here and not passed
                // on to the caller.
                try
                {
                    super.validate ();
                }
                catch ( Exception e )
                {
                }
            }
        };

        _textFlow = new TextFlow ();
        // Soft word wrap breaks lines at word boundaries within the page width.
        _textFlow.setLayoutManager ( new ParagraphTextLayout ( _textFlow, ParagraphTextLayout.WORD_WRAP_SOFT ) );

        _flowPage.add ( _textFlow );

        // StackLayout makes the flow page fill this figure.
        this.setLayoutManager ( new StackLayout () );
        this.add ( _flowPage );
    }

    @Override
    public void invalidate ()
    {
        // Keeps the cached preferred size across invalidation, so layout changes do not make the
        // figure recompute its size from the wrapped text.
        Dimension oldPrefSize = prefSize;
        super.invalidate ();
        prefSize = oldPrefSize;
    }

    /**
     * Get the text of this annotation.
     * 
     * @return the text of the annotation.
     */
    @Override
    public String getText ()
    {
        return _textFlow.getText ();
    }

    /**
     * Set the text of this annotation.
     * 
     * @param text the new text for the annotation.
     */
    @Override
    public void setText ( String text )
    {
        // Hiding the flow does not change its text, so getText still returns the previous text.
        if ( text == null || text == "" )
        {
            _textFlow.setVisible ( false );
        }
        else
        {
            _textFlow.setVisible ( true );
            _textFlow.setText ( text );
        }
    }

    private TextFlow _textFlow;

    private FlowPage _flowPage;

    private final String _label;
}
