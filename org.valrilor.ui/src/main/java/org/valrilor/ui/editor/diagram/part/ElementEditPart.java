package org.valrilor.ui.editor.diagram.part;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.representation.IAcmeRepresentationBearer;
import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.figure.AcmeVisElement;
import org.valrilor.ui.editor.diagram.figure.IAcmeElementFigure;
import org.valrilor.ui.editor.diagram.figure.IAcmeFigureProvider;
import org.valrilor.ui.editor.diagram.policy.ElementDirectEditPolicy;
import org.valrilor.ui.editor.diagram.policy.ElementEditPolicy;
import org.valrilor.ui.editor.diagram.policy.ElementNameCellEditorLocator;
import org.valrilor.ui.editor.diagram.policy.ElementNameEditManager;
import org.valrilor.ui.editor.diagram.policy.ElementNodeEditPolicy;
import org.valrilor.ui.editor.diagram.ruler.DiagramGuide;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.valrilor.ui.util.AttributeMap;
import org.valrilor.ui.util.EventUpdateAdapter;
import org.valrilor.ui.util.IAttributeBearer;
import org.valrilor.ui.util.IUpdate;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.TextCellEditor;

/**
 * Base edit part for diagram elements. It listens to model events and to the element's
 * "vis-information" user data, and merges refresh requests so only one refresh loop runs at a
 * time.
 */
public abstract class ElementEditPart extends AbstractGraphicalEditPart
        implements NodeEditPart, IUpdate, Observer {
    /**
     * A mapping from categories to maps that map keys to extensions to the EditPolicy extension point.
     * This mapping is used both for checking keys and for installation in concrete elements
     */
    protected static Map<String, Map<String, IConfigurationElement>> extendedPolicies = new HashMap<String, Map<String, IConfigurationElement>>();

    static {
        // Only these four categories get a map. An extension whose "element" attribute names
        // anything else makes loadExtensions look up null and fail inside the static initializer,
        // so a new category must be added here first.
        extendedPolicies.put("component", new HashMap<String, IConfigurationElement>());
        extendedPolicies.put("connector", new HashMap<String, IConfigurationElement>());
        extendedPolicies.put("port", new HashMap<String, IConfigurationElement>());
        extendedPolicies.put("role", new HashMap<String, IConfigurationElement>());

        // Must run after the four maps are put, since loading writes into them. It runs once per
        // class load, so extensions registered later are never seen.
        loadExtensions();
    }

    /**
     * Must be set through setFigureProvider before the figure is first created, or createFigure
     * dereferences null.
     */
    IAcmeFigureProvider m_figure_provider = null;

    /**
     * This method retrieves the attributeBearer from a diagram element.
     */
    public IAttributeBearer getAttributeBearer() {
        return this.attributeBearer;
    }

    /**
     * This method loads the EditPolicy extensions from the extensions points and records them so that they can be
     * cloned into concrete element classes
     */
    private static void loadExtensions() {
        // Get access to the global extension registry
        IExtensionRegistry registry = Platform.getExtensionRegistry();

        // We want to access the org.valrilor.ui.ElementEditPolicy extension point
        IExtensionPoint point = registry.getExtensionPoint("org.valrilor.ui.ElementEditPolicy");

        // Now get the list of actual extensions
        IExtension[] extensions = point.getExtensions();

        // For each extension
        for (IExtension extension : extensions) {
            // Get the list of configuration elements
            IConfigurationElement[] elements = extension.getConfigurationElements();

            // For each element
            for (IConfigurationElement element : elements) {
                // Get the key of the extension
                String key = element.getAttribute("key");

                // Get the configuration elements that define what the extension applies to
                IConfigurationElement[] children = element.getChildren();

                // For each of these configuration elements
                for (IConfigurationElement appliesToChild : children) {
                    // Get the attribute that says what this extension applies to
                    String appliesTo = appliesToChild.getAttribute("element");

                    // Get the map of configuration elements for this kind of element
                    Map<String, IConfigurationElement> policyMap = extendedPolicies.get(appliesTo);

                    // add this configuration element under it's key.
                    policyMap.put(key, element);
                }
            }
        }

    }

    private DiagramGuide _horizontalGuide;

    private DiagramGuide _verticalGuide;

    protected EventUpdateAdapter m_listener = null;

    protected VisInfoObservableBearer m_user_data_listener = null;

    protected AttributeMap attributeBearer = new AttributeMap();

    /**
     * The style the part was last drawn with, listened to so that the part is refreshed when the
     * style preferences replace it ("$VisReset$").
     */
    private ElementVisualization m_vis = null;

    private final IPropertyChangeListener m_vis_listener = event -> {
        if ("$VisReset$".equals(event.getProperty())) {
            this.refresh();
        }
    };

    /**
     * Invariant: m_refresh_count is always >= 0
     * <ul>
     * <li>A value of 0 means that no refesh is in progress, and new refreshes can start</li>
     * <li>A value of 1 means that a refresh is in progress, but no new refreshes should start</li>
     * <li>A value 2 or higher means that a refresh is in progress, but the element needs to be refreshed again
     * after the current refresh is done</li>
     * </ul>
     */
    private int m_refresh_count = 0;

    /**
     * Name changes, typecheck-state changes and attachments added or removed (told to the port
     * and the role) reach update(AcmeEvent). Other model events need their own listener to
     * trigger a refresh.
     */
    public ElementEditPart() {
        m_listener = new EventUpdateAdapter(this);
        m_listener.addListenedType(AcmeModelEventType.SET_NAME);
        m_listener.addListenedType(AcmeModelEventType.TYPECHECK_STATE_CHANGED);
        m_listener.addListenedType(AcmeModelEventType.ADD_ATTACHMENT);
        m_listener.addListenedType(AcmeModelEventType.REMOVE_ATTACHMENT);
        m_user_data_listener = new VisInfoObservableBearer(this);
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractEditPart#createEditPolicies()
     */
    @Override
    protected void createEditPolicies() {
        // allows the removal of the corresponding model element from the model
        // object used by the Edit part. This role is not concerned with
        // removing the EditParts view from the diagram figure
        this.installEditPolicy(EditPolicy.COMPONENT_ROLE, new ElementEditPolicy());

        // allows the creation of Connections and the reconnection of existing
        // Connections to other nodes
        this.installEditPolicy(EditPolicy.GRAPHICAL_NODE_ROLE, new ElementNodeEditPolicy());

        // Direct Edit Support
        this.installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new ElementDirectEditPolicy());

        // Runs after the three built-in policies, so an extension that uses one of their role keys
        // replaces the built-in policy.
        this.installPolicyExtensions();
    }

    /**
     * This method is called while creating the edit policies to install extended edit policies
     * that were retrieved from the extension point, and stored in the static mapping.
     */
    private void installPolicyExtensions() {
        // Stays null for categories outside the four mapped ones, so those elements get no
        // extended policies.
        Map<String, IConfigurationElement> policies = null;

        // We want to get the category associated with this diagram element
        AcmeCategory category = this.getCategory();

        // Now we find the applicable group of policies
        switch (category) {
            case ACME_COMPONENT:
                policies = extendedPolicies.get("component");
                break;
            case ACME_CONNECTOR:
                policies = extendedPolicies.get("connector");
                break;
            case ACME_ROLE:
                policies = extendedPolicies.get("role");
                break;
            case ACME_PORT:
                policies = extendedPolicies.get("port");
                break;
            default:
                break;
        }

        // If we successfully found some policies
        if (policies != null) {
            // Then for each one
            for (Map.Entry<String, IConfigurationElement> element : policies.entrySet()) {
                try { // Create an instance, and install it with its key.
                    // A new policy instance is made for each edit part. If two extensions share a
                    // key, the one loaded last wins, because it overwrote the map entry.
                    EditPolicy policy = (EditPolicy) element.getValue().createExecutableExtension("class");
                    this.installEditPolicy(element.getKey(), policy);
                }
                // If there was a problem, I really don't want the editor to break down, so I just log it
                catch (CoreException ex) {
                    // Logged and skipped so one bad extension does not stop the others or the edit
                    // part from being created.
                    Debug.errorln(ex);
                }
            }
        }
    }

    protected abstract AcmeCategory getCategory();

    /*
     * (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractEditPart#refresh()
     */
    @Override
    public void refresh() {
        // boolean flag that signals that we should go ahead and do a
        // refresh
        boolean go = false;

        // Only the increment and the test are guarded. super.refresh() runs outside the lock, so a
        // refresh that reaches other elements cannot deadlock against this one.
        synchronized (this) {
            m_refresh_count++;
            if (m_refresh_count == 1) {
                // if we have the first request to refresh this
                // element (m_refresh_count went 0 to 1) then we
                // set go to true and go do the refresh.
                // if it's something other than 1, then there's
                // already a refresh in progress and we wait for
                // that thread to handle the update.
                go = true;
            }
        }

        // if we're supposed to go for a refresh then we keep refreshing
        // the figure until all of the refresh requests have been handled.
        // note that we do the refresh outside of the synchronized
        // block, because if we're already trying to call refresh
        // on another element to serve some other request, holding the
        // synchronized lock while attempting this other refresh invites
        // the possibility of a deadlock.
        if (go) {
            // refresh try/finally block
            try {
                while (go == true) { // while we're still being asked to refresh
                    super.refresh(); // do the refresh

                    // now we need to see if we're being asked to do
                    // the refresh again
                    synchronized (this) {
                        // decrement the refresh count. if the result
                        // is greater than 0 then go is true and we
                        // start refreshing again, and then we should reset the refresh
                        // count so that we don't have to worry about keeping track
                        // of how many users wanted a refresh while we were waiting.
                        // if we're now at 0 then there are no outstanding
                        // refresh requests and we stop trying to refresh.
                        m_refresh_count--;
                        // Any count above 0 means at least one request arrived during the last
                        // pass. All of them are folded into a single extra pass, e.g. a count of 4
                        // becomes 1 and causes one more loop, not three.
                        if (m_refresh_count > 0) { // if we're still being asked to refresh
                            go = true; // go still is true and we reset the refresh count
                            m_refresh_count = 1;
                        }
                        else { // otherwise go is false, and we stop
                            go = false;
                        }
                    }
                }
            }
            finally { // in case any exceptions happen, reset the refresh count to release the lock.
                synchronized (this) {
                    // Puts the part back to idle even if super.refresh() throws. Without this the
                    // count would stay above 0 and every later refresh would be silently dropped.
                    m_refresh_count = 0;
                }
            }
        }
    }

    /**
     * 
     * @param event an AcmeModelEventType.SET_NAME or AcmeModelEventType.TYPECHECK_STATE_CHANGED event
     */
    public void update(AcmeEvent event) {
        // The event is ignored; any listened event causes a full refresh. A part taken off the
        // diagram is not refreshed: an event queued by another thread may reach it afterwards.
        if (this.isActive()) {
            this.refresh();
        }
    }

    /**
     * Refreshes when the element's "vis-information" user data changes; stops observing any other observable.
     */
    public void update(Observable o, Object arg) {
        // if this is not a null object, then it's probably an object that we didn't
        // know to remove ourselves from as an observer. so that we'll get rid of
        // it as an observer.
        if (o != null) {
            // exteremely strict that the update comes from the user data under
            // the "vis-information" tag.
            // otherwise, I remove this editpart from the list of observers.
            if (o == ((IAcmeElement) this.getModel()).getUserData("vis-information")) {
                // Matched by identity with the element's current "vis-information" object. If that
                // user data is replaced, the old observable is detached the next time it notifies.
                this.refresh();
            }
            else {
                // Stops notifications from observables this part no longer tracks.
                o.deleteObserver(this);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.EditPart#setModel(java.lang.Object)
     */
    @Override
    public void setModel(Object model) {
        if (model instanceof IAcmeElement) {

            IAcmeElement eModel = (IAcmeElement) model;
            super.setModel(model);

            // Runs after super.setModel so the listeners are bound to the model that getModel now
            // returns. Non-element models get no listeners at all.
            this.m_user_data_listener.activate(eModel);

            eModel.addEventListener(this.m_listener);
        }
        else {
            super.setModel(model);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractEditPart#activate()
     */
    @Override
    public void activate() {
        // Guarded so that activating twice does not repeat super.activate().
        if (this.isActive()) {
            return;
        }
        super.activate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractEditPart#deactivate()
     */
    @Override
    public void deactivate() {
        // The early return keeps listeners from being removed twice and stops a non-active part
        // from touching its model.
        if (!this.isActive()) {
            return;
        }

        ((IAcmeElement) this.getModel()).removeEventListener(this.m_listener);

        this.m_user_data_listener.deactivate();
        this.listenToVis(null);

        super.deactivate();
    }

    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        // A new chopbox anchor on the current figure is made for each call. The other three anchor
        // queries return null and are left to subclasses.
        return new ElementChopboxAnchor(this.getFigure());
    }

    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        return null;
    }

    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        return null;
    }

    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        return null;
    }

    /**
     * @return the top-left corner of the viewport's client area
     */
    public Point getCanvasOffset() {
        int offsetY = 0;
        int offsetX = 0;

        // Assumes the viewer's control is a FigureCanvas; any other control type throws
        // ClassCastException.
        FigureCanvas fc = (FigureCanvas) this.getViewer().getControl();
        Rectangle r = fc.getViewport().getClientArea();

        offsetY = r.y;
        offsetX = r.x;
        return new Point(offsetX, offsetY);
    }

    protected IFigure createFigure() {
        IAcmeElementFigure figure = this.m_figure_provider.getFigure((IAcmeElement) this.getModel(), this);
        return figure;
    }

    /**
     * @return the _horizontalGuide
     */
    public DiagramGuide getHorizontalGuide() {
        return this._horizontalGuide;
    }

    /**
     * @return the _verticalGuide
     */
    public DiagramGuide getVerticalGuide() {
        return this._verticalGuide;
    }

    /**
     * @param horizontalGuide the _horizontalGuide to set
     */
    public void setHorizontalGuide(DiagramGuide horizontalGuide) {
        this._horizontalGuide = horizontalGuide;
    }

    /**
     * @param verticalGuide the _verticalGuide to set
     */
    public void setVerticalGuide(DiagramGuide verticalGuide) {
        this._verticalGuide = verticalGuide;
    }

    public void setFigureProvider(IAcmeFigureProvider figureProvider) {
        assert (figureProvider != null);
        this.m_figure_provider = figureProvider;

    }

    public ElementVisualization getVis() {
        if (this.getFigure() instanceof AcmeVisElement) {
            AcmeVisElement avi = (AcmeVisElement) this.getFigure();
            return avi.getVisualization();
        }
        return null;
    }

    @Override
    protected void refreshVisuals() {
        IAcmeElement model = (IAcmeElement) this.getModel();

        VisualInformation visInfo = VisInfoManager.getVisualInformation(model);
        ElementVisualization eVis = VisualizationManager.getVisualization(model);

        visInfo.setDelegate(eVis);
        this.attributeBearer.setDelegate(visInfo);
        this.listenToVis(eVis);

        Point location = VisInfoManager.getLocation((IAcmeElement) this.getModel(), true);
        if (location == null) {
            // A model with no stored location is placed at random in [10,100) on each axis. The
            // point is written back so it stays fixed on later refreshes.
            location = new Point(Math.random() * 90 + 10, Math.random() * 90 + 10);
            VisInfoManager.setLocation((IAcmeElement) this.getModel(), location);
        }

        this.getFigure().setLocation(location);

        if (this.attributeBearer.hasDimension("DRAWING_SIZE") && this.attributeBearer.hasPoint("DRAWING_CENTER")) {
            Dimension size = this.attributeBearer.getDimension("DRAWING_SIZE");
            Point center = this.attributeBearer.getPoint("DRAWING_CENTER");
            if (this.attributeBearer.hasDouble("DRAWING_ROTATION")) {
                double rotation = this.attributeBearer.getDouble("DRAWING_ROTATION");
                // bounds of the rotated drawing, centered on the drawing center
                try {
                    // Axis-aligned box of the rotated rectangle, with rotation in radians. For
                    // example, 100x50 at 90° gives about 50x100, and at 45° gives about 106x106.
                    PrecisionDimension actualSize = new PrecisionDimension(
                            Math.abs(Math.cos(rotation) * size.width) + Math.abs(Math.sin(rotation) * size.height),
                            Math.abs(Math.sin(rotation) * size.width) + Math.abs(Math.cos(rotation) * size.height));
                    Rectangle r = new Rectangle(center.x, center.y, actualSize.width, actualSize.height);
                    // Moves the box so the drawing center sits in its middle instead of at its
                    // top-left corner.
                    r.translate(-actualSize.width / 2, -actualSize.height / 2);
                    this.getFigure().setBounds(r);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                Rectangle r = new Rectangle(center, size);
                r.translate(-size.width / 2, -size.height / 2);
                this.getFigure().setBounds(r);
            }

        }

        if (this.getModel() != null && this.getModel() instanceof IAcmeElement) {
            IAcmeElement element = (IAcmeElement) this.getModel();
            if (element instanceof IAcmeRepresentationBearer) {
                if (((IAcmeRepresentationBearer) element).getNumberOfReps() > 0
                    && AcmeUIPlugin.getDefault().getPreferenceStore().getBoolean(
                            "DiagramEditor.DisplayRepresentationIcon")) {
                    this.attributeBearer.put("SIGNAL_HASREP", Boolean.TRUE);
                }
                else {
                    this.attributeBearer.remove("SIGNAL_HASREP");
                }
            }

            // Bit value 2 marks errors and 1 marks warnings. Both can be set together, and each
            // sets or clears its signal on its own.
            int types = element.getContext().getEnvironment().errorTypes(element);

            // bit 1: warning, bit 2: error

            if ((types & 2) > 0) {
                this.attributeBearer.put("SIGNAL_ERROR", Boolean.TRUE);
            }
            else {
                this.attributeBearer.remove("SIGNAL_ERROR");
            }

            if ((types & 1) > 0) {
                this.attributeBearer.put("SIGNAL_WARNING", Boolean.TRUE);
            }
            else {
                this.attributeBearer.remove("SIGNAL_WARNING");
            }
        }

        super.refreshVisuals();

    }

    /**
     * Listens to vis (may be null) instead of the style listened to before.
     */
    private void listenToVis(ElementVisualization vis) {
        if (this.m_vis != null) {
            VisualizationManager.removeChangeListener(this.m_vis, this.m_vis_listener);
        }
        this.m_vis = vis;
        if (vis != null) {
            VisualizationManager.addChangeListener(vis, this.m_vis_listener);
        }
    }

    private ElementNameEditManager m_manager;

    @Override
    public void performRequest(Request req) {
        // Compared by reference with the string literal. This relies on the request type being the
        // same interned constant.
        if (req.getType() == "direct edit") {
            // The edit manager is created lazily, only once, and only if the figure is an
            // IAcmeElementFigure. For other figures a direct edit shows nothing.
            if (this.m_manager == null && this.getFigure() instanceof IAcmeElementFigure) {
                this.m_manager = new ElementNameEditManager(this, TextCellEditor.class,
                        new ElementNameCellEditorLocator((IAcmeElementFigure) this.getFigure()));
            }
            if (this.m_manager != null) {
                this.m_manager.show();
            }
        }
        super.performRequest(req);
    }
}
