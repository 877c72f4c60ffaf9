/*
 * Pairs a draw2d Rectangle, which is null when none is given, with an int status of ENABLED (0) or
 * DISABLED (1).
 */
package org.valrilor.ui.editor.diagram.style;

import org.eclipse.draw2d.geometry.Rectangle;

public class Location {
	public static final int DISABLED = 1;	
	public static final int ENABLED = 0;
	
	private Rectangle _rectangle = null;
	private int    _status = ENABLED;

	public Location(Rectangle rect) {
		_rectangle = rect;
		_status = ENABLED;
	}
	
	public Location() {
		_status = ENABLED;
	}
	
	public Rectangle getRectangle() {
		return _rectangle;
	}
	
	public int getStatus() {
		return _status;
	}
	
	public void setRectangle(Rectangle _rectangle) {
		this._rectangle = _rectangle;
	}
	
	/**
	 * Any int is accepted; nothing limits the value to the two constants.
	 */
	public void setStatus(int _status) {
		this._status = _status;
	}
	
}
