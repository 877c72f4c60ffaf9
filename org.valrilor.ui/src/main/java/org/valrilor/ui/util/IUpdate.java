/*
 * Declares one callback method through which an implementer is handed an AcmeEvent.
 */
package org.valrilor.ui.util;

import org.valrilor.acme.model.event.AcmeEvent;

public interface IUpdate
{
    void update(AcmeEvent event);
}
