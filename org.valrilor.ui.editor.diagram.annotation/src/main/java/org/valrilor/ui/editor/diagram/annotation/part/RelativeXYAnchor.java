/*
 * Anchors a connection at a fixed point given in the coordinates of the passed figure's parent.
 * That parent is reported as the owner, and the reference point equals the anchor location.
 */
package org.valrilor.ui.editor.diagram.annotation.part;

import org.eclipse.draw2d.ConnectionAnchorBase;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

public class RelativeXYAnchor extends ConnectionAnchorBase {
        private final IFigure _parent;
        private final Point   _location;

        public RelativeXYAnchor (IFigure parent, Point location) {
            // The parent is kept rather than the figure itself, and the point is copied so later
            // changes to the caller's Point do not move the anchor.
            _parent = parent.getParent ();
            _location = location.getCopy ();
        }

        /**
         * The stored location, converted from parent to absolute coordinates, whatever the
         * reference point.
         */
        public Point getLocation (Point reference) {
            Point copy = _location.getCopy ();
            _parent.translateToAbsolute (copy);
            return copy;
        }

        public IFigure getOwner () { return _parent; }

        public Point getReferencePoint () {
            return getLocation (_location);
        }
}
