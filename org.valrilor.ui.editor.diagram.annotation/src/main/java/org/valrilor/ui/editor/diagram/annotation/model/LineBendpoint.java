package org.valrilor.ui.editor.diagram.annotation.model;

import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.geometry.Point;

/**
 * The implementation of a bendpoint which is independent of its parent connection.
 */
public class LineBendpoint implements Bendpoint {

    /**
     * Null until setLocation is called. The point is stored and returned as the same instance,
     * never copied.
     */
    private Point _location;

    /*
     * (non-Javadoc)
     * @see org.eclipse.draw2d.Bendpoint#getLocation()
     */
    public Point getLocation() {
	return _location;
    }

    public void setLocation(Point newLocation) {
	_location = newLocation;
    }
}
