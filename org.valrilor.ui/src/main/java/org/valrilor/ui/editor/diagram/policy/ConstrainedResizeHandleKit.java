package org.valrilor.ui.editor.diagram.policy;

import static org.eclipse.draw2d.PositionConstants.EAST;
import static org.eclipse.draw2d.PositionConstants.EAST_WEST;
import static org.eclipse.draw2d.PositionConstants.NONE;
import static org.eclipse.draw2d.PositionConstants.NORTH;
import static org.eclipse.draw2d.PositionConstants.NORTH_EAST;
import static org.eclipse.draw2d.PositionConstants.NORTH_SOUTH;
import static org.eclipse.draw2d.PositionConstants.NORTH_WEST;
import static org.eclipse.draw2d.PositionConstants.SOUTH;
import static org.eclipse.draw2d.PositionConstants.SOUTH_EAST;
import static org.eclipse.draw2d.PositionConstants.SOUTH_WEST;
import static org.eclipse.draw2d.PositionConstants.WEST;

import java.util.List;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.ui.editor.diagram.figure.RoleDecoration;
import org.valrilor.ui.editor.diagram.figure.RoleFigure;
import org.valrilor.ui.editor.diagram.part.PortEditPart;
import org.valrilor.ui.editor.diagram.part.RoleEditPart;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.RelativeHandleLocator;
import org.eclipse.gef.handles.ResizableHandleKit;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;

/**
 * The <code>ConstrainedResizeHandleKit</code> provides utility methods for creating
 * <code>GEF</code> resize handles that are constrained. Based on the
 * <code>GEF</code> {@link ResizableHandleKit}, it only adds the edge and corner handles that the
 * element's visualization allows to be resized.
 * <br><br>
 * The <code>ConstrainedResizeHandleKit</code> also implements roles by providing a custom
 * {@link RoleHandleLocator} which places the handles around the role decoration, taking
 * into account the current rotation that may have been applied to it.
 */
public class ConstrainedResizeHandleKit {

    /**
     * The <code>RoleHandleLocator</code> is a custom {@link RelativeHandleLocator} that is used to
     * place handles around the <code>Role</code> shape, rotated along with the role decoration.
     */
    public static class RoleHandleLocator extends RelativeHandleLocator {

        // The relative X and Y offsets from the owner figure.
        private double relativeY, relativeX;

        /**
         * Constructor for <code>RoleHandleLocator</code>.
         *
         * @param role Owning <code>RoleDecoration</code>.
         * @param location The relative location of this resize handle.
         */
        public RoleHandleLocator (RoleDecoration role, int location) {
            super (role, location);
            // Masks out the vertical part of the direction. NORTH maps to the top edge (0), SOUTH
            // to the bottom (1), and anything else to the middle (.5). For example, NORTH_EAST
            // gives relativeY 0 and relativeX 1.
            switch (location & NORTH_SOUTH) {
            case NORTH:
                relativeY = 0;
                break;
            case SOUTH:
                relativeY = 1;
                break;
            default:
                relativeY = .5;
                break;
            }
            switch (location & EAST_WEST) {
            case WEST:
                relativeX = 0;
                break;
            case EAST:
                relativeX = 1;
                break;
            default:
                relativeX = .5;
                break;
            }
        }

        // places the handle on the unrotated bounds and then rotates it about the center
        // by the rotation of the role decoration
        @Override
        public void relocate (IFigure target) {
            RoleDecoration reference = (RoleDecoration) getReferenceFigure ();

            // Take the bounds of the role, shrunk by one so that they can be translated without rounding issues.
            Rectangle targetBounds = new PrecisionRectangle (getReferenceBox ().getResized (-1, -1));

            // translate the reference bounds into the coordinate system of the handle
            reference.translateToAbsolute (targetBounds);
            target.translateToRelative (targetBounds);

            // restore the original size
            targetBounds.resize (1, 1);

            // The center is taken after translating and restoring the size. It is therefore in the
            // handle's coordinates and pivots on the true middle of the role.
            PrecisionPoint center = new PrecisionPoint (targetBounds.getCenter ());

            // The handle size is read before the bounds are overwritten, because it is needed both
            // for setSize and for centering below.
            Dimension targetSize = target.getPreferredSize ();
            // move to the relative position of the handle on the unrotated bounds
            targetBounds.x += (int) (targetBounds.width * relativeX);
            // Puts the handle's top-left on the relative point, truncating to int. For example,
            // bounds of 40x20 at relativeX 1 and relativeY .5 shift by (40, 10).
            targetBounds.y += (int) (targetBounds.height * relativeY);
            targetBounds.setSize (targetSize);

            // The rotation is added to an atan2 angle, so it must be in radians.
            double rotation = reference.getRotation ();
            // angle of the handle position around the center, including the rotation
            double theta = Math.atan2 (targetBounds.y - center.y, targetBounds.x - center.x) + rotation;
            // distance from the center to the handle position
            double r = targetBounds.getLocation ().getDistance (center);

            // place the handle, centered, at the rotated position
            targetBounds.x = (int) (center.x + r * Math.cos (theta) - (targetSize.width + 1) / 2);
            // (size + 1) / 2 is integer division, so a 7-pixel handle is pulled back 4 pixels and
            // sits centered on the rotated point.
            targetBounds.y = (int) (center.y + r * Math.sin (theta) - (targetSize.height + 1) / 2);

            target.setBounds (targetBounds);
        }

    }

    /**
     * The RoundResizeHandle is a special resize handle which is drawn as a circle with a color and border
     * that are varied according to the selection state.
     *
     */
    public static class RoundResizeHandle extends AbstractHandle {

        /**
         * Stays NONE unless the direction constructor sets it. createDragTracker passes it to
         * ResizeTracker.
         */
        private int cursorDirection = NONE;
        /**
         * Pixel size for both width and height. RoleHandleLocator centers the handle using this
         * preferred size.
         */
        protected static final int DEFAULT_HANDLE_SIZE = 7;

        /**
         * Constructs a new Handle with no owner.  The locator should be set later.
         */
        public RoundResizeHandle() {
            init();
        }

        /**
         * Constructs a new Handle for the specified owner and with the given locator.
         *
         * @param owner The owning editpart
         * @param loc The Handle's locator
         */
        public RoundResizeHandle(GraphicalEditPart owner, Locator loc) {
            super(owner, loc);
            init();
        }

        /**
         * Constructs a new Handle with the specified owner, locator, and cursor.
         *
         * @param owner The owning editpart
         * @param loc The Handle locator
         * @param c The Cursor to displayed upon hover
         */
        public RoundResizeHandle(GraphicalEditPart owner, Locator loc, Cursor c) {
            super(owner, loc, c);
            init();
        }

        /**
         * Constructs a new Handle with the specified owner and direction.  The direction
         * determines both the Locator position and the cursor to display.
         *
         * @param owner The owning editpart
         * @param direction The direction location of this Handle
         */
        public RoundResizeHandle(GraphicalEditPart owner, int direction) {
            init();
            setOwner(owner);
            // This constructor always uses a plain RelativeHandleLocator. Role handles need the
            // Locator constructor with a RoleHandleLocator instead.
            setLocator(new RelativeHandleLocator(owner.getFigure(), direction));
            setCursor(Cursors.getDirectionalCursor(direction));
            cursorDirection = direction;
        }

        /**
         * Returns the border color for this Handle.  If the Handle is the primary selection,
         * then the color is White, otherwise it is Black.
         *
         * @return org.eclipse.swt.graphics.Color
         */
        protected Color getBorderColor() {
            // The border is the inverse of the fill color, so the circle's outline always
            // contrasts with its interior.
            return isPrimary() ? ColorConstants.white : ColorConstants.black;
        }

        /**
         * Returns the fill color for this Handle.  If the Handle is the primary selection,
         * then the color is Black, otherwise it is White.
         *
         * @return org.eclipse.swt.graphics.Color
         */
        protected Color getFillColor() {
            return isPrimary() ? ColorConstants.black : ColorConstants.white;
        }

        protected void init() {
            setPreferredSize(new Dimension(DEFAULT_HANDLE_SIZE, DEFAULT_HANDLE_SIZE));
        }

        /**
         * @see org.eclipse.gef.handles.AbstractHandle#createDragTracker()
         */
        protected DragTracker createDragTracker() {
            return new ResizeTracker(getOwner(), cursorDirection);
        }

        /**
         * Returns <code>true</code> if this Handle's owner is the primary selection.
         *
         * @return <code>true</code> if this Handle's owner is the primary selection
         */
        protected boolean isPrimary() {
            if (getOwner().getSelected() == EditPart.SELECTED_PRIMARY) {
                return true;
            }
            return false;
        }

        /**
         * Paints the Drawable.  The Drawable is drawn as a Circle.
         *
         */
        public void paintFigure(Graphics g) {
            Rectangle r = getBounds();
            // Shrinks by one so the oval outline fits inside the bounds. The rectangle is modified
            // in place, so it is expanded back in finally even if painting throws.
            r.shrink(1, 1);
            try {
                g.setBackgroundColor(getFillColor());
                g.fillOval(r.x, r.y, r.width, r.height);
                g.setForegroundColor(getBorderColor());
                g.drawOval(r.x, r.y, r.width, r.height);
            } finally {
                r.expand(1, 1);
            }
        }
    }

    /**
     * Default constructor.
     */
    public ConstrainedResizeHandleKit () {
        super ();
    }

    /**
     * Add the resize handles to the figure, together with a move handle for non-role elements.
     *
     * @param part The element to which the handles will be attached
     * @param handles The list to which the handle are to be added
     */
    @SuppressWarnings("unchecked")
    public static void addHandles(GraphicalEditPart part, List handles) {
        // Roles get no move handle, only the resize handles their visualization allows.
        if (part instanceof RoleEditPart) {
            // if part is a role create resize handles
            createResizeHandles(part, handles);
        } else if (part.getModel() instanceof IAcmeElement) {
            // other Acme elements get a move handle and the resize handles
            ResizableHandleKit.addMoveHandle(part, handles);
            // Move handle first, then the resize handles. If there is no visualization, only the
            // move handle is added.
            createResizeHandles(part, handles);
        } else {
            // otherwise, let somebody else handle them
            ResizableHandleKit.addHandles(part, handles);
        }
    }
    /**
    * Create resize handles for a given <code>GraphicalEditPart</code> based on its
    * <code>ElementVisualization</code>.
    *
    * @param part The element to which the handles will be attached
    * @param handles the list to which the handles are to be added
    */
    @SuppressWarnings("unchecked")
    private static void createResizeHandles(GraphicalEditPart part, List handles) {
        // The model is cast to IAcmeElement, so this must only be called for parts whose model is
        // one. A null visualization adds no resize handles at all.
        ElementVisualization vis = VisualizationManager.getVisualization((IAcmeElement) part.getModel());
        if (vis != null) {
            if (vis.canResizeHeight()) {
                // height can be resized: top and bottom handles
                handles.add(createHandle(part,NORTH));
                handles.add(createHandle(part,SOUTH));
            }
            if (vis.canResizeWidth()) {
                // width can be resized: right and left handles
                handles.add(createHandle(part,EAST));
                handles.add(createHandle(part,WEST));
            }
            // Corner handles resize both dimensions, so they appear only when width and height are
            // both resizable.
            if (vis.canResizeHeight() && vis.canResizeWidth()) {
                // corner handles only if both can be resized
                handles.add(createHandle(part,SOUTH_EAST));
                handles.add(createHandle(part,SOUTH_WEST));
                handles.add(createHandle(part,NORTH_WEST));
                handles.add(createHandle(part,NORTH_EAST));
            }
        }
    }

    /**
     * Creates a RoundResizeHandle for the given direction and edit part owner.  The Locator
     * for the RoundResizeHandle depends on what the owner is -- a RoleHandleLocator for roles,
     * otherwise a RelativeHandleLocator.
     * @param owner The owning EditPart
     * @param direction The direction location of this Handle
     * @return The created Handle.
     */
    public static Handle createHandle(GraphicalEditPart owner, int direction) {
        RoundResizeHandle handle = null;

        // Check owner type
        if (owner instanceof RoleEditPart) {
            // if role then delegate responsibility
            RoleFigure roleView = (RoleFigure) owner.getFigure();
            RoleDecoration decoration = roleView.getDecoration();
            // The owner's figure must be a RoleFigure. The locator follows the decoration's
            // rotation rather than the figure's bounds.
            handle = new RoundResizeHandle(owner, new RoleHandleLocator(decoration, direction));
        } else {
            handle = new RoundResizeHandle(owner, direction);
        }

        ResizeTracker tracker = null;
        if (owner instanceof PortEditPart) {
            // If owner is a port, create a port resize tracker
            tracker = new ResizePortTracker(owner, direction);
        } else if (owner instanceof RoleEditPart) {
            // If owner is a role, create a role resize tracker
            tracker = new ResizeRoleTracker((RoleEditPart) owner, direction);
        } else {
            // Otherwise, use the default ResizeTracker.
            tracker = new ResizeTracker(owner, direction);
        }
        // The tracker set here is the one used, in place of the one createDragTracker would build.
        // This gives ports and roles their own resize trackers.
        handle.setDragTracker(tracker);

        return handle;
    }
}
