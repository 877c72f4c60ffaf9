/*
 * Shows a legend item's text in a Draw2d figure that stacks a FlowPage holding a soft
 * word-wrapping TextFlow, and takes its preferred size from that FlowPage. It carries the
 * ModelBearer passed at construction. Its handle bounds cover both the label and the sibling
 * figure just before it in the parent.
 */
package org.valrilor.ui.legend.figure;

import java.util.List;

import org.valrilor.ui.legend.data.IModelBearer;
import org.valrilor.ui.legend.data.ModelBearer;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.ParagraphTextLayout;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.swt.graphics.Font;

public class LegendItemLabel extends Figure implements IModelBearer, HandleBounds {

    private TextFlow m_textFlow;

    private FlowPage m_flowPage;

    private ModelBearer m_bearer;

    public LegendItemLabel(ModelBearer bearer) {

        m_bearer = bearer;
        m_flowPage = new FlowPage() {
            public void setFont(Font font) {
                super.setFont(font);
            }

            public void layout() {
                super.layout();
            }

            public void validate() {
                try {
                    super.validate();
                } catch (Exception e) {
                    // validation failures are ignored
                }
            }
        };
        m_textFlow = new TextFlow();
        // WORD_WRAP_SOFT lets the text break at word boundaries when the FlowPage width is
        // narrower than the text.
        m_textFlow.setLayoutManager(new ParagraphTextLayout(m_textFlow, ParagraphTextLayout.WORD_WRAP_SOFT));
        m_flowPage.add(m_textFlow);

        // StackLayout stretches the single FlowPage child to the label's full client area.
        setLayoutManager(new StackLayout());
        add(m_flowPage);

    }

    @Override
    public void invalidate() {
        // The cached preferred size is saved and restored, so invalidating clears layout state but
        // a later getPreferredSize call on the figure still sees the earlier value.
        Dimension oldPrefSize = this.prefSize;
        super.invalidate();
        this.prefSize = oldPrefSize;
    }

    public String getText() {
        return m_textFlow.getText();
    }

    public void setText(String text) {
        // Null or empty text only hides the flow and leaves its previous text in place, so getText
        // keeps returning that old text.
        if (text != null && !text.isEmpty()) {
            m_textFlow.setVisible(true);
            m_textFlow.setText(text);
        } else {
            m_textFlow.setVisible(false);
        }
    }

    public void setLocation(Point p) {
        // Invalidating before moving keeps the restored preferred size while still marking layout
        // as needed.
        invalidate();
        super.setLocation(p);
    }

    public Dimension getPreferredSize(int wHint, int hHint) {
        return m_flowPage.getPreferredSize(wHint, hHint);
    }

    public ModelBearer modelBearer() {
        return m_bearer;
    }

    public Rectangle getHandleBounds() {
        Rectangle bounds = getBounds().getCopy();
        List children = getParent().getChildren();
        int index = children.indexOf(this);
        // The label must have a preceding sibling in its parent: at index 0 this reads index -1
        // and throws.
        IFigure companion = (IFigure) children.get(index - 1);
        bounds.union(companion.getBounds());
        return bounds;
    }
}
