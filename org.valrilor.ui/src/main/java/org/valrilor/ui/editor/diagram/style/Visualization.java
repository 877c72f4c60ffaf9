package org.valrilor.ui.editor.diagram.style;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.editor.diagram.visualization.VisualizationStrategyManager;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * The style of an element as stored in its "element-visualization" user data: the drawing
 * strategy that paints it, the listeners told of its changes, and the change bookkeeping
 * (change blocks, copying, dirty state) shared by the element visualizations.
 */
public abstract class Visualization implements IAcmeElementExtension {

    /** The strategy that draws the shape; resolved from the key when null. */
    protected IASVisualizationStrategy m_vis_strategy;

    /** The id under which the strategy is registered (org.valrilor.ui.VisualizationStrategy). */
    protected String m_vis_strategy_key;

    /** While true, setters called to copy or blend do not notify listeners. */
    protected boolean _copying = false;

    /**
     * ListenerList keeps each listener once, and iterating it walks a snapshot, so a listener may
     * add or remove listeners while it is being told of a change.
     */
    private final ListenerList<IPropertyChangeListener> m_listeners = new ListenerList<>();

    /**
     * This counts the nested change blocks that are open. Only the end of the outermost block,
     * which brings the count back to 0, announces anything.
     */
    private int m_blockDepth = 0;

    /**
     * Set when a change is fired inside an open block, so that the end of the outermost block
     * announces it once.
     */
    private boolean m_changedInBlock = false;

    /**
     * Every fired change sets this, including changes held back by a block. Only setDirty(false)
     * clears it.
     */
    private boolean m_dirty = false;

    /**
     * @return a deep copy of this style
     */
    public abstract Visualization copy();

    /**
     * A copy of the style for a copied element: the copies share no state.
     */
    @Override
    public Object clone() {
        return copy();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isDistinctInDerivedViews() {
        return true;
    }

    /**
     * Returns the strategy registered under the key, or the strategy set directly; the default
     * (rectangle) strategy when neither names a known one.
     */
    public IASVisualizationStrategy getVisualizationStrategy() {
        // The strategy is resolved lazily and cached. A key the manager does not know leaves the
        // field null, so each call looks it up again and returns the default.
        if (m_vis_strategy == null && m_vis_strategy_key != null) {
            m_vis_strategy = VisualizationStrategyManager.getVisualizationStrategy(m_vis_strategy_key);
        }
        if (m_vis_strategy == null) {
            return VisualizationStrategyManager.getDefaultVisualizationStrategy();
        }
        return m_vis_strategy;
    }

    public String getVisualizationStrategyKey() {
        return m_vis_strategy_key;
    }

    /**
     * Selects the strategy registered under key; an empty or null key keeps the current one.
     */
    public void setVisualizationStrategyKey(String key) {
        if (key == null || key.isEmpty() || key.equals(m_vis_strategy_key)) {
            return;
        }
        m_vis_strategy_key = key;
        // Cleared so that the next getVisualizationStrategy call resolves the new key.
        m_vis_strategy = null;
        firePropertyChange("$VisChanged$", this);
    }

    /**
     * Starts a series of changes that listeners hear of once, when the outermost block ends.
     */
    public void beginChangeBlock() {
        m_blockDepth++;
    }

    /**
     * Ends a change block; at the outermost one, a change made inside it is announced.
     */
    public void endChangeBlock() {
        // An end without a matching begin, at depth 0, is ignored, so the depth never goes
        // negative. The flag is cleared before firing, so a block opened by a listener starts
        // clean.
        if (m_blockDepth > 0 && --m_blockDepth == 0 && m_changedInBlock) {
            m_changedInBlock = false;
            firePropertyChange("$VisChanged$", this);
        }
    }

    /**
     * @return whether the style changed since it was last marked clean
     */
    public boolean isDirty() {
        return m_dirty;
    }

    public void setDirty(boolean dirty) {
        m_dirty = dirty;
    }

    /**
     * Outside the package, listeners are registered through
     * VisualizationManager.addChangeListener.
     */
    void addChangeListener(IPropertyChangeListener listener) {
        m_listeners.add(listener);
    }

    void removeChangeListener(IPropertyChangeListener listener) {
        m_listeners.remove(listener);
    }

    /**
     * Marks the style dirty and tells the listeners, unless a copy is running (nothing is told)
     * or a change block is open (they are told when it ends).
     */
    public void firePropertyChange(String prop, Object newValue) {
        // While copying, even the dirty mark is skipped.
        if (_copying) {
            return;
        }
        m_dirty = true;
        if (m_blockDepth > 0) {
            m_changedInBlock = true;
            return;
        }
        // The old value is always null, so listeners get only the new value.
        PropertyChangeEvent event = new PropertyChangeEvent(this, prop, null, newValue);
        for (IPropertyChangeListener listener : m_listeners) {
            listener.propertyChange(event);
        }
    }
}
