package org.valrilor.ui.util;

import org.valrilor.acme.model.event.AcmeEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Passes model events to an IUpdate on the SWT user-interface thread: at once when the event
 * arrives on that thread, otherwise queued to it, since model events may come from any thread
 * (the type checker runs on its own).
 */
public class DisplayUpdate implements IUpdate {

    private final IUpdate m_update;

    public DisplayUpdate(IUpdate update) {
        m_update = update;
    }

    public void update(AcmeEvent event) {
        // Non-null only on a user-interface thread, where the update runs before this method
        // returns.
        Display display = Display.getCurrent();
        if (display != null) {
            m_update.update(event);
            return;
        }
        display = Display.getDefault();
        // Once the display is disposed, as at shutdown, the event is dropped.
        if (!display.isDisposed()) {
            display.asyncExec(() -> m_update.update(event));
        }
    }
}
