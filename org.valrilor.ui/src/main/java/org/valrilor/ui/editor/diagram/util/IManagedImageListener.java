package org.valrilor.ui.editor.diagram.util;

/**
 * Listener interface for notification of a ManagedImage being disposed.
 * 
 * @see ManagedImage
 * 
 */
public interface IManagedImageListener {

	/**
	 * called when the managed image is disposed.
	 * 
	 * @param managedImage the ManagedImage that has been disposed.
	 */
	public void imageDisposed(ManagedImage managedImage);
}
