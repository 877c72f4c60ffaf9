/*
 * Labels the nodes of the family detail tree. A group list is named after the kind of its first
 * element, and a single type shows its own name.
 */
package org.valrilor.ui.util;

import java.util.Collection;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.eclipse.jface.viewers.LabelProvider;

public class FamilyDetailLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) 
	{
		if ( element instanceof Collection )
		{
			// Only the first element is inspected, so each list must be non-empty and hold a
			// single kind. next() on an empty collection throws NoSuchElementException.
			Object el = ((Collection) element).iterator().next();
			if ( el instanceof IAcmeComponentType )
				return "Component Types";
			else if ( el instanceof IAcmeConnectorType )
				return "Connector Types";
			else if ( el instanceof IAcmePortType )
				return "Port Types";
			else if ( el instanceof IAcmeRoleType )
				return "Role Types";
			else if ( el instanceof IAcmePropertyType )
				return "Property Types";
		}
		else if ( element instanceof IAcmeType )
		{
			IAcmeType type = (IAcmeType) element;
			return type.getName();
		}
		// Empty text for anything else, including a collection whose first element matches none of
		// the five kinds.
		return "";
	}

}
