package org.valrilor.ui.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class FamilyDetailContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) 
	{
		return getChildren(inputElement);
	}

	@Override
	public void dispose() 
	{
		
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
	{
		
	}

	@Override
	public Object[] getChildren(Object inputElement) 
	{
		// The Set test must come before the Collection test because a Set is also a Collection. In
		// the other order the family set would be treated as a list of types.
		if ( inputElement instanceof Set )
		{
			List<IAcmeComponentType> compTypes = new LinkedList<IAcmeComponentType>();
			List<IAcmeConnectorType> connTypes = new LinkedList<IAcmeConnectorType>();
			List<IAcmePortType> portTypes = new LinkedList<IAcmePortType>();
			List<IAcmeRoleType> roleTypes = new LinkedList<IAcmeRoleType>();
			List<IAcmePropertyType> propTypes = new LinkedList<IAcmePropertyType>();
			
			for ( Object o : (Set<?>) inputElement )
			{
				// Every member is cast to IAcmeFamily, so a member of any other class throws
				// ClassCastException. Null members are skipped.
				IAcmeFamily family = (IAcmeFamily) o;
				if ( family != null )
				{
					compTypes.addAll(family.getComponentTypes());
					connTypes.addAll(family.getConnectorTypes());
					portTypes.addAll(family.getPortTypes());
					roleTypes.addAll(family.getRoleTypes());
					propTypes.addAll(family.getPropertyTypes());
				}
			}
			// Groups always appear in the same order: component, connector, port, role, property.
			// Example: families holding only two port types give a one-element array containing
			// the port list.
			List l = new ArrayList( );
			if ( compTypes.size() > 0 )
			{
				l.add(compTypes);
			}
			if ( connTypes.size() > 0 )
			{
				l.add(connTypes);
			}
			if ( portTypes.size() > 0 )
			{
				l.add(portTypes);
			}
			if ( roleTypes.size() > 0 )
			{
				l.add(roleTypes);
			}
			if ( propTypes.size() > 0 )
			{
				l.add(propTypes);
			}
			return l.toArray();
		}
		else if ( inputElement instanceof Collection )
		{
			Collection c = (Collection) inputElement;
			// A group list's children are its types in iteration order. Each one is cast to
			// IAcmeType, so a member of any other class throws ClassCastException.
			Object[] children = new Object[c.size()];
			int index = 0;
			for ( Object o : c )
			{
				IAcmeType type = (IAcmeType) o;
				children[index++] = type;
			}
			return children;
		}
		else
		{
			return new Object[0];
		}
	}

	@Override
	public Object getParent(Object element) 
	{
		// null is returned for every element, so the viewer cannot find a node's parent.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) 
	{
		// Any Collection reports children without checking its size. This is consistent with
		// getChildren, which adds only non-empty group lists.
		if ( element instanceof Collection )
			return true;
		else if ( element instanceof IAcmeFamily )
			return true;
		else
			return false;
	}

}
