/*
 * An abstract GEF edit part that draws the border of an Acme representation in the diagram editor
 * and places binding points on it as children. Activation registers listeners on the
 * representation's system and on the representation itself: the listed structural event types
 * reach this part's update(AcmeEvent), which refreshes visuals; binding add/remove events reload
 * the system in the current diagram editor; component and connector create/delete events start or
 * stop user data watching. getModelChildren merges the system's bindings into a binding point list
 * that is kept between calls. refreshVisuals sizes the border from stored visual information or
 * from the system bounds, passes the aspect ratio to the layout and refreshes each binding point
 * child. Subclasses supply that layout through createRepresentationBorderLayout.
 */
package org.valrilor.ui.editor.diagram.part;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.event.AcmeComponentEvent;
import org.valrilor.acme.model.event.AcmeConnectorEvent;
import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.acme.model.event.AcmeEventListenerAdapter;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.DiagramHelper;
import org.valrilor.ui.editor.diagram.figure.RepresentationBorderFigure;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.valrilor.ui.util.AttributeMap;
import org.valrilor.ui.util.EventUpdateAdapter;
import org.valrilor.ui.util.IAttributeBearer;
import org.valrilor.ui.util.IUpdate;
import org.eclipse.draw2d.AbstractLayout;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

// class for representation borders in the diagram editor
public abstract class RepresentationBorderEditPart extends AbstractGraphicalEditPart
    implements NodeEditPart, IUpdate, Observer
{

    // ---------------------------- Fields ----------------------------

    protected static final Dimension DEFAULT_SIZE = new Dimension(200, 200);
    /**
     * Kept between getModelChildren calls so that an existing BindingPointModel is found again
     * through indexOf and reused, not replaced. The list object itself is returned as the model
     * children.
     */
    private List<BindingPointModel> m_bindingPoints = new ArrayList<BindingPointModel>();
    /**
     * Passes component and connector creation and deletion on to m_user_data_listener, so elements
     * added after activation are also watched.
     */
    private ElementChangedEventListener m_subListener = new ElementChangedEventListener();
    /**
     * Registered on the system only between activate and deactivate; the event types it listens
     * for are set in the constructor.
     */
    protected EventUpdateAdapter m_listener = null;
    
    /* This event listener watches for user data changes to the elements of the system. */
    private VisInfoObservableBearer m_user_data_listener = new VisInfoObservableBearer(this);
    
    /**
     * Registered on the representation, not on the system, so that binding edits on the
     * representation reach m_bindingUpdater.
     */
    protected EventUpdateAdapter m_repListener;
    
    /**
     * Written by getBorderBounds, in both of its branches, and read by refreshVisuals right after
     * that call, so getBorderBounds must run first.
     */
    protected double m_aspectRatio;
    
    /**
     * Filled in refreshVisuals with the drawing size, the centre and a fixed rotation of 0.0, and
     * handed out by getAttributeBearer.
     */
    AttributeMap attributeMap = new AttributeMap();
    
    /**
     * Assigned only in createFigure, so it stays null until the figure exists; refreshVisuals
     * dereferences it.
     */
    protected RepresentationBorderLayout m_repBorderLayout;
    
    // -------------------------- Constructors ------------------------

    public RepresentationBorderEditPart()
    {
        super();
        // Only the eight add/remove types registered below are added to this adapter, which wraps
        // this part as its IUpdate.
        m_listener = new EventUpdateAdapter(this);
        m_listener.addListenedType(AcmeModelEventType.ADD_COMPONENT);
        m_listener.addListenedType(AcmeModelEventType.ADD_CONNECTOR);
        m_listener.addListenedType(AcmeModelEventType.REMOVE_COMPONENT);
        m_listener.addListenedType(AcmeModelEventType.REMOVE_CONNECTOR);
        m_listener.addListenedType(AcmeModelEventType.ADD_PORT);
        m_listener.addListenedType(AcmeModelEventType.REMOVE_PORT);
        m_listener.addListenedType(AcmeModelEventType.ADD_ROLE);
        m_listener.addListenedType(AcmeModelEventType.REMOVE_ROLE);

        // Binding changes on the representation reload the system in the current diagram editor
        m_repListener = new EventUpdateAdapter(m_bindingUpdater);
        // m_bindingUpdater is a field initializer, so it has already run by this point in the
        // constructor body and is non-null when wrapped here.
        m_repListener.addListenedType(AcmeModelEventType.ADD_BINDING);
        m_repListener.addListenedType(AcmeModelEventType.REMOVE_BINDING);
    }

    // -------------------- Override AbstractEditPart -----------------

    @Override
    public void activate()
    {
        // The system is fetched through the representation model on each call, so the model must
        // be set before activation.
        super.activate();
        this.getModelSystem().addEventListener(m_listener);
        this.getModelSystem().addEventListener(m_subListener);

        // Listen for user data changes to all components and connectors in the system.
        for (IAcmeComponent component : this.getModelSystem().getComponents()) this.m_user_data_listener.activate(component);
        for (IAcmeConnector connector : this.getModelSystem().getConnectors()) this.m_user_data_listener.activate(connector);
        
        // Without this registration, adding or removing a binding would not reload the system in
        // the editor.
        this.getModelRepresentation().addEventListener(m_repListener);
    }

    
    @Override
    public void addNotify()
    {
        // The children are laid out first so that their figure bounds are current when the border
        // bounds are widened to include them.
        super.addNotify();
        this.getFigure().getLayoutManager().layout(this.getFigure());
        this.getFigure().setBounds(calculateBoundsWithChildren());
    }
    
    
    protected Rectangle calculateBoundsWithChildren()
    {
        // Starts from a copy so that the shape bounds stay unchanged while the union grows. For
        // example, shape bounds 0,0,200,200 and a child at 190,50 of size 20x20 give 0,0,210,200.
        Rectangle bounds = ((RepresentationBorderFigure) getFigure()).getShapeBounds().getCopy();

        for (Object o : getChildren())
        {
            // Every child is cast to BindingPointEditPart; any other kind of child would throw a
            // ClassCastException.
            BindingPointEditPart ep = (BindingPointEditPart) o;
            bounds.union(ep.getFigure().getBounds());
        }
        
        ((RepresentationBorderFigure) getFigure()).setBounds(bounds);
        // The figure bounds are already set inside this method; callers set them again to the
        // returned value.
        return bounds;
    }

    
    /**
     * Recalculates the bounds of the representation and to create space for the bindings. Changes
     * the bounds once, and then sets the aspect ratio
     */
    protected Rectangle calculateRepresentationBoundary(Dimension parentSize, Rectangle systemBounds)
    {
        // Rectangle.expand moves each side outward and mutates the caller's rectangle. With a
        // 500x300 parent, x moves left by 100 and width grows by 200, while y moves up by 60 and
        // height grows by 120.
        systemBounds = systemBounds.expand((int) (0.20 * (parentSize.width)), (int) (0.20 * (parentSize.height)));
        
        // The ratio compares the parent size with the expanded system size on the vertical axis,
        // and it is stored for refreshVisuals.
        m_aspectRatio = DiagramHelper.calculateAspectRatio(parentSize, systemBounds.getSize(), DiagramHelper.AxisT.VERTICAL);

        DiagramHelper.scale(parentSize, m_aspectRatio);
        // Only the location of the expanded rectangle is kept; its size is replaced by parentSize
        // after the scale call.
        systemBounds.setSize(parentSize);
        
        return systemBounds;
    }


    /*
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createEditPolicies()
     */
    @Override
    protected void createEditPolicies()
    {
    }

    /*
     * @see org.eclipse.gef.editparts.AbstractGraphicalEditPart#createFigure()
     */
    @Override
    protected IFigure createFigure()
    {
        RepresentationBorderFigure fig = new RepresentationBorderFigure();
        // The figure is bound to the representation, the same object this part uses as its model.
        fig.setModel(this.getModelRepresentation());

        // Held in a field so that refreshVisuals can pass in the aspect ratio and run the layout
        // directly.
        m_repBorderLayout = createRepresentationBorderLayout();
        fig.setLayoutManager(m_repBorderLayout);
        return fig;
    }


    /**
     * Called once for each figure creation; the returned layout must be non-null because
     * refreshVisuals and addNotify use it.
     */
    protected abstract RepresentationBorderLayout createRepresentationBorderLayout();
    

    // -------------------- Override EditPart -----------------

    @Override
    public void deactivate()
    {
        // These removals mirror activate and use the same listener instances, so each one
        // registered there is taken off again.
        super.deactivate();
        this.getModelSystem().removeEventListener(m_listener);
        this.getModelSystem().removeEventListener(m_subListener);
        
        // Remove event listeners for the user data changes.
        this.m_user_data_listener.deactivate();
        
        this.getModelRepresentation().removeEventListener(m_repListener);
    }

    /**
     * Sets the proper location of elements by using the visual information. Producing an aspect
     * ratio once the bounds of the representation is found.
     * 
     * @return the bounds of the representation border
     */
    public Rectangle getBorderBounds()
    {
        // The false flag is passed through as it stands; the location from vinfo is used only when
        // a stored size exists.
        VisualInformation vinfo = VisInfoManager.getVisualInformation(this.getModelRepresentation(), false);
        
        
        // Computed up front but used only in the fallback branch.
        Rectangle systemBounds = DiagramHelper.getSystemBounds(this.getModelSystem());
        
        // The returned value is discarded.
        VisInfoManager.getVisualInformation(this.getModelRepresentation().getParent());
        Dimension size = VisInfoManager.getSize(this.getModelRepresentation());
        Dimension parentSize = VisInfoManager.getSize(this.getModelRepresentation().getParent());
        
        // A null size or a width of -1 is treated as having no stored size, and the bounds are
        // then derived from the system.
        if (size != null && size.width != -1)
        {
            Dimension scaledSize = size.getCopy();
            
            // Set aspect ratio of representation
            m_aspectRatio = DiagramHelper.calculateAspectRatio(parentSize, scaledSize, DiagramHelper.AxisT.VERTICAL);
            Rectangle abounds = new Rectangle(vinfo.getLocation(), scaledSize);
            return abounds;
        }
        else
        {
        	// Rectangle.union with a Dimension raises the width and height to at least 200 while
        	// keeping the location. For example, 10,10,150,300 becomes 10,10,200,300.
        	systemBounds.union(DEFAULT_SIZE);
        	
            Rectangle bounds = calculateRepresentationBoundary(parentSize, systemBounds);
            
            return bounds;
        }
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editparts.AbstractEditPart#getModelChildren()
     */
    @Override
    protected List getModelChildren()
    {
        IAcmeSystem system = this.getModelSystem();
        
        // Copied into a HashSet so that duplicate bindings merge and the set can be extended and
        // pruned.
        Set<IAcmeRepresentationBinding> bindings = new HashSet<IAcmeRepresentationBinding>(ModelHelper.getBindings(system));
        
        Set<? extends IAcmeRepresentationBinding> potentialBindings = DiagramHelper.getAdditionalBindingPoints(system, bindings);
        
        bindings.addAll(potentialBindings);
        // A binding whose outer port or role was removed has no target and gets no binding point.
        for (Iterator<IAcmeRepresentationBinding> it = bindings.iterator(); it.hasNext();)
        {
            if (it.next().getOuterReference().getTarget() == null) it.remove();
        }
        
        for (IAcmeRepresentationBinding binding : bindings)
        {
            // A fresh model is built as a lookup key; indexOf compares it with equals against the
            // stored points.
            BindingPointModel bp = new BindingPointModel();
            
            bp.setParentRep(system.getParentRepresentation());
            bp.setOuter((IAcmeElement) binding.getOuterReference().getTarget());

            // this checks if this part is already in the list
            int index = m_bindingPoints.indexOf(bp);

            // When a match is found, the stored instance is reused and the binding is added to it
            // only once; otherwise the new point starts with a list holding just this binding.
            if (index != -1)
            {
                bp = m_bindingPoints.get(index);
                if (!bp.getAssociatedBindings().contains(binding)) bp.getAssociatedBindings()
                        .add(binding);
            }
            else
            {
                bp.setAssociatedBindings(new LinkedList<IAcmeRepresentationBinding>());
                bp.getAssociatedBindings().add(binding);

                m_bindingPoints.add(bp);
            }
        }
        // Each stored point keeps only the bindings still in the current set, and a point left
        // with none is dropped. For example, a point with bindings A and B keeps A when B is gone,
        // and is removed when both are gone.
        for (Iterator<BindingPointModel> it = m_bindingPoints.iterator(); it.hasNext();)
        {
            BindingPointModel point = it.next();
            point.getAssociatedBindings().retainAll(bindings);
            if (point.getAssociatedBindings().isEmpty()) it.remove();
        }
        // The field itself is returned, not a copy, so GEF sees the same instances on every
        // refresh.
        return m_bindingPoints;
    }

    /**
     * Method to return the representation object that is mapped to this layout object
     * 
     * @return IAcmeRepresentation
     */
    protected IAcmeRepresentation getModelRepresentation()
    {
        // The model must be an IAcmeRepresentation, or the cast throws.
        return (IAcmeRepresentation) this.getModel();
    }

    /**
     * Method to return the acme system of the representation.
     * 
     * @return IAcmeSystem
     */
    protected IAcmeSystem getModelSystem()
    {
        return this.getModelRepresentation().getSystem();
    }

    @Override
    protected List getModelTargetConnections()
    {
        IAcmeRepresentation rep = this.getModelRepresentation();
        // Every binding of the representation with an outer element ends on this border. Its anchor is chosen by
        // getTargetConnectionAnchor.
        List sources = new ArrayList();
        // Only the representation's own bindings become connections, not the additional ones that
        // getModelChildren adds from DiagramHelper.
        for (IAcmeRepresentationBinding binding : rep.getBindings())
        {
            if (binding.getOuterReference().getTarget() != null) sources.add(binding);
            
        }
        return sources;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.gef.NodeEditPart#getSourceConnectionAnchor(org.eclipse.gef.ConnectionEditPart)
     */
    public ConnectionAnchor getSourceConnectionAnchor(final ConnectionEditPart connection)
    {
        // we don't want to have bindings pointing out
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.NodeEditPart#getSourceConnectionAnchor(org.eclipse.gef.Request)
     */
    public ConnectionAnchor getSourceConnectionAnchor(final Request request)
    {
        // A request never gets a source anchor on the border.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.gef.NodeEditPart#getTargetConnectionAnchor(org.eclipse.gef.ConnectionEditPart)
     */
    public ConnectionAnchor getTargetConnectionAnchor(final ConnectionEditPart connection)
    {
        // Assumes every target connection of this part is a BindingEditPart whose model is a
        // binding from getModelTargetConnections.
        BindingEditPart bep = (BindingEditPart) connection;
        IAcmeRepresentationBinding binding = (IAcmeRepresentationBinding) bep.getModel();

        for (Object o : this.getChildren())
        {
            BindingPointEditPart child = (BindingPointEditPart) o;
            BindingPointModel bpm = (BindingPointModel) child.getModel();
            // Identity comparison against the outer target, the same object set as the outer
            // element in getModelChildren.
            if (bpm.getOuter() == binding.getOuterReference().getTarget())
            {
                // A new anchor is created on each call, placed on the child figure's box along the
                // line toward its centre.
                return new ChopboxAnchor(child.getFigure());
            }
        }
        // If no binding point child holds the outer element, the connection gets no anchor.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.NodeEditPart#getTargetConnectionAnchor(org.eclipse.gef.Request)
     */
    public ConnectionAnchor getTargetConnectionAnchor(final Request request)
    {
        // Creation requests get no target anchor on the border.
        return null;
    }
    
    @Override
    protected void refreshVisuals()
    {
        super.refreshVisuals();
        
        Rectangle newBounds = null;
        
        // Must come before setAspectRatio below, because this call is what sets m_aspectRatio.
        newBounds = getBorderBounds();

        RepresentationBorderFigure rbf = (RepresentationBorderFigure) getFigure();
        
        // The shape bounds and the figure bounds start out equal; addNotify and the Observer
        // update may later widen the figure bounds to cover the children.
        rbf.setShapeBounds(newBounds);
        rbf.setBounds(newBounds);
        
        m_repBorderLayout.setAspectRatio(m_aspectRatio);

        attributeMap.put("DRAWING_SIZE", newBounds.getSize());
        attributeMap.put("DRAWING_CENTER", newBounds.getCenter());
        attributeMap.put("DRAWING_ROTATION", 0.0);
        
        
        // The layout runs with the new ratio before the binding point children are refreshed.
        m_repBorderLayout.layout(rbf);
        
        List children = getChildren();
        for (Object child : children)
        {
            // Only BindingPointEditPart children are refreshed; any other child is skipped.
            if (child instanceof BindingPointEditPart) ((BindingPointEditPart) child).refresh();
        }
    }
    
    public void update(AcmeEvent event)
    {
        // Called for the event types registered on m_listener.
        refreshVisuals();
    }

    // ------- Observer Interface Method -------

    public void update(Observable observable, Object arg)
    {
        // Unlike update(AcmeEvent), this also lays out the children and widens the figure bounds
        // to include them, as addNotify does.
        refreshVisuals();
        getFigure().getLayoutManager().layout(this.getFigure());
        getFigure().setBounds(calculateBoundsWithChildren());
    }

    public IAttributeBearer getAttributeBearer()
    {
        return attributeMap;
    }

    private class ElementChangedEventListener extends AcmeEventListenerAdapter
    {

        @Override
        public void componentCreated(AcmeComponentEvent event)
        {
            elementAdded(event.getComponent());
        }

        @Override
        public void componentDeleted(AcmeComponentEvent event)
        {
            elementDeleted(event.getComponent());
        }

        @Override
        public void connectorCreated(AcmeConnectorEvent event)
        {
            elementAdded(event.getConnector());
        }

        @Override
        public void connectorDeleted(AcmeConnectorEvent event)
        {
            elementDeleted(event.getConnector());
        }

        private void elementAdded(IAcmeElement element)
        {
            // Starts watching user data on the newly created element.
            m_user_data_listener.activate(element);
        }

        private void elementDeleted(IAcmeElement element)
        {
            // Stops watching the deleted element.
            m_user_data_listener.deactivate(element);
        }
    }
    
    /**
     * Runs for ADD_BINDING and REMOVE_BINDING events on the representation.
     */
    private IUpdate m_bindingUpdater = new IUpdate(){

        public void update(AcmeEvent event)
        {
            DiagramEditor editor = EclipseHelper.getCurrentDiagramEditor();
            // If no diagram editor is current, the event is ignored.
            if(editor != null) {
                editor.setSystem(getModelSystem());
            }
        }
        
    };
    
    abstract class RepresentationBorderLayout extends AbstractLayout
    {
        /**
         * Set from refreshVisuals before each layout call; subclasses read it when they place
         * figures.
         */
        double m_aspectRatio;
        
        @Override
        protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint)
        {
            Rectangle rect = new Rectangle();
            ListIterator children = container.getChildren().listIterator();

            while (children.hasNext())
            {
                IFigure child = (IFigure) children.next();
                Rectangle r = child.getBounds();

                // Children without bounds are left out of the size.
                if (r == null)
                {
                    continue;
                }
                // A width or height of -1 is filled in from the child's preferred size on a copy,
                // so the child's own bounds stay unchanged. For example, 10,10,-1,30 with a
                // preferred size of 40x25 becomes 10,10,40,30.
                if (r.width == -1 || r.height == -1)
                {
                    Dimension preferredSize = child.getPreferredSize(r.width, r.height);
                    r = r.getCopy();
                    if (r.width == -1)
                    {
                        r.width = preferredSize.width;
                    }
                    if (r.height == -1)
                    {
                        r.height = preferredSize.height;
                    }
                }
                rect.union(r);
            }

            Dimension d = rect.getSize();
            // Here `figure` is the enclosing edit part's figure, not the container parameter. For
            // example, children spanning 120x80 with insets of 5 on each side give 130x90, raised
            // to the border's preferred size if that is larger.
            Insets insets = figure.getInsets();
            return new Dimension(d.width + insets.getWidth(), d.height + insets.getHeight())
                    .union(getBorderPreferredSize(figure));
        }

        public void setAspectRatio(double aspectRatio)
        {
            this.m_aspectRatio = aspectRatio;
            
        }
    }
}
