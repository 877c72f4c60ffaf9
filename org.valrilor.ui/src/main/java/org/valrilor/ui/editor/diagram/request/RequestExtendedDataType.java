package org.valrilor.ui.editor.diagram.request;

/**
 * Keys of the extended data of the diagram's creation requests.
 */
public enum RequestExtendedDataType
{
    /** The Acme type of the element to create. */
    AcmeType,
    /** The element the request created, once its command has run. */
    CreatedObject
}
