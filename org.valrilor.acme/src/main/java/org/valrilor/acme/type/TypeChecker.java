package org.valrilor.acme.type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.environment.error.AcmeError;

/**
 * The logical side of {@link SimpleModelTypeChecker}: the elements it checks, the state each had
 * when last checked, and those waiting to be checked (again). Each pass of
 * {@link #runTypecheckLoop()} checks one waiting element and hands its state back to the
 * SimpleModelTypeChecker.
 */
public class TypeChecker {

    private final SimpleModelTypeChecker m_checker;
    private final ElementTypeChecker m_elementTypeChecker;
    private final Map<IAcmeElement, TypeCheckingState> m_states =
            new HashMap<IAcmeElement, TypeCheckingState>();
    /**
     * A LinkedHashSet keeps elements waiting in arrival order and holds each only once, so several
     * requests before a check give one check.
     */
    private final Set<IAcmeElement> m_pending = new LinkedHashSet<IAcmeElement>();

    /**
     * @param ruleTypeChecker not used directly: design rules are checked through the element
     *        checker, which holds it
     */
    public TypeChecker(SimpleModelTypeChecker checker, ElementTypeChecker elementTypeChecker,
            RuleTypeChecker ruleTypeChecker) {
        m_checker = checker;
        m_elementTypeChecker = elementTypeChecker;
    }

    /**
     * Starts checking the element; its state is UNKNOWN until it is checked.
     */
    public synchronized void addElement(IAcmeElement element) {
        // Adding an element that is already checked resets its state to UNKNOWN and has it checked
        // again.
        m_states.put(element, TypeCheckingState.UNKNOWN);
        m_pending.add(element);
    }

    /**
     * Stops checking the element and forgets its state.
     */
    public synchronized void removeElement(IAcmeElement element) {
        m_states.remove(element);
        m_pending.remove(element);
    }

    /**
     * Has the element checked again; an element that is not checked is ignored.
     */
    public synchronized void gooseElement(IAcmeElement element) {
        if (m_states.containsKey(element)) {
            m_pending.add(element);
        }
    }

    /**
     * Returns the state the element had when last checked; UNKNOWN if it is not checked.
     */
    public synchronized TypeCheckingState getCachedTypecheckingState(IAcmeElement element) {
        TypeCheckingState state = m_states.get(element);
        return state == null ? TypeCheckingState.UNKNOWN : state;
    }

    /**
     * Checks the next waiting element and reports its state through
     * {@link SimpleModelTypeChecker#elementTypecheckStateSet}.
     * @return false if no element was waiting
     */
    public boolean runTypecheckLoop() {
        IAcmeElement element;
        // The element is taken under the lock but checked outside it, so elements can be added,
        // removed or goosed during a long check.
        synchronized (this) {
            Iterator<IAcmeElement> next = m_pending.iterator();
            if (!next.hasNext()) {
                return false;
            }
            element = next.next();
            next.remove();
        }
        TypeCheckingState newState;
        try {
            // The errors found are thrown away; only the resulting state is kept.
            newState = m_elementTypeChecker.typecheck(element, new ArrayList<AcmeError>());
        } catch (RuntimeException e) {
            // e.g. the model changed while it was read; the change has the element checked again
            newState = TypeCheckingState.DOES_NOT_TYPECHECK;
        }
        TypeCheckingState oldState;
        synchronized (this) {
            // The element was removed during the check, so its result is dropped and no one is
            // told.
            if (!m_states.containsKey(element)) {
                return true;
            }
            // Gives UNKNOWN on an element's first check, since addElement stored that.
            oldState = m_states.put(element, newState);
        }
        // Listeners are called outside the lock, so they may call back into this checker.
        m_checker.elementTypecheckStateSet(element, oldState, newState);
        return true;
    }
}
