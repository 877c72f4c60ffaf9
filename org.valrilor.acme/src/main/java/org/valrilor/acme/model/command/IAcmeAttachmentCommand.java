package org.valrilor.acme.model.command;

import org.valrilor.acme.element.IAcmeAttachment;

/**
 * Creates or deletes an attachment; {@link #execute()} returns it.
 */
public interface IAcmeAttachmentCommand extends IAcmeCommand<IAcmeAttachment> {
}
