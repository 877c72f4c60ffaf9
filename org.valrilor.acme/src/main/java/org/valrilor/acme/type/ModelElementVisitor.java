package org.valrilor.acme.type;

import java.util.Set;

import org.valrilor.acme.ModelElementAggregator;
import org.valrilor.acme.ModelElementAggregator.Order;
import org.valrilor.acme.element.IAcmeElement;

/**
 * Gathers the elements the type checker handles together: an element and those inside it.
 */
public class ModelElementVisitor {

    private ModelElementVisitor() {
    }

    /**
     * Returns a new, modifiable set of the element and every element inside it, parents first.
     */
    public static Set<IAcmeElement> getElementSet(IAcmeElement element) {
        // Order.PRE puts each element before the elements inside it, which is what "parents first"
        // in the method comment relies on.
        return ModelElementAggregator.getElementSet(element, Order.PRE);
    }
}
