package org.valrilor.acme.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeSetType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.environment.error.AcmeError;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.event.AcmeTypecheckEvent;
import org.valrilor.acme.rule.SetType;
import org.valrilor.acme.rule.node.IExpressionNode;

/**
 * This class represents a simple type-checker for an Acme model.
 * 
 * The logical type-checking operations are performed by an instance of the
 * <code>TypeChecker</code> class.  This class itself is responsible for 
 * matters external to logical type-checking, e.g. concurrency, event dispatch, 
 * etc. 
 *
 */
public class SimpleModelTypeChecker implements IAcmeTypeChecker {
	
	public enum ElementSetChangeType {
		ADD,
		REMOVE,
		INVALIDATE
	}
	
	private TypeCheckingEventAdapter registeredModelEventAdapter = new TypeCheckingEventAdapter();
	private Set<IAcmeModel> registeredModelSet = new LinkedHashSet<IAcmeModel>();
		
	RuleTypeChecker ruleTypeChecker = null;
	ElementTypeChecker elementTypeChecker = null;
	TypeChecker typeChecker = null;
	
		
	// XXX: need to clear the cache of typecheckers and the element typecheckers as well?
	Map<IAcmeElement,TypeCheckingStateCache> cache = Collections.synchronizedMap( new HashMap<IAcmeElement, TypeCheckingStateCache>() );
	
	/**
	 * Evaluation data item for such purposes as convenience operations 
	 *
	 */
	private class ImmediateRuleEvaluation {
		IAcmeElement element;
		IExpressionNode expression;
		Stack<AcmeError> errors;
		/**
		 * This is written by the evaluating thread before notifyAll, and read by the waiting
		 * caller once wait() returns.
		 */
		TypeCheckingState result;
	}

	BlockingQueue<ImmediateRuleEvaluation> immediateEvaluationQueue = new LinkedBlockingQueue<ImmediateRuleEvaluation>();
	
	private BlockingQueue<ElementSetRequest> elementSetChangeQueue = new LinkedBlockingQueue<ElementSetRequest>();
	
	// volatile: signalEndEvaluationLoop is called from another thread than the one running the loop
	private volatile boolean continueEvaluationLoop = true;
	
	Map<IAcmeElement, List<TypeCheckStateChangeListener>> listenerMap = Collections.synchronizedMap( new HashMap<IAcmeElement, List<TypeCheckStateChangeListener>>() );

	public SimpleModelTypeChecker() {
                // The adapter gets this checker before any model is registered, so events it
                // forwards always have a target.
                this.registeredModelEventAdapter.setTypeChecker(this);
                // The rule checker is built first because the element checker and the top-level
                // checker both take it. The element checker in turn is handed to the top-level
                // checker.
                this.ruleTypeChecker = new RuleTypeChecker(this);
		this.elementTypeChecker = new ElementTypeChecker(this, this.ruleTypeChecker);
		this.typeChecker = new TypeChecker(this, this.elementTypeChecker, this.ruleTypeChecker);
	}

	/**
	 * Get the component responsible for type-checking rules
	 * @return the rule type-checker.
	 */
	public RuleTypeChecker getRuleTypeChecker() {
		return ruleTypeChecker;
	}
	
	/**
	 * Gets the element type-checker. 
	 * 
	 * @return the element type-checker
	 */
	public ElementTypeChecker getElementTypeChecker() {
		return elementTypeChecker;
	}
	

	Set<? extends IAcmeModel> getRegisteredModelSet() {
		return registeredModelSet;
	}
		
	// TODO:  Move this code to a more atomic class that can be accessed by both 
	// the RuleInterpreter as well as any ElementTypeChecker instance's as needed
	/**
	 * Implements the Acme assignability relation for the purposes of type-based lookup.
	 * @param context
	 * @param subType
	 * @param superType
	 * @return true if (subType --> superType) holds.
	 */
	public static boolean isLogicalSubtype(IAcmeElement context,IAcmeType subType,IAcmeType superType) {
		// a missing type is never a subtype
		if ( ((subType == null) || (superType == null)) )
			return false;
		
		
		// are we a set
		if ( superType instanceof SetType ) {
			// we don't have an anonymous set expression
			SetType superT = (SetType)superType;
			// An unrestricted set supertype accepts every non-null subtype, including non-set
			// types.
			if ( superT.isUnrestricted() ) return true;
			IAcmeType superTRef = null;
			IAcmeType subTRef = null;
			if ( superT.getReference() instanceof IAcmeType )
				superTRef = (IAcmeType)superT.getReference();
			if ( subType instanceof SetType ) {
				SetType subT = (SetType)subType;
				// we have a set, we can't be subtypes
				if ( ((SetType)subType).isUnrestricted() ) return false;
				if ( subT.getReference() instanceof IAcmeType )
					subTRef = (IAcmeType)subT.getReference();
			}
			else if ( subType instanceof IAcmeSetType )
				subTRef = ((IAcmeSetType)subType).getSetType();
			// Restricted sets compare by their element types, recursively. If either side has no
			// element type, the answer is false.
			if ( (superTRef != null) && (subTRef != null) )
				return isLogicalSubtype(context,subTRef,superTRef);
			else return false;
		}
		// We are just a type, but we still need to verify that the set-ness up and including us is proper.
		if ( subType instanceof SetType ) {
			SetType subT = (SetType)subType;
			// a restricted set can only be a subtype of a set type
			if ( !subT.isUnrestricted() ) {
				IAcmeType subTRef = null;
				IAcmeType superTRef = null;
				if ( !(superType instanceof IAcmeSetType) ) return false;
				else {
					superTRef = ((IAcmeSetType)superType).getSetType();
					if ( subT.getReference() instanceof IAcmeType )
						subTRef = (IAcmeType)subT.getReference();
					if ( (subTRef != null) && (superTRef != null) )
						return isLogicalSubtype(context,subTRef,superTRef);
				}
			}
			return false;
		}
		// Neither side is a SetType, so plain type assignability applies.
		return AcmeTypeHelper.isLogicalSubtype(subType, superType, false);
	}
	
	/* (non-Javadoc)
	 * @see org.valrilor.acme.type.IAcmeTypeChecker#elementCreated(org.valrilor.acme.element.IAcmeElement)
	 */
	public void elementCreated(IAcmeElement element) {
		// Only a request is queued here. The cache and checker are updated when
		// runEvaluationLoopOnce handles it.
		ElementSetRequest req = new ElementSetRequest(element,ElementSetChangeType.ADD);
		this.elementSetChangeQueue.add(req);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.acme.type.IAcmeTypeChecker#elementDestroyed(org.valrilor.acme.element.IAcmeElement)
	 */
	public synchronized void elementDestroyed(IAcmeElement element) {
		ElementSetRequest req = new ElementSetRequest(element,ElementSetChangeType.REMOVE);
		this.elementSetChangeQueue.add(req);
	}

	/* (non-Javadoc)
	 * @see org.valrilor.acme.type.IAcmeTypeChecker#elementStateChanged(org.valrilor.acme.element.IAcmeElement)
	 */
	@Override
	public void elementStateChanged(IAcmeElement element) {
		this.elementSetChangeQueue.add(new ElementSetRequest(element, ElementSetChangeType.INVALIDATE));	
	}
	/**
	 * Set flag to end the evaluation loop runEvaluationLoop method to terminate.
	 */
	public void signalEndEvaluationLoop() {
		this.continueEvaluationLoop = false;
	}

	/**
	 * Runs the evaluation loop until signalEndEvaluationLoop is called, resting briefly whenever
	 * a pass finds nothing to do. Meant for a worker thread of its own.
	 */
	public void runEvaluationLoop() {
		while ( this.continueEvaluationLoop ) {
			if ( !runEvaluationLoopOnce() ) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	private class ElementSetRequest {
		IAcmeElement element = null;
		ElementSetChangeType type = ElementSetChangeType.ADD;

		public ElementSetRequest(IAcmeElement elt, ElementSetChangeType requestType) {
			this.element = elt;
			this.type = requestType;
		} 
	}

	/**
	 * Evaluate whether this element is determined to be type-compliant.
	 * @param element the element
	 * @return true if the element typechecks correctly
	 */
	public boolean typechecks(IAcmeElement element) {
                TypeCheckingStateCache cachedState = null;
		synchronized(this.cache) {
			// An element not yet in the cache only gets an ADD request queued here. Its entry
			// appears once the loop handles that request, so this call reads null and returns
			// false.
			if (!this.cache.containsKey(element))
				this.elementCreated(element);
			
			cachedState = this.cache.get(element);
		}
                if ( cachedState != null ) {
                        switch ( cachedState.getTypeCheckingState() ) {
                        case TYPECHECKS: return true;
                        case DOES_NOT_TYPECHECK: return false;
                        case TRUE: return true;
                        // FALSE is a rule that type-checked but does not hold, so it does not comply.
                        case FALSE: return false;
                        // UNKNOWN and any other state fall through and report false.
                        default: break;
                        }
                }
                return false;
	}
	
	/**
	 * Remove the model from the set that will be pass-through for type-checking events.
	 * @param model
	 */
	public void deregisterModel(IAcmeModel model) {
		// Once removed, later state updates for this model's elements drop their cache entries
		// instead of firing events.
		this.registeredModelSet.remove(model);
		model.removeEventListener(this.registeredModelEventAdapter);
	}

	/**
	 * Add the model to the set that should be checked when type-checking events
	 * occur.
	 * @param model
	 */
	public void registerModel(IAcmeModel model) {
		this.registeredModelSet.add(model);
		model.addEventListener(this.registeredModelEventAdapter);
	}

	/**
	 * Remove the specified typecheck state change listener from the listener list
	 * for the provided model element.
	 * @param listener
	 * @param observing
	 */
	public void removeListener(TypeCheckStateChangeListener listener, IAcmeElement observing) {
		synchronized (this.listenerMap) {
			List<TypeCheckStateChangeListener> list = this.listenerMap.get(observing);
			
			if ( list != null ) {
				list.remove(listener);
					
				// Empty lists are dropped, so the map only holds elements that still have
				// listeners.
				if ( list.size() == 0 ) 
					this.listenerMap.remove(observing);
			}
		}
	}

	/**
	 * Add the typecheck state change listener for the specified element to its listener list.
	 * @param listener
	 * @param observing
	 */
	public void addListener(TypeCheckStateChangeListener listener,IAcmeElement observing) {
		synchronized (this.listenerMap) {
			List<TypeCheckStateChangeListener> list = this.listenerMap.get(observing);
			
			if ( list == null ) {
				list = new Vector<TypeCheckStateChangeListener>();
				
				this.listenerMap.put(observing,list);
			}
			
			list.add(listener);
		}
	}

	/**
	 * Fire a typecheck state changed event to listeners of the specified element for a particular
	 * old state to new state change.
	 * @param element
	 * @param oldState
	 * @param newState
	 */
	public void fireStateChangedEventListener(IAcmeElement element,TypeCheckingState oldState,TypeCheckingState newState) {
	
		// The model-level event is always fired, whether or not any per-element listeners exist.
		// The element's context and model must be non-null.
		element.getContext().getModel().getEventDispatcher().fireTypecheckStateChangedEvent(
				new AcmeTypecheckEvent( element, oldState, newState ) );
		
		// build copy of listener types to avoid conflicting modification pattern exposed for long running operations.
		List<TypeCheckStateChangeListener> listeners = null;
		
		// The list is copied under the lock and the listeners are called outside it. This lets a
		// listener add or remove listeners without concurrent-modification errors and without
		// holding the map lock.
		synchronized (this.listenerMap) {
			List<TypeCheckStateChangeListener> list = this.listenerMap.get(element);
			
			if ( list != null ) {
				listeners = new ArrayList<TypeCheckStateChangeListener>(list);
			}
		}
		if ( listeners != null ) {
			for ( TypeCheckStateChangeListener listener : listeners ) {
				// Each listener's exception is caught so that the remaining listeners are still
				// notified.
				try {
					listener.elementTypecheckStateChanged(element,oldState,newState);
				}
				catch ( Exception e ) {
					System.err.println("Encountered exception in event dispatch.  Ignoring...");
					e.printStackTrace();
				}
			}
		}
	}

    /**
     * Evaluate the specified expression in the provided context by enqueueing it
     * for the evaluator to process ahead of the regular type-checking work, and wait for the result.
     * 
     * @param context The element context into which to evaluate the expression
     * @param expression the expression to evaluate
     * @param errors error stack in which to list runtime evaluation errors
     * @return the resulting typechecking state of the evaluation.
     */
  public TypeCheckingState evaluateExpressionInContext(IAcmeElement context,IExpressionNode expression,Stack<AcmeError> errors) {
    ImmediateRuleEvaluation evaluation = new ImmediateRuleEvaluation();
    
    evaluation.element = context;
    evaluation.expression = expression;
    evaluation.errors = errors;
    evaluation.result = TypeCheckingState.UNKNOWN;
    
    // The monitor is taken before the evaluation is enqueued, so the evaluator's notifyAll cannot
    // run before wait() has released the monitor. If the wait is interrupted, the result is
    // whatever was set so far, which is UNKNOWN if the evaluator has not reached this item.
    synchronized (evaluation) {
      this.immediateEvaluationQueue.add(evaluation);
      try {
        evaluation.wait();
      } catch (InterruptedException e) {
      }
    }
    
    return evaluation.result;
  }
  
  /**
   * Typechecks design rule expression.
   */
  public TypeCheckingState typecheckDesignRuleExpression(IAcmeElement designRule,IExpressionNode expression,Stack<AcmeError> errors) {
	  TypecheckResult result = this.ruleTypeChecker.typecheckNode(expression,designRule,null,new RuleTypeChecker.NodeScopeLookup());
	  
	  if ( result.error != null )
		  errors.add(result.error);
	  
	  return result.state;
  }
  
  /**
   * Run the type-checking evaluation loop once.
   * @return whether the loop can be considered busy performing meaningful work
   */
  public boolean runEvaluationLoopOnce() {
    boolean busy = true;
    // Each call does exactly one unit of work, in strict priority: pending element
    // add/remove/invalidate requests first, then immediate evaluations, then one pass of the
    // regular type-checking loop. Handling the element-set changes first means an evaluation never
    // runs against a cache that is missing adds or removals already queued.
    if ( this.elementSetChangeQueue.size() > 0 ) {
		// Both queues are only polled after a size check, and poll() returns null rather than
		// blocking if another consumer took the item first.
		ElementSetRequest req = this.elementSetChangeQueue.poll();
		
		if ( req != null ) {
			switch ( req.type ) {
			case ADD: handleAddElementRequest(req); break;
			case REMOVE: handleRemoveElementRequest(req); break;
			case INVALIDATE: handleInvalidateElementRequest(req); break;
			default: break;
			}
		}
		
	}
    else {
      if ( this.immediateEvaluationQueue.size() > 0 ) {
        ImmediateRuleEvaluation ire = this.immediateEvaluationQueue.poll();
        if ( ire == null ) return busy;
        Stack<AcmeError> errors = new Stack<AcmeError>();  
        
        try {
          TypecheckResult result = this.ruleTypeChecker.typecheckNode(ire.expression, ire.element,null,new RuleTypeChecker.NodeScopeLookup());
          
          // The expression is evaluated only if it typechecks. The TRUE and FALSE states then
          // carry the evaluation outcome. Otherwise the typecheck state is returned unchanged.
          if ( result.typechecks() ) {
            if ( this.ruleTypeChecker.evaluateAsBoolean(ire.element, null, ire.expression, errors,new RuleTypeChecker.NodeScopeLookup()) ) {
              result.state = TypeCheckingState.TRUE;
              result.error = null;
            }
            else {
              result.state = TypeCheckingState.FALSE;
            }
          }
          // the type error, like the evaluation errors, is reported to the caller
          else if ( result.error != null )
            errors.add(result.error);
          
          ire.result = result.state;
          
          // The errors go into the caller's stack, which evaluateExpressionInContext returns to it.
          if ( errors.size() > 0 )
            ire.errors.addAll(errors);
        }
        catch ( Exception e ) {
          e.printStackTrace();
          // Any exception during checking or evaluation turns into DOES_NOT_TYPECHECK, with the
          // exception message added as an AcmeError.
          ire.result = TypeCheckingState.DOES_NOT_TYPECHECK;
          ire.errors.addAll(errors);
          AcmeError err = new AcmeError();
          err.setMessageText(e.getMessage());
          ire.errors.add(err);
        }
        finally {
          // Notifying in finally releases the waiting caller on both the normal path and the
          // exception path.
          synchronized (ire) {
            ire.notifyAll();
          }
        }
      }
      else {
    	  // When there are no queued requests or evaluations, busy reflects whether the regular
    	  // type-checking pass did any work.
    	  busy = this.typeChecker.runTypecheckLoop();
      }
      
    }
    return busy;
  }
  
  @SuppressWarnings("unused")
  private void handleAddElementRequest(ElementSetRequest req) {
	  IAcmeElement element = req.element;
	  
		Set<IAcmeElement> addElementSet = ModelElementVisitor.getElementSet(element);
		
		synchronized (this.cache) {
			// Only elements without a cache entry are registered with the type checker, so a
			// repeated ADD request does not register an element twice.
			for ( IAcmeElement el : addElementSet ) {
				if ( this.cache.get(el) == null ) {
					this.cache.put(el,new TypeCheckingStateCache(el));
					this.typeChecker.addElement(el);
				}
			}
		}
	}

	private void handleRemoveElementRequest(ElementSetRequest req) {
		IAcmeElement element = req.element;
		Set<IAcmeElement> removeElementSet = ModelElementVisitor.getElementSet(element);
		
		// TODO: need to track propagation down style application tree!
		
		for ( IAcmeElement el : removeElementSet ) {
			// Only cached elements are removed from the type checker, so a repeated REMOVE request
			// has no effect.
			if ( this.cache.containsKey( el ) ) {
				this.cache.remove(el);
				
				this.typeChecker.removeElement(el);
			}
		}
	}

	private void handleInvalidateElementRequest(ElementSetRequest req) {
		IAcmeElement element = req.element;
			
		Set<IAcmeElement> invalidatedElementSet = ModelElementVisitor.getElementSet(element);
		
		// Walking up the parent chain adds the design rules of the element itself and of every
		// enclosing element instance, and those instances, whose types' rules may see the change.
		// They are then passed on along with the element set.
		do {		
			// NOTE: using the style application hierarchy on an element instance should destroy the need to visit parents
			// but leaving here.
			if ( element instanceof IAcmeElementInstance ) {
				invalidatedElementSet.add( element );
				invalidatedElementSet.addAll( ((IAcmeElementInstance)element).getDesignRules() );
			}

			element = element.getParent();
		} while (element != null);

				
		
		// Every collected element is passed on here, whether or not it has a cache entry.
		for ( IAcmeElement el : invalidatedElementSet )
			this.typeChecker.gooseElement(el);
				
	}

	/**
	 * Get the current typechecking state of an element.  May not be the "newest" as the
	 * state may be undergoing changes as we speak, this evaluation is from the
	 * logical perspective of the element.
	 * @param element the element to check.
	 * @return the current state
	 */
    public TypeCheckingState getTypeCheckingState(IAcmeElement element) {
    	return getCachedTypeCheckingState(element);
    }
    
    /**
     * Get the most cached typechecking state.  Does not perform a re-evaluation.
     * 
     * Cache state may be a snapshot in time, the state update maybe processing in the evaluation loop
     * at the instant the state is evaluated.
     * @param element the element
     * @return the cached state.
     */
    public TypeCheckingState getCachedTypeCheckingState(IAcmeElement element) {
    	TypeCheckingStateCache cachedState = null;
    	synchronized( this.cache ) {
    		cachedState = this.cache.get(element); 
    	}

    	// A cache entry with no state yet reads as UNKNOWN. An element with no entry falls back to
    	// the state held by the type checker.
    	if ( cachedState != null ) {
    		if ( cachedState.getTypeCheckingState() != null )
    			return cachedState.getTypeCheckingState();
    		else 
    			return TypeCheckingState.UNKNOWN; 
    	}
    	else { // then if in the internal pool of checkers, use them
    		return this.typeChecker.getCachedTypecheckingState(element);
    	}
    }

	/**
	 * Record the new typechecking state and fire an event if necessary.  An event
	 * will only be fired if the element changed and was not previously cached
	 * or if the old state is different than the new state
	 * @param element the element
	 * @param oldState the old state
	 * @param newState the new state
	 */
    public void elementTypecheckStateSet(IAcmeElement element,TypeCheckingState oldState,TypeCheckingState newState) {
		boolean fireEvent = false;
    	
    	// Events are raised only for elements of registered models. An element from any other
    	// model loses its cache entry and raises no event.
    	if ( this.registeredModelSet.contains(element.getContext().getModel()) ) {
			fireEvent = true;
    		synchronized (this.cache) {
				TypeCheckingStateCache cachedState = cache.get(element);
				if ( cachedState != null ) {
					// With a cache entry, an event fires only on an actual state change. With no
					// entry, an event always fires.
					fireEvent = cachedState.getTypeCheckingState() != newState;
	    			cachedState.setTypeCheckingState(newState);
				}

    		}
    	}
    	else {
    		synchronized (this.cache) {
    			this.cache.remove(element);
    		}
    	}

		if ( fireEvent )
			fireStateChangedEventListener(element, oldState, newState);
	}
    
    long nextTime = 0;

    private void maybePrintState() {
		if ( System.currentTimeMillis() > this.nextTime ) {
			// The report is throttled to at most once per 11 seconds, e.g. a run at t=1000 ms sets
			// the next allowed run after 12000 ms.
			this.nextTime = System.currentTimeMillis()+11*1000;
	    	int typecheckCount = 0;
	    	int doesNotTypecheckCount = 0;
			System.out.println("");
	    	System.out.println("SimpleModelTypeChecker");
	    	for ( IAcmeElement key : this.cache.keySet() ) {
	    		TypeCheckingStateCache sc = this.cache.get(key);
	    		
	    		if ( sc.getTypeCheckingState().typechecks() )
	    			typecheckCount++;
	    		else {
	    			System.out.println( key.getCategory().toPrettyString() + "\t" + key.getQualifiedName() + "\t" + sc.getTypeCheckingState().toString() );
	    			doesNotTypecheckCount++;
	    		}
	    	}
	    	System.out.println( "counts: " + typecheckCount + " " + doesNotTypecheckCount );
			System.out.println("");
	    }
    }

}
