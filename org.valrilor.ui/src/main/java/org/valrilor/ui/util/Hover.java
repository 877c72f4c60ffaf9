package org.valrilor.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A small pop-up that shows a message (such as why a typed name is refused) next to a point of
 * the screen, without taking the focus from the control being edited.
 */
public class Hover
{
    private final Shell m_shell;

    private final Label m_label;

    private final boolean m_below;

    /**
     * @param parent the shell of the control the pop-up refers to
     * @param below true to show the pop-up below the point it refers to, false to show it above
     */
    public Hover(Shell parent, boolean below)
    {
        m_below = below;
        // NO_FOCUS keeps the keyboard focus in the control being edited while the message shows.
        m_shell = new Shell(parent, SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
        m_shell.setLayout(new FillLayout());
        m_label = new Label(m_shell, SWT.NONE);
        m_shell.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND));
        m_label.setBackground(m_shell.getBackground());
        m_label.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND));
    }

    /**
     * Sets the message and where it is shown, in display coordinates.
     * @param anchor the point the message refers to; the pop-up starts at its x
     * @param position the point the pop-up is shown above (or below)
     */
    public void setText(String text, Point anchor, Point position)
    {
        m_label.setText(text);
        // Sized to the text first, because placing the pop-up above the point needs its height.
        m_shell.pack();
        Point size = m_shell.getSize();
        // With position.y 300 and a height of 20, the top goes to y 278 above the point, or to y
        // 302 below it: 2 pixels clear either way.
        m_shell.setLocation(anchor.x, m_below ? position.y + 2 : position.y - size.y - 2);
    }

    public void setVisible(boolean visible)
    {
        // Showing or hiding after the pop-up is disposed, as when its parent shell closes, does
        // nothing.
        if (!m_shell.isDisposed()) {
            m_shell.setVisible(visible);
        }
    }
}
