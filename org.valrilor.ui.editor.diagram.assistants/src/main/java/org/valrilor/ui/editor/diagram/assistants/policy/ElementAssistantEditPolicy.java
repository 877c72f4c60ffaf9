package org.valrilor.ui.editor.diagram.assistants.policy;

import com.swtdesigner.SWTResourceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.ui.editor.diagram.assistants.AssistantPlugin;
import org.valrilor.ui.editor.diagram.assistants.prefs.DiagramAssistantPreferences;
import org.valrilor.ui.editor.diagram.assistants.tool.AbstractAssistantTool;
import org.valrilor.ui.editor.diagram.assistants.tool.AssistantTool;
import org.valrilor.ui.editor.diagram.figure.FigureHelper;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.util.ManagedImage;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Handle;
import org.eclipse.gef.LayerConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * 
 * Add assistant capability to an element figure
 * 
 * 
 */

public class ElementAssistantEditPolicy extends AssistantEditPolicy implements EditPolicy {


    static final Set<IAcmeElementType> DEFAULT_TYPES = new HashSet<IAcmeElementType>();
    static {
        DEFAULT_TYPES.add(DefaultAcmeModel.defaultComponentType());
        DEFAULT_TYPES.add(DefaultAcmeModel.defaultConnectorType());
        DEFAULT_TYPES.add(DefaultAcmeModel.defaultPortType());
        DEFAULT_TYPES.add(DefaultAcmeModel.defaultRoleType());
        DEFAULT_TYPES.add(DefaultAcmeModel.defaultElementType());
    }

    private static final int[] LINE_DASH = new int[] { 1, 1 };

    /**
     * Flags
     */

    private static final int ASSISTANT_ACTIVATEONHOVER = 1;
    private static final int ASSISTANT_MOVE_FIGURE = 2;
    private static final int ASSISTANT_ONDIAGRAMACTIVATED = 16;
    private static final int ASSISTANT_DISPLAYATMOUSEHOVERLOCATION = 4;
    private static final int ASSISTANT_ASSIGN_MODE = 32;

    /*
     * The x offset for the Right-Hand-Side display that we offer if the default left-hand side display will clip the Assistant
     */
    private static final double ASSISTANT_X_OFFSET_RHS = 0.65d;
    protected static final int ACTION_WIDTH_HGT = 30;
    protected static final int ACTION_HEIGHT = 22;
    protected static final int ACTION_MARGIN_RIGHT = 10;
    protected static final int ACTION_BUTTON_START_Y = 5;
    protected static final int ACTION_BUTTON_START_X = 5;
    protected static final int ASSISTANT_Y_OFFSET = 10;
    private static final double ASSISTANT_X_OFFSET_LHS = 0.25d;

    /**
     * 
     * The assistant
     * 
     * 
     */
    public class AssistantFigure extends RectangleFigure {
        /*
         * Render transparently?
         */
        private boolean m_transparent = true;

        public AssistantFigure() {
            setFill(true);
            setBackgroundColor(SWTResourceManager.getColor(198, 225, 255));
            setForegroundColor(ColorConstants.blue);
            setVisible(true);
            setEnabled(true);
            setOpaque(true);
        }

        @Override
        public void paint(Graphics graphics) {
            int alpha = 255;
            if (true == m_transparent)
                alpha = 50;
            // Alpha 50 when transparent, 255 otherwise. super.paint also paints the children at
            // that alpha. popState restores the previous alpha for whatever is painted next.
            graphics.pushState();
            graphics.setAlpha(alpha);
            super.paint(graphics);

            graphics.popState();
        }

        @Override
        public void setBounds(Rectangle rect) {
            super.setBounds(rect);
        }

        public void paintFigure(Graphics graphics) {
            Rectangle theBounds = getBounds().getCopy();
            PointList points = new PointList();
            points.addPoint(theBounds.x, theBounds.y);
            points.addPoint(theBounds.right() - 1, theBounds.y);
            // The shape is a callout balloon. The bottom 10 pixels are left for a tail, whose tip
            // sits at the horizontal centre with a base 8 pixels wide. Example: x=0 and width 100
            // put the tip at x=50 and the base from 46 to 54.
            points.addPoint(theBounds.right() - 1, theBounds.bottom() - 10);
            points.addPoint(theBounds.x + (int) (theBounds.width * .5) + 4, theBounds.bottom() - 10);
            points.addPoint(theBounds.x + (int) (theBounds.width * .5), theBounds.bottom());
            points.addPoint(theBounds.x + (int) (theBounds.width * .5 - 4d), theBounds.bottom() - 10);
            points.addPoint(theBounds.x, theBounds.bottom() - 10);
            graphics.fillPolygon(points.toIntArray());
            graphics.drawPolygon(points.toIntArray());
        }

        public void setTransparent(boolean transparent) {
            m_transparent = transparent;
            repaint();
        }

    }

    /**
     * 
     * An AssistantLabelHandle
     * 
     * 
     */
    public class AssistantLabelHandle extends Label implements Handle {

        /**
         * Our tracker
         */
        private DragTracker m_tracker;
        /**
         * Our image when the handle is disabled
         */
        private Image m_disabledImage;
        /**
         * True if the mouse cursor is over us
         */
        private boolean m_mouseOver;

        /**
         * 
         * Construct an <code>AssistantLabelHandle</code> with AssistantTracker tracker and Image image
         * 
         * @param tracker
         * @param image
         */
        public AssistantLabelHandle(DragTracker tracker, Image image) {
            super(image);
            m_tracker = tracker;
            setOpaque(false);
            calculateEnabled();
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.gef.Handle#getAccessibleLocation()
         */
        @Override
        public Point getAccessibleLocation() {
            return null;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.gef.Handle#getDragTracker()
         */
        @Override
        public DragTracker getDragTracker() {
            return m_tracker;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.draw2d.Label#handleMouseEntered(org.eclipse.draw2d.MouseEvent)
         */
        @Override
        public void handleMouseEntered(MouseEvent event) {
            // Re-evaluated on every hover so the enabled look follows the tool's current command
            // state.
            calculateEnabled();
            super.handleMouseEntered(event);
            m_mouseOver = true;
            repaint();
        }

        @Override
        public void handleMouseExited(MouseEvent event) {
            super.handleMouseExited(event);
            m_mouseOver = false;
            repaint();
        }

        @Override
        public void handleMousePressed(MouseEvent event) {
            // Left button only. The flag is set before super hands the press on, and figureMoved
            // clears it.
            if (1 == event.button) {
                setFlag(ASSISTANT_MOVE_FIGURE, true);
            }
            super.handleMousePressed(event);
        }

        private void calculateEnabled() {
            if (null != m_tracker && m_tracker instanceof AbstractAssistantTool) {
                AbstractAssistantTool tool = (AbstractAssistantTool) m_tracker;
                // Trackers that are not AbstractAssistantTool are always enabled.
                setEnabled(tool.isCommandEnabled());
            }
            else
                setEnabled(true);
        }

        /**
         * Return the image that represents the "disabled" state. This will be a cached copy derived from the image returned by getIcon().
         * 
         * @return the "disabled" image
         */
        private Image getDisabledImage() {
            if (null != m_disabledImage)
                return m_disabledImage;
            Image image = getIcon();
            if (null == image)
                return null;
            // Created lazily and cached. It is registered with the outer policy so
            // tearDownAssistant disposes it. Display.getCurrent needs the UI thread.
            m_disabledImage = new Image(Display.getCurrent(), image, SWT.IMAGE_DISABLE);
            m_imagesToDispose.add(m_disabledImage);
            return m_disabledImage;
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.draw2d.Label#paintBorder(org.eclipse.draw2d.Graphics)
         */
        @Override
        protected void paintBorder(Graphics graphics) {
            super.paintBorder(graphics);
            if (m_mouseOver) {
                Rectangle area = getClientArea();
                graphics.pushState();
                graphics.setForegroundColor(ColorConstants.blue);
                graphics.setBackgroundColor(ColorConstants.white);
                graphics.setLineDash(LINE_DASH);
                // Width and height are reduced by 1 so the right and bottom lines stay inside the
                // client area. LINE_DASH draws 1 pixel on, 1 off.
                graphics.drawRectangle(area.x, area.y, area.width - 1, area.height - 1);
                graphics.setLineDash(null);
                graphics.popState();
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see org.eclipse.draw2d.Label#paintFigure(org.eclipse.draw2d.Graphics)
         */
        @Override
        protected void paintFigure(Graphics graphics) {
            // draw the "disabled" image first
            if (!isEnabled()) {
                Image image = getDisabledImage();
                // Without an icon, a disabled handle falls through to the normal paint.
                if (null != image) {
                    // The icon location is relative to the label, so the graphics are shifted to
                    // its bounds and shifted back before returning.
                    graphics.translate(bounds.x, bounds.y);
                    graphics.drawImage(image, getIconLocation());
                    graphics.translate(-bounds.x, -bounds.y);
                    return;
                }
            }
            super.paintFigure(graphics);
        }

    }

    /**
     * Hides the assistant when the host figure moves.
     */
    public class OwnerMovedListener implements FigureListener {
        /**
         * The last position of the assistant
         */
        private Point m_assistantLastPosition = new Point(0, 0);

        public OwnerMovedListener() {
        }

        @Override
        public void figureMoved(IFigure source) {
            // A change of location hides the assistant. A bounds change that keeps the location
            // only clears the move flag.
            if (hasPositionChanged(source.getBounds()))
                hideAssistant();
            else {
                setFlag(ASSISTANT_MOVE_FIGURE, false);
                Rectangle b = source.getBounds();
                m_assistantLastPosition.setLocation(b.x, b.y);
            }
        }

        /**
         * Return true if the location of the host figure has changed
         * 
         * @param theBounds
         * @return
         */
        boolean hasPositionChanged(Rectangle theBounds) {
            if (theBounds.x != m_assistantLastPosition.x)
                return true;
            if (theBounds.y != m_assistantLastPosition.y)
                return true;
            return false;
        }

    }

    /**
     * 
     * An AssistantDescriptor
     * 
     * 
     */
    protected class AssistantDescriptor {
        /**
         * Our Tooltip
         */
        private final String m_tooltip;

        /**
         * Our Icon
         */
        private final ManagedImage m_icon;

        /**
         * The Type
         */
        private final Object m_type;

        /**
         * Our DragTracker
         */
        private final DragTracker m_tracker;

        private ElementAssistantModeT m_mode;

        /**
         * Construct an <code>AssistantDescriptor</code> with String tooltip, Image icon, type, and DragTracker tracker.
         * 
         * @param tooltip
         * @param icon
         * @param type
         * @param tracker
         */
        public AssistantDescriptor(String tooltip, ManagedImage icon, Object type, DragTracker tracker) {
            m_tooltip = tooltip;
            m_icon = icon;
            m_type = type;
            m_tracker = tracker;
            // A descriptor built without a mode defaults to CREATE.
            m_mode = ElementAssistantModeT.CREATE;
        }

        public AssistantDescriptor(String tooltip, ManagedImage icon, Object type, DragTracker tracker, ElementAssistantModeT mode) {
            m_tooltip = tooltip;
            m_icon = icon;
            m_type = type;
            m_tracker = tracker;
            m_mode = mode;
        }

        public ManagedImage getIcon() {
            return m_icon;
        }

        public String getTooltip() {
            return m_tooltip;
        }

        public DragTracker getTracker() {
            return m_tracker;
        }

        public Object getType() {
            return m_type;
        }

        public ElementAssistantModeT getMode() {
            return m_mode;
        }

        public void setMode(ElementAssistantModeT mode) {
            m_mode = mode;
        }

    }

    /**
     * 
     * An AssistantMouseListener
     * 
     * 
     */
    private class AssistantMouseListener extends MouseListener.Stub {
        @Override
        public void mousePressed(MouseEvent me) {

            // Right button hides the assistant. Any press, including that one, marks the diagram
            // as activated.
            if (3 == me.button)
                hideAssistant();

            super.mousePressed(me);
            setAssistantOnDiagramActivated(true);
        }
    }

    /**
     * populated with the AssistantActions to populate this Assistant with
     */
    protected List<AssistantDescriptor> m_descriptors = new ArrayList<AssistantDescriptor>();

    /**
     * My offset from the top-left corner of my owner figure, as a fraction of the width of my owner.
     */
    protected double m_myAssistantOffsetPercent;

    /**
     * The flags
     */
    private int m_flags = ASSISTANT_ACTIVATEONHOVER;

    /**
     * The mouse listener
     */
    protected AssistantMouseListener m_mouseListener = new AssistantMouseListener();

    /**
     * Our OwnerMovedListener instance
     */
    private OwnerMovedListener m_ownerMovedListener = new OwnerMovedListener();

    /**
     * The mouse and key listener
     */
    private MouseListener m_mouseKeyListener = new AssistantMouseListener();

    /*
     * Images to dispose when the assistant is torn down
     */
    protected List<Image> m_imagesToDispose = new ArrayList<Image>();

    /**
     * The assistant figure
     */
    AssistantFigure m_assistantFigure = null;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.EditPolicy#activate()
     */
    @Override
    public void activate() {
        super.activate();
        // Listeners go on after super.activate and come off before super.deactivate, keeping setup
        // and removal symmetric.
        getHostFigure().addMouseListener(m_mouseKeyListener);
        getHostFigure().addFigureListener(m_ownerMovedListener);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.EditPolicy#deactivate()
     */
    @Override
    public void deactivate() {
        getHostFigure().removeMouseListener(m_mouseKeyListener);
        getHostFigure().removeFigureListener(m_ownerMovedListener);
        super.deactivate();
    }

    /**
     * @param activated
     */
    public void setAssistantOnDiagramActivated(boolean activated) {
        setFlag(ASSISTANT_ONDIAGRAMACTIVATED, activated);
    }

    /**
     * @param display
     */
    public void setIsDisplayAtMouseHoverLocation(boolean display) {
        setFlag(ASSISTANT_DISPLAYATMOUSEHOVERLOCATION, display);
    }

    /**
     * Add a descriptor that uses an AssistantTool as its tracker.
     * 
     * @param type
     *            the type
     * @param image
     *            the image
     * @param mode
     *            the mode
     */
    protected void addDescriptor(IAcmeElementType type, ManagedImage image, ElementAssistantModeT mode) {
        // The tracker is an AssistantTool bound to the host edit part, the type and the mode.
        addDescriptor(type, image, new AssistantTool(getHost(), type, mode), mode);
    }

    /**
     * 
     * Add a descriptor during {@link #fillDescriptors()}.
     * 
     * @param image
     *            the image
     * @param tracker
     *            the tracker
     * @param mode
     *            the mode
     */
    protected void addDescriptor(IAcmeElementType type, ManagedImage image, DragTracker tracker, ElementAssistantModeT mode) {
        // The tooltip wording depends on the mode: CREATE gives one text, and every other mode
        // gives the assign text.
        String tip = "";
        if (mode == ElementAssistantModeT.CREATE)
            tip = "Create instanceof " + type.getName();
        else
            tip = "Assign type " + type.getName();

        addDescriptor(type, image, tracker, tip, mode);
    }

    /**
     * 
     * Add a descriptor with an explicit tip.
     * 
     * @param image
     *            the image
     * @param tracker
     *            the tracker
     * @param mode
     *            the mode
     */
    protected void addDescriptor(IAcmeElementType type, ManagedImage image, DragTracker tracker, String tip, ElementAssistantModeT mode) {

        AssistantDescriptor desc = new AssistantDescriptor(tip, image, type, tracker, mode);

        m_descriptors.add(desc);
    }

    /**
     * 
     * Create the Assistant respective to the Point mouseLocation.
     * 
     * @param mouseLocation
     *            the mouse location
     * @return an Assistant
     */
    protected AssistantFigure createAssistantFigure(Point mouseLocation) {
        return new AssistantFigure();
    }

    /**
     * Get the Assistant Position to display
     * 
     * @param referencePoint
     * @return the appropriate position for the Assistant
     */
    protected Point getAssistantPosition(Point referencePoint) {

        Point position = new Point();
        boolean atMouse = getIsDisplayAtMouseHoverLocation();
        if (atMouse) {
            position.setLocation(referencePoint);

            // The reference point is in host coordinates. It is mapped to absolute and then into
            // the handle layer's coordinates. This needs the assistant figure already in the
            // layer, which is why showAssistant adds it before asking for a position.
            getHostFigure().translateToAbsolute(position);
            m_assistantFigure.translateToRelative(position);

            // adjust vertical
            position.y -= (ACTION_HEIGHT);
            if (willAssistantBeClipped(position)) {
                Rectangle rcBounds = FigureHelper.getAcmeFigureBounds(getHostFigure());
                getHostFigure().translateToAbsolute(rcBounds);
                m_assistantFigure.translateToRelative(rcBounds);

                Dimension dim = m_assistantFigure.getSize();

                int offsetX = dim.width + ACTION_WIDTH_HGT;
                // When clipped, the assistant is pulled left so its right edge sits one action
                // width inside the host's right edge. Example: host right at 400 and assistant
                // width 100 give x = 400 - 130 = 270.
                position.x = rcBounds.right() - offsetX;
            }
        }
        else {

            Dimension theOffset = new Dimension();
            Rectangle rcBounds = FigureHelper.getAcmeFigureBounds(getHostFigure());
            getHostFigure().translateToAbsolute(rcBounds);
            m_assistantFigure.translateToRelative(rcBounds);

            /* Set the top level popup offset. If the edge is too close, then we'll use the other... */
            theOffset.height = -32;
            // Centres the assistant over the host and sets it 32 pixels above it. That equals the
            // figure height from initDescriptors (22 + 10), so the tip of the tail lands on the
            // host's top edge. Example: host at x=100 with width 200 and assistant width 100 gives
            // x=150.
            theOffset.width = (rcBounds.width / 2) - m_assistantFigure.getBounds().width / 2;
            position.x = rcBounds.x + theOffset.width;
            position.y = rcBounds.y + theOffset.height;

            // The left-hand fallback applies only while the right-hand offset is set. The field
            // starts at 0 and becomes the right-hand value only in tearDownAssistant, so the first
            // show never switches sides.
            if (isRightDisplay() && willAssistantBeClipped(position)) {
                setLeftHandDisplay();
                theOffset.width = (int) (rcBounds.width * m_myAssistantOffsetPercent);
                position.x = rcBounds.x + theOffset.width;
            }
        }

        return position;
    }

    /**
     * Return the value of a bit flag
     * 
     * @param bit
     * @return
     */
    protected boolean getFlag(int bit) {
        // The > 0 test works for the small positive single-bit flags defined in this class.
        if ((m_flags & bit) > 0)
            return true;
        return false;
    }

    /**
     * 
     * @return
     */
    protected boolean getIsDisplayAtMouseHoverLocation() {
        return getFlag(ASSISTANT_DISPLAYATMOUSEHOVERLOCATION);
    }

    /**
     * Return the list of Element types that are assistance - limited
     * 
     * @return
     */
    protected List<IAcmeElementType> getTypesToAssign() {
        List<IAcmeElementType> types = new ArrayList<IAcmeElementType>();

        @SuppressWarnings("unchecked")
        IAcmeElementInstance<?, IAcmeElementType> model = (IAcmeElementInstance<?, IAcmeElementType>) getHost().getModel();

        // The limit setting names the candidates among the suitable types: all of them (the types
        // of the system's families), those an element of the system already has, or those with
        // a visualization of their own.
        String limit = AssistantPlugin.getDefault().getPluginPreferences().getString(DiagramAssistantPreferences.ASSISTANCE_LIMIT);
        for (IAcmeElementType type : ModelHelper.gatherSuitableTypes(model)) {
            if (DiagramAssistantPreferences.EXISTING_TYPES_LIMIT.equals(limit) && !isTypeOfSystemElement(type, model))
                continue;
            if (DiagramAssistantPreferences.VIS_LIMIT.equals(limit) && type.getUserData(VisualizationManager.KEY) == null)
                continue;
            types.add(type);
        }

        // remove all default types
        types.removeAll(DEFAULT_TYPES);

        // remove all declared types that have already been satisfied
        for (IAcmeElementTypeRef<IAcmeElementType> ref : model.getDeclaredTypes())
            if (ref.isSatisfied()) {
                // List.remove drops only the first matching entry, while removeAll above drops
                // every match.
                types.remove(ref.getElementType());
            }

        // remove all instantiated types that have already been satisfied
        for (IAcmeElementTypeRef<IAcmeElementType> ref : model.getInstantiatedTypes())
            if (ref.isSatisfied()) {
                types.remove(ref.getElementType());
            }

        return types;
    }

    /**
     * Returns true when an element of the system holding element declares the type.
     */
    private static boolean isTypeOfSystemElement(IAcmeElementType type, IAcmeElement element) {
        for (IAcmeElement e : ModelHelper.collectAllElements(ModelHelper.getAcmeSystem(element)))
            if (e instanceof IAcmeElementInstance && ModelHelper.declaresType((IAcmeElementInstance<?, ?>) e, type))
                return true;
        return false;
    }

    /**
     * Is the Point mouselocation in the hot zone?
     * 
     * @param mouseLocation
     * @return true if the mouseLocation is in the hot zone
     */
    protected boolean inHotZone(Point mouseLocation) {
        // Always true here, so showing depends only on the superclass check.
        return true;
    }

    /**
     * Init the AssistantDescriptors, if any were provided.
     */
    protected void initDescriptors() {

        if (m_descriptors.isEmpty())
            return;

        // Width is one action slot per descriptor plus a right margin. Height leaves
        // ASSISTANT_Y_OFFSET for the tail drawn in paintFigure. Example: 3 descriptors give
        // 3*30+10 = 100 by 22+10 = 32.
        int total =
                (ACTION_WIDTH_HGT * m_descriptors.size()) + ACTION_MARGIN_RIGHT;
        m_assistantFigure.setSize(total, ACTION_HEIGHT + ASSISTANT_Y_OFFSET);

        int x = ACTION_BUTTON_START_X;
        int y = ACTION_BUTTON_START_Y;

        for (AssistantDescriptor desc : m_descriptors) {
            AssistantLabelHandle handle = new AssistantLabelHandle(desc.getTracker(), desc.getIcon().getImage());

            Rectangle rect = new Rectangle();
            rect.setLocation(x, y);
            // Handles are laid out left to right in list order, at x = 5, 35, 65, and so on.
            // Descriptors from fillDescriptors therefore come before the ASSIGN ones.
            x += ACTION_WIDTH_HGT;
            rect.setSize(ACTION_WIDTH_HGT, 12);

            Label label = new Label();
            label.setText(desc.getTooltip());
            handle.setToolTip(label);
            handle.setPreferredSize(ACTION_WIDTH_HGT, ACTION_HEIGHT);

            handle.setBounds(rect);

            m_assistantFigure.add(handle);
            handle.addMouseMotionListener(this); // I don't know if this is necessary or not
            handle.addMouseListener(m_mouseListener);
        }
    }

    /**
     * Return true if the Assistant offset is set to the right hand side.
     */
    protected boolean isRightDisplay() {
        // Exact double comparison holds here because this class assigns the field only from the
        // two offset constants.
        if (ASSISTANT_X_OFFSET_RHS == m_myAssistantOffsetPercent)
            return true;
        return false;
    }

    /**
     * Populate the Descriptors with Instantiate and Assign Archetype actions
     * 
     */
    protected void populateDescriptors() {
        // clear the old ones
        m_descriptors.clear();

        // allow subclasses to add their own...
        fillDescriptors();

        // get the types that can be assigned to the model
        List<IAcmeElementType> types = getTypesToAssign();

        // add it to the list
        for (IAcmeElementType type : types) {
            // ASSIGN descriptors are appended after those from fillDescriptors and use each type's
            // small image.
            addDescriptor(type, VisualizationManager.getVisualization(type).getSmallImage(type), ElementAssistantModeT.ASSIGN);
        }

    }

    /**
     * Set the value of a bit flag
     * 
     * @param bit
     * @param value
     */
    private void setFlag(int bit, boolean value) {
        if (value)
            m_flags |= bit;
        else if (getFlag(bit)) {
            // XOR runs only after getFlag has confirmed the bit is set, so clearing can never turn
            // a bit on.
            m_flags = m_flags ^ bit;
        }
    }

    /**
     * Set the Assistant offset to me- On the left hand side. Do this if the Assistant is clipped by the viewport, or else if we don't want to have the
     * Assistant appear near the top-left border of a figure.
     */
    protected void setLeftHandDisplay() {
        m_myAssistantOffsetPercent = ASSISTANT_X_OFFSET_LHS;
    }

    /**
     * Set the Assistant offset to me- On the right hand side. Set it back to the default, if we've been clipped.
     */
    private void setRightHandDisplay() {
        m_myAssistantOffsetPercent = ASSISTANT_X_OFFSET_RHS;
    }

    /**
     * Remove the assistant figure and release its resources.
     */
    private void tearDownAssistant() {
        m_assistantFigure.removeMouseMotionListener(this);
        m_assistantFigure.removeMouseListener(m_mouseListener);

        IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);
        // The figure may never have been added, for example when no descriptors were found.
        if (null != m_assistantFigure.getParent())
            layer.remove(m_assistantFigure);
        m_assistantFigure = null;

        // also empty the list of descriptors
        m_descriptors.clear();

        // Resets the offset so the next show starts from the right-hand side and may fall back to
        // the left.
        setRightHandDisplay();

        // Dispose of the "disabled" images
        for (Image image : m_imagesToDispose)
            image.dispose();
        m_imagesToDispose.clear();
    }

    /**
     * Returns true if the Assistant frame would exceed the right border of the viewport.
     * 
     * @param position
     * @return
     */
    protected boolean willAssistantBeClipped(Point position) {
        Control ctrl = this.getHost().getViewer().getControl();

        if (ctrl instanceof FigureCanvas) {
            FigureCanvas canvas = (FigureCanvas) ctrl;
            Viewport vp = canvas.getViewport();
            Rectangle vpRect = vp.getClientArea();
            Dimension dim = m_assistantFigure.getSize();

            // Only the right edge is checked. Controls that are not a FigureCanvas never report
            // clipping.
            if (position.x + dim.width >= vpRect.x + vpRect.width)
                return true;
        }

        return false;
    }

    /**
     * 
     * Fill the descriptors with <code>AssistantDescriptor</code>s.
     * <p>
     * <b>Subclasses: Override me!</b>
     * </p>
     */
    protected void fillDescriptors() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see AssistantEditPolicy#hideAssistant()
     */
    @Override
    protected void hideAssistant() {
        // Null guard makes repeated hides harmless.
        if (null != m_assistantFigure) {
            tearDownAssistant();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.valrilor.ui.editor.diagram.assistants.policy.AssistantEditPolicy#isAssistant(java.lang.Object)
     */
    @Override
    protected boolean isAssistant(Object source) {
        if (!(source instanceof AssistantFigure) && !(source instanceof AssistantLabelHandle))
            return false;
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see AssistantEditPolicy#isAssistantShowing()
     */
    @Override
    protected boolean isAssistantShowing() {
        if (m_assistantFigure != null)
            return true;
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see AssistantEditPolicy#shouldShowAssistant()
     */
    @Override
    protected boolean shouldShowAssistant() {

        // make sure the superclass allows assistants to be shown in this context
        if (super.shouldShowAssistant() && inHotZone(getMouseLocation()))
            return true;
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see AssistantEditPolicy#showAssistant()
     */
    @Override
    protected void showAssistant(Point referencePoint) {

        // If the assistant is already showing, we don't need to do anything.
        if (null != m_assistantFigure && null != m_assistantFigure.getParent()) {
            return;
        }

        // populate the descriptors
        if (m_descriptors.isEmpty()) {

            populateDescriptors();

            // ask my subclass to create the assistant in the correct
            // configuration
            m_assistantFigure = createAssistantFigure(referencePoint);

            // fill the descriptors
            initDescriptors();

            // Nothing to offer: the figure is created but never added to the layer.
            if (m_descriptors.isEmpty()) {
                // no assistant to show
                return;
            }

        }

        // update the current mouse location
        m_assistantFigure.addMouseMotionListener(this); // possible that we never get this event, do to transparent?
        m_assistantFigure.addMouseListener(m_mouseListener);

        // Explode the assistant to view
        IFigure layer = getLayer(LayerConstants.HANDLE_LAYER);

        // Add the assistant to the figure
        layer.add(m_assistantFigure);
        // With no reference point, the host's centre is used.
        if (null == referencePoint)
            referencePoint = getHostFigure().getBounds().getCenter();
        Point thePoint = getAssistantPosition(referencePoint);
        m_assistantFigure.setLocation(thePoint);
        // Auto-hides after 2000 ms unless the superclass asks to keep it visible.
        if (!shouldAvoidHidingAssistant())
            hideAssistantAfterDelay(2000);

    }

    /**
     * Rebuild the descriptors of a showing assistant and reposition it.
     */
    protected void resetAssistant() {

        // Nothing to reset without an assistant.
        if (null == m_assistantFigure) {
            return;
        }
        // Remove all the descriptors and the assistant
        if (m_assistantFigure.getParent() != null) {
            // Drops the old handles. Their cached disabled images stay in m_imagesToDispose until
            // teardown.
            m_assistantFigure.removeAll();

            // Repopulate the descriptors and the assistant
            populateDescriptors();
            initDescriptors();

            // Set location...
            Point thePoint = getAssistantPosition(m_assistantFigure.getLocation());
            m_assistantFigure.setLocation(thePoint);
            m_assistantFigure.repaint();
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.valrilor.ui.editor.diagram.assistants.policy.AssistantEditPolicy#mouseEntered(org.eclipse.draw2d.MouseEvent)
     */
    @Override
    public void mouseEntered(MouseEvent me) {
        super.mouseEntered(me);
        // Now, make the Assistant opaque
        if (null == m_assistantFigure)
            return;

        // getChildren holds only direct children, which are the action handles. Entering any of
        // them also makes the assistant opaque.
        if (me.getSource() == m_assistantFigure
                || (null != m_assistantFigure && (m_assistantFigure.getChildren().contains(me.getSource()))))
            m_assistantFigure.setTransparent(false);
        else
            if (null != m_assistantFigure)
                m_assistantFigure.setTransparent(true);

    }

}
