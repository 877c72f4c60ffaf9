/*
 * An ordered linked list of annotation elements that serves as an Acme element extension, with
 * both extension flags returning true.
 */
package org.valrilor.ui.editor.diagram.annotation.model;

import java.util.LinkedList;

import org.valrilor.acme.core.extension.IAcmeElementExtension;

public class AcmeAnnotations extends LinkedList<AnnotationElement> implements IAcmeElementExtension {

    @Override
    public boolean isPersistent() {
	return true;
    }

    @Override
    public boolean isDistinctInDerivedViews() {
	return true;
    }
}
