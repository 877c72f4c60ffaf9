package org.valrilor.acme.environment;

import java.util.Map;
import java.util.HashMap;

import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.acme.element.IAcmeDesignRule.DesignRuleType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.type.SimpleModelTypeChecker;
import org.valrilor.acme.type.TypeCheckingState;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * The environment a model is open in. It owns the model's {@link SimpleModelTypeChecker}, runs
 * its evaluation loop on a worker thread while the model is open, and tells the UI which
 * problems an element has ({@link #errorTypes(IAcmeElement)}).
 * <p>
 * <b>Starting and stopping the checker.</b> Whoever opens a model for the user (the editor, once
 * it has loaded a design) calls {@link #openModel(IAcmeModel)}; whoever closes it calls
 * {@link #closeModel(IAcmeModel)}. In between, every change made to the model through its
 * commands is checked in the background, and each change of an element's state is announced
 * as an AcmeTypecheckEvent (TYPECHECK_STATE_CHANGED) through the model's event dispatcher.
 * openModel makes the environment the one that the contexts of the model's elements return from
 * getEnvironment().
 */
public class AcmeEnvironment implements IAcmeEnvironment {

    /**
     * Holds one environment per open model. It is guarded by the class lock, which openModel holds
     * throughout and closeModel takes only around the removal.
     */
    private static final Map<IAcmeModel, AcmeEnvironment> ENVIRONMENTS =
            new HashMap<IAcmeModel, AcmeEnvironment>();

    private final SimpleModelTypeChecker m_checker = new SimpleModelTypeChecker();
    /**
     * A Thread can be started only once, so a model that is closed and opened again gets a new
     * environment rather than this one.
     */
    private final Thread m_worker = new Thread(m_checker::runEvaluationLoop,
            "ValriLor type checker");

    private AcmeEnvironment() {
    }

    /**
     * Call when the program opens a model: creates the model's environment, sets it as the
     * environment of the model's context, registers the model with the environment's type
     * checker, has every system of the model checked, and starts the checker's evaluation loop
     * on a daemon worker thread. Opening a model that is open already changes nothing.
     * @return the model's environment
     */
    public static synchronized AcmeEnvironment openModel(IAcmeModel model) {
        AcmeEnvironment environment = ENVIRONMENTS.get(model);
        if (environment == null) {
            environment = new AcmeEnvironment();
            ENVIRONMENTS.put(model, environment);
            // Only the basic model takes an environment. Other IAcmeModel implementations are
            // still checked, but their contexts are not pointed here.
            if (model instanceof AcmeModel) {
                ((AcmeModel) model).setEnvironment(environment);
            }
            // The model is registered and its systems are queued before start(), so the loop never
            // runs ahead of the model it checks.
            environment.m_checker.registerModel(model);
            for (IAcmeSystem system : model.getSystems()) {
                environment.m_checker.elementCreated(system);
            }
            // Must come before start(), which would otherwise throw. As a daemon thread, an open
            // model never keeps the JVM from exiting.
            environment.m_worker.setDaemon(true);
            environment.m_worker.start();
        }
        return environment;
    }

    /**
     * Call when the program closes a model: ends the evaluation loop, waits for the worker thread
     * to finish and deregisters the model. The environment keeps the states last found; the
     * model gets a new environment if it is opened again.
     */
    public static void closeModel(IAcmeModel model) {
        AcmeEnvironment environment;
        // Only the map removal is locked. The join below can wait on the loop, and holding the
        // lock then would block openModel for every other model.
        synchronized (AcmeEnvironment.class) {
            environment = ENVIRONMENTS.remove(model);
        }
        // Closing a model that is not open, or closing it twice, does nothing.
        if (environment == null) {
            return;
        }
        environment.m_checker.signalEndEvaluationLoop();
        try {
            // Waits for the loop to end before deregistering, so it never checks a model the
            // checker no longer knows.
            environment.m_worker.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag. Deregistration still happens, even though the worker
            // may not have finished.
            Thread.currentThread().interrupt();
        }
        environment.m_checker.deregisterModel(model);
    }

    /**
     * Returns the type checker of the model this environment checks, e.g. to evaluate an
     * expression in the context of an element (evaluateExpressionInContext, which needs the
     * model to be open).
     */
    public SimpleModelTypeChecker getTypeChecker() {
        return m_checker;
    }

    /**
     * Bit 2: the element does not satisfy its types (an invariant of theirs included), or one of
     * its invariants fails (is false or mistyped); bit 1: one of its heuristics, or of its
     * types', fails. For a design rule, the bit of its own kind if it fails.
     */
    @Override
    public int errorTypes(IAcmeElement element) {
        // A design rule reports only the bit of its own kind, never the combined state of an
        // element.
        if (element instanceof IAcmeDesignRule) {
            return ruleErrorTypes((IAcmeDesignRule) element);
        }
        TypeCheckingState state = m_checker.getTypeCheckingState(element);
        // Example: DOES_NOT_TYPECHECK gives 2, and a failing heuristic rule of the element then
        // adds 1, giving 3.
        int types = state == TypeCheckingState.DOES_NOT_TYPECHECK ? 2
                : state == TypeCheckingState.HEURISTIC_FAILS ? 1 : 0;
        if (element instanceof IAcmeElementInstance) {
            for (IAcmeDesignRule rule : ((IAcmeElementInstance<?, ?>) element).getDesignRules()) {
                types |= ruleErrorTypes(rule);
            }
        }
        return types;
    }

    /**
     * Only FALSE and DOES_NOT_TYPECHECK count as failing; every other state gives 0.
     */
    private int ruleErrorTypes(IAcmeDesignRule rule) {
        TypeCheckingState state = m_checker.getTypeCheckingState(rule);
        if (state != TypeCheckingState.FALSE && state != TypeCheckingState.DOES_NOT_TYPECHECK) {
            return 0;
        }
        return rule.getDesignRuleType() == DesignRuleType.HEURISTIC ? 1 : 2;
    }
}
