/*
 * Adds or removes one type of an element instance as an undoable command, with the flag choosing
 * the declared or the instantiated list throughout. perform checks the current state and then
 * calls change in the command's direction, and revert calls change in the other direction. Each
 * call of change ends with the factory announcing the type change. A removal first records the
 * names in the list, in order, and a later addition uses them to put the list back as it was.
 */
package org.valrilor.basicmodel.command;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.basicmodel.element.AcmeElementInstance;
import org.valrilor.basicmodel.element.AcmeElementTypeRef;

/**
 * Assigns a declared or instantiated type to an instance, or unassigns it. Undoing an unassignment
 * puts the type back in its former place among the others.
 */
class TypeRefCommand extends AcmeModelCommand<IAcmeElementTypeRef<?>> {

    private final AcmeElementInstance<?, ?> m_instance;
    private final String m_typeName;
    private final boolean m_declared;
    private final boolean m_add;
    /**
     * Null until the first removal; each removal overwrites it with the names as they stood just
     * before.
     */
    private List<String> m_formerOrder;

    TypeRefCommand(AcmeCommandFactory factory, String label, AcmeElementInstance<?, ?> instance,
            String typeName, boolean declared, boolean add) {
        super(factory, label);
        m_instance = instance;
        m_typeName = typeName;
        m_declared = declared;
        m_add = add;
    }

    @Override
    protected IAcmeElementTypeRef<?> perform() throws AcmeException {
        // This check also runs on redo, because the base class calls perform again. Example:
        // adding the declared type Client when the instance already declares it gives present
        // true, equal to m_add, so it throws "already has the declared type Client".
        boolean present = m_declared ? m_instance.declaresType(m_typeName)
                : m_instance.instantiatesType(m_typeName);
        if (present == m_add) {
            throw new AcmeException(m_instance.getName() + (m_add ? " already has " : " does not have ")
                    + (m_declared ? "the declared type " : "the instantiated type ") + m_typeName);
        }
        return change(m_add);
    }

    @Override
    protected void revert() throws AcmeException {
        // Undoing an addition removes the type and records the order at the same time, so the
        // addition on redo puts the type back in its place.
        change(!m_add);
    }

    private IAcmeElementTypeRef<?> change(boolean adding) throws AcmeException {
        AcmeElementTypeRef<?> ref;
        if (adding) {
            ref = m_declared ? m_instance.addDeclaredType(m_typeName)
                    : m_instance.addInstantiatedType(m_typeName);
            // Names are kept rather than ref objects, so the order is rebuilt from the refs the
            // instance holds after the addition. Example: A, B, C with B removed leaves A, C; once
            // B is added back, the reorder gives A, B, C again.
            if (m_formerOrder != null) {
                Set<IAcmeElementTypeRef<?>> order = new LinkedHashSet<IAcmeElementTypeRef<?>>();
                for (String name : m_formerOrder) {
                    order.add(m_declared ? m_instance.getDeclaredTypeRef(name)
                            : m_instance.getInstantiatedTypeRef(name));
                }
                if (m_declared) {
                    m_instance.reorderDeclaredTypes(order);
                } else {
                    m_instance.reorderInstantiatedTypes(order);
                }
            }
        } else {
            Set<? extends AcmeElementTypeRef<?>> refs = m_declared ? m_instance.getDeclaredTypes()
                    : m_instance.getInstantiatedTypes();
            // Taken before the removal, so the list still includes the type being removed.
            m_formerOrder = refs.stream().map(AcmeElementTypeRef::getReferencedName)
                    .collect(Collectors.toList());
            ref = m_declared ? m_instance.getDeclaredTypeRef(m_typeName)
                    : m_instance.getInstantiatedTypeRef(m_typeName);
            if (m_declared) {
                m_instance.removeDeclaredType(m_typeName);
            } else {
                m_instance.removeInstantiatedType(m_typeName);
            }
        }
        getFactory().announceTypeChange(m_instance, m_typeName, m_declared, adding);
        return ref;
    }
}
