package org.valrilor.basicmodel.model;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.core.exception.AcmeVisitorException;
import org.valrilor.acme.element.IAcmeElementVisitor;
import org.valrilor.acme.environment.IAcmeEnvironment;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.model.IAcmeContext;
import org.valrilor.acme.model.IAcmeEventDispatcher;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.event.IAcmeEventListener;
import org.valrilor.acme.model.scope.IAcmeScope;
import org.valrilor.basicmodel.command.AcmeCommandFactory;
import org.valrilor.basicmodel.core.ChildSet;
import org.valrilor.basicmodel.element.AcmeElement;
import org.valrilor.basicmodel.element.AcmeFamily;
import org.valrilor.basicmodel.element.AcmeSystem;

/**
 * An Acme model made of the basic model classes. {@code new AcmeModel()} is empty; it is filled
 * either directly through the create and add methods of the model and its elements, which fire no
 * events, or through the commands of {@link #getCommandFactory()}, which can be undone and which
 * tell the model's listeners of each change: the commands call the hooks of the model's delegate,
 * a {@link DispatcherAdapter}, and fire the changes it has no hook for through
 * {@link #getEventDispatcher()}. The model is also the context of its elements.
 */
public class AcmeModel implements IAcmeModel, IAcmeContext {

    private final Set<AcmeFamily> m_families = new ChildSet<AcmeFamily>();
    private final Set<AcmeSystem> m_systems = new ChildSet<AcmeSystem>();
    private final Set<AcmeModelRef> m_referencedModels = new ChildSet<AcmeModelRef>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being passed on;
     * getEventListeners hands out this live list.
     */
    private final List<IAcmeEventListener> m_listeners = new CopyOnWriteArrayList<IAcmeEventListener>();
    /**
     * Field initializers run in textual order: the dispatcher must exist before the next line
     * hands it to the delegate, else the delegate gets null.
     */
    private final IAcmeEventDispatcher m_dispatcher = new AcmeModelEventDispatcher(this);
    private final UberDelegateAdapter m_delegate = new DispatcherAdapter(m_dispatcher);
    private final IAcmeCommandFactory m_commandFactory = new AcmeCommandFactory(this);
    private IAcmeEnvironment m_environment;
    /**
     * Starts at 0 and grows by one on each markChanged call.
     */
    private long m_generation;

    @Override
    public Set<AcmeFamily> getFamilies() {
        return Collections.unmodifiableSet(m_families);
    }

    /**
     * Returns the family of the given name, or null: a family of this model, else one of a
     * resolved imported model (not of the models that one imports).
     */
    public AcmeFamily getFamily(String name) {
        AcmeFamily family = ownFamily(name);
        // The loop stops at the first family found, so this model's own families win over imported
        // ones. A reference whose model is still null is skipped.
        for (Iterator<AcmeModelRef> refs = m_referencedModels.iterator(); family == null && refs.hasNext();) {
            AcmeModel imported = refs.next().getReferencedModel();
            family = imported == null ? null : imported.ownFamily(name);
        }
        return family;
    }

    private AcmeFamily ownFamily(String name) {
        for (AcmeFamily family : m_families) {
            // Exact, case-sensitive match; if two families share a name, the first one iterated
            // wins.
            if (family.getName().equals(name)) {
                return family;
            }
        }
        return null;
    }

    /**
     * Creates an empty family.
     * @throws IllegalArgumentException if the name is illegal or taken
     */
    public AcmeFamily createFamily(String name) {
        // The name is checked before the family exists, so an illegal or taken name adds nothing
        // and leaves the generation unchanged.
        checkCreatedName(name);
        AcmeFamily family = new AcmeFamily(this, name);
        addFamily(family);
        return family;
    }

    /**
     * Adds a family made for this model.
     */
    public void addFamily(AcmeFamily family) {
        // Unlike createFamily, no name check is made here.
        m_families.add(family);
        markChanged();
    }

    /**
     * Removes a family.
     */
    public void removeFamily(AcmeFamily family) {
        m_families.remove(family);
        markChanged();
    }

    @Override
    public Set<AcmeSystem> getSystems() {
        return Collections.unmodifiableSet(m_systems);
    }

    /**
     * Returns the system of the given name, or null.
     */
    public AcmeSystem getSystem(String name) {
        for (AcmeSystem system : m_systems) {
            if (system.getName().equals(name)) {
                return system;
            }
        }
        return null;
    }

    /**
     * Creates an empty system.
     * @throws IllegalArgumentException if the name is illegal or taken
     */
    public AcmeSystem createSystem(String name) {
        checkCreatedName(name);
        AcmeSystem system = new AcmeSystem(this, name);
        addSystem(system);
        return system;
    }

    /**
     * Adds a system made for this model.
     */
    public void addSystem(AcmeSystem system) {
        m_systems.add(system);
        markChanged();
    }

    /**
     * Removes a system.
     */
    public void removeSystem(AcmeSystem system) {
        m_systems.remove(system);
        markChanged();
    }

    @Override
    public Set<AcmeModelRef> getReferencedModels() {
        return Collections.unmodifiableSet(m_referencedModels);
    }

    /**
     * Adds a reference to an imported model.
     */
    public AcmeModelRef addModelReference(String name) {
        // Each call adds a new reference, even for a name already referenced.
        AcmeModelRef ref = new AcmeModelRef(name);
        m_referencedModels.add(ref);
        markChanged();
        return ref;
    }

    /**
     * Makes a reference stand for the imported model read for it (or for none), whose families
     * this model's names then find.
     */
    public void resolveModelReference(AcmeModelRef ref, AcmeModel referencedModel) {
        // A null model is accepted and leaves the reference skipped by getFamily; the change is
        // counted even if the model is the same as before.
        ref.setReferencedModel(referencedModel);
        markChanged();
    }

    /**
     * Removes a reference to an imported model.
     */
    public void removeModelReference(AcmeModelRef ref) {
        m_referencedModels.remove(ref);
        markChanged();
    }

    /**
     * Checks that a name may be given to a new family or system, or to the family or system
     * {@code renamed}: it must be legal and not the name of another family or system.
     * @throws AcmeIllegalNameException if it may not
     */
    public void checkNewName(String name, Object renamed) throws AcmeIllegalNameException {
        AcmeElement.checkLegalName(name);
        // Families, imported ones included, are looked up before systems. A name held by an
        // imported family is therefore taken too, and if a family and a system share a name, only
        // the family is compared with renamed.
        Object taken = getFamily(name) != null ? getFamily(name) : getSystem(name);
        // Passing the family or system itself as renamed lets it keep its own name; new elements
        // pass null.
        if (taken != null && taken != renamed) {
            throw new AcmeIllegalNameException("The name " + name + " is already used in the model");
        }
    }

    private void checkCreatedName(String name) {
        try {
            checkNewName(name, null);
        } catch (AcmeIllegalNameException e) {
            // The checked exception becomes unchecked, keeping its message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    @Override
    public Object lookupName(String name) {
        // E.g. "Sys.comp.port": head "Sys" is found as a family or system, then "comp.port" is
        // looked up in it. A name without a dot returns the family or system itself, and "Sys."
        // looks up "" in Sys.
        int dot = name.indexOf('.');
        String head = dot < 0 ? name : name.substring(0, dot);
        Object found = getFamily(head) != null ? getFamily(head) : getSystem(head);
        if (found == null || dot < 0) {
            return found;
        }
        // The family or system found must be an IAcmeScope, else the cast throws
        // ClassCastException.
        return ((IAcmeScope) found).lookupName(name.substring(dot + 1), false);
    }

    @Override
    public IAcmeCommandFactory getCommandFactory() {
        return m_commandFactory;
    }

    @Override
    public IAcmeEventDispatcher getEventDispatcher() {
        return m_dispatcher;
    }

    /**
     * Returns the delegate whose hooks the commands call after each change.
     */
    public UberDelegateAdapter getDelegate() {
        return m_delegate;
    }

    @Override
    public void addEventListener(IAcmeEventListener listener) {
        m_listeners.add(listener);
    }

    @Override
    public void removeEventListener(IAcmeEventListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Returns the listeners of the whole model.
     */
    public List<IAcmeEventListener> getEventListeners() {
        return m_listeners;
    }

    @Override
    public IAcmeModel getModel() {
        return this;
    }

    @Override
    public IAcmeEnvironment getEnvironment() {
        return m_environment;
    }

    /**
     * Sets the environment the model is open in.
     */
    public void setEnvironment(IAcmeEnvironment environment) {
        m_environment = environment;
    }

    /**
     * Returns a number that changes whenever the content of the model changes.
     */
    public long getGeneration() {
        return m_generation;
    }

    /**
     * Records that the content of the model changed.
     */
    public void markChanged() {
        m_generation++;
    }

    /**
     * Resolves the name references of all elements again.
     */
    public void revalidateReferences() {
        try {
            // The first element whose visit throws stops the walk, and elements after it are not
            // revalidated.
            visit(new ReferenceRevalidatorVisitor(), null);
        } catch (AcmeVisitorException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Visits the families, then the systems, each with the elements inside it.
     */
    public void visit(IAcmeElementVisitor visitor, Object data) throws AcmeVisitorException {
        // Families are visited before systems, each set in its own iteration order.
        for (AcmeFamily family : m_families) {
            family.visit(visitor, data);
        }
        for (AcmeSystem system : m_systems) {
            system.visit(visitor, data);
        }
    }
}
