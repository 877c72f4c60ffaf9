package org.valrilor.basicmodel.model;

import java.lang.reflect.Proxy;

import org.valrilor.acme.core.IAcmeObject;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.event.IAcmeEventListener;
import org.valrilor.basicmodel.core.AcmeObject;

/**
 * Keeps a unified model in step with a local data source: the unified model holds, besides what
 * the source declares, what each element inherits from the prototypes of its types, super types
 * and families. Each unified object is paired with the source object it mirrors.
 */
public interface AcmeUnificationManager {

    /**
     * Makes a unified model of the source and keeps it in step: every change the source announces
     * to its listeners unifies the model again. Changes to the unified model are announced to the
     * unified model's own listeners.
     * @return the manager; {@link #getUnifiedModel()} is the unified model
     */
    static AcmeUnificationManager unify(IAcmeModel source) {
        // The unified model starts empty. setLocalDataSource runs the first full unify before the
        // listener below is attached, so that first pass is not triggered by any event.
        BasicUnificationManager manager = new BasicUnificationManager(new AcmeModel());
        manager.setLocalDataSource(source);
        // A dynamic proxy lets every listener method, whatever event it carries, lead to one full
        // unify without an override per event kind. The Object methods are answered by identity so
        // the source can keep and later remove this listener in its collections.
        source.addEventListener((IAcmeEventListener) Proxy.newProxyInstance(
                IAcmeEventListener.class.getClassLoader(), new Class<?>[] { IAcmeEventListener.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "Unification of " + manager.getUnifiedModel();
                    default:
                        // Passes false, so a change in the source does not make each family
                        // announce visible-type changes; only the first unify in
                        // setLocalDataSource passes true.
                        manager.unify(false);
                        return null;
                    }
                }));
        return manager;
    }

    /**
     * Returns the unified model.
     */
    AcmeModel getUnifiedModel();

    /**
     * Returns the model the unified model mirrors.
     */
    IAcmeModel getLocalDataSource();

    /**
     * Brings the whole unified model in step with the source.
     * @param sendTypeNotifications whether each family announces that its visible types changed
     */
    void unify(boolean sendTypeNotifications);

    /**
     * Returns the unified object that mirrors a source object, or null.
     */
    AcmeObject getUnifiedVariant(IAcmeObject object);

    /**
     * Returns the source object a unified object mirrors, or null for an object that is only
     * inherited.
     */
    IAcmeObject getLocalVariant(AcmeObject object);
}
