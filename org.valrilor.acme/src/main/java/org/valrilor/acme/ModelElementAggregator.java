package org.valrilor.acme;

import java.util.LinkedHashSet;
import java.util.Set;
import org.valrilor.acme.core.exception.AcmeVisitorException;
import org.valrilor.acme.element.AbstractAcmeElementVisitor;
import org.valrilor.acme.element.IAcmeElement;

/**
 * Gathers an element and every element inside it into one set, in the order the model visits
 * them.
 */
public class ModelElementAggregator {

    /**
     * The order in which the gathered elements are listed.
     */
    public enum Order {
        /** An element comes before the elements inside it. */
        PRE
    }

    private ModelElementAggregator() {
    }

    /**
     * Returns the element and every element inside it (for a system its components, ports,
     * connectors, roles, properties and so on), listed in the given order.
     */
    public static Set<IAcmeElement> getElementSet(IAcmeElement scope, Order order) {
        // A LinkedHashSet keeps the visit order. An element reached twice stays once, at its first
        // position.
        final Set<IAcmeElement> elements = new LinkedHashSet<IAcmeElement>();
        try {
            // IAcmeElement.visit calls preVisit on a parent before its children, which is PRE.
            scope.visit(new AbstractAcmeElementVisitor() {
                @Override
                public void preVisit(IAcmeElement element, Object data) {
                    // Adding a repeat changes nothing, so an element keeps the place it was first
                    // visited at.
                    elements.add(element);
                }
            }, order);
        } catch (AcmeVisitorException e) {
            // the visitor above throws nothing, so only a broken model gets here
            throw new IllegalStateException(e);
        }
        // Holds at least the scope itself, since preVisit is called for it before its children.
        return elements;
    }
}
