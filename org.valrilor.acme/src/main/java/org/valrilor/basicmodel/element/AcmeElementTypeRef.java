package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamilyRef;
import org.valrilor.basicmodel.core.AcmeReference;

/**
 * A reference by name to an element type, held by an instance (declared and instantiated types),
 * a type (super types) or a family (super families).
 *
 * @param <T> the kind of type referred to
 */
public class AcmeElementTypeRef<T extends IAcmeElementType> extends AcmeReference
        implements IAcmeElementTypeRef<T>, IAcmeFamilyRef {

    /**
     * @param holder the element that names the type
     * @param typeName the name as written
     */
    public AcmeElementTypeRef(AcmeElement holder, String typeName) {
        // The holder is the scope the name is later looked up from.
        super(holder, typeName);
    }

    @Override
    protected Object resolve(AcmeElement scope, String name) {
        // A name that finds a type which is not an element type, such as a property type, resolves
        // to null, so the reference stays unresolved.
        IAcmeType type = scope.findType(name);
        return type instanceof IAcmeElementType ? type : null;
    }

    @Override
    public IAcmeElementType<?, ?> getElementType() {
        return (IAcmeElementType<?, ?>) getTarget();
    }

    /**
     * The cast is unchecked because of erasure; a target of another element kind fails only where
     * the caller uses it as T.
     */
    @SuppressWarnings("unchecked")
    @Override
    public T getSpecificType() {
        return (T) getTarget();
    }

    @Override
    public Object getTargetAsObject() {
        return getTarget();
    }
}
