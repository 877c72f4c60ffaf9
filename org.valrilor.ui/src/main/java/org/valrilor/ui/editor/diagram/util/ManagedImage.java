package org.valrilor.ui.editor.diagram.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.valrilor.ui.Debug;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;

/**
 *
 *
 * Provides a managed image. 
 * 
 * As long as the same image is used in multiple places, ManagedImage ensures
 * that the image is not disposed until a similar number of calls to dispose()
 * has been made.
 * 
 * Each 'user' of the image must call dispose() once and only once.
 * 
 * CALLING ANY OPERATION ON AN IMAGE   FROM THE MANAGED IMAGE WHICH MODIFIES 
 * THE BASE IMAGE RESULTS IN UNSPECIFIED BEHAVIOR. DO NOT CALL dispose() ON
 * THE BASE IMAGE.
 *
 * @see #dispose(Object)
 */
public class ManagedImage {
	
	/**
	 * a map of image keys to the managed image that they map to.
	 */
	private static final Map<String, ManagedImage> IMAGES = new HashMap<String, ManagedImage>();
	
	/**
	 * the base image managed by this class
	 */
	private Image _image;
	
	/**
	 * the number of references to this image
	 */
	private int _references = 0;
	
	/**
	 * the list of references
	 */
	private Set _referencers = new HashSet();
	
	/**
	 * the entity that created the image
	 */
	private Object _creator;
	
	/**
	 * is the image disposed.
	 */
	private boolean isDisposed = false;
	
	private Set<IManagedImageListener> _listeners = new HashSet<IManagedImageListener>();

	private Set<String> keys = new HashSet<String>();	
	
	/**
	 * Stores this image in the Map by its key. This is needed in order to handle dynamic images.
	 * 
	 * Typically this is either the file path or the style name.
	 * 
	 * @param key
	 */
	public void store(String key) {
		// If another image that is still live holds this key, that image gives up the key first,
		// so its own key set no longer lists it and its later dispose cannot remove this entry.
		ManagedImage mI = IMAGES.get(key);
		if(mI != null && !mI.getImage().isDisposed()) {
			Debug.errorln("ManagedImage.put: Replacing an existing image!");
			mI.unstore(key);
		}
		keys.add(key);
		IMAGES.put(key, this);
	}
	
	private void unstore(String key) {
		IMAGES.remove(key);
		keys.remove(key);
	}
	
	/**
	 * Returns null for an unknown key or for an image whose base image was disposed, and drops
	 * that stale entry from the shared map.
	 */
	public static ManagedImage get(String key) {
		ManagedImage ret = IMAGES.get(key);
		if(ret == null || ret.getImage().isDisposed()) {
			ret = null;
			IMAGES.remove(key);
		}
		return ret;
	}
	
	/**
	 * Like get, this also evicts an entry whose base image is already disposed and reports it as
	 * absent.
	 */
	public static boolean containsKey(String key) {
		ManagedImage ret = IMAGES.get(key);
		if(ret != null && ret.getImage().isDisposed()) {
			IMAGES.remove(key);
			return false;
		}
		//If it is not null then there must be a ManagedImage object there.
		if(ret != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * A new ManagedImage. 
	 * 
	 * (take note that the constructor specifies the image creator, also the 
	 * creator need not be the entity that disposes the image)
	 * 
	 * @param image - the underlying image 
	 * @param creator - the entity that created the image
	 */
	public ManagedImage(Image image,Object creator) {
		this._image = image;
		// The creator counts as the first reference, so a new image starts at one reference and
		// the creator must also call dispose() once.
		_references++;
		this._creator = creator;
		_referencers.add(creator);
		// A creator that is also a listener is registered automatically and is told when the base
		// image is disposed.
		if (creator instanceof IManagedImageListener) {
			_listeners.add((IManagedImageListener)creator);
		}
	}
	
	
	/**
	 * Disposes a this object. A managed image should only be 
	 * disposed once by any single entity that references it.
	 * 
	 * The base image is not disposed until ALL referencers of this image have disposed
	 * it.
	 * 
	 * So, each thing that requests a reference to this image (which is disposable), is
	 * responsible for disposing the image once when it is ready for the image to be
	 * disposed.
	 * 
	 * @param disposer - the entity that wishes to dispose the image
	 * @throws IllegalStateException - if the disposer does not reference this image
	 */
	public void dispose(Object disposer) {
		
		//check the required steps to ensure that the image can be disposed
		if(_referencers.contains(disposer)) {
			// The count and the referencer set change together; reference() refuses duplicates, so
			// the count always equals the set size.
			_references --;
			_referencers.remove(disposer);
		} else {
			// A second dispose() by the same entity also lands here, because the first call
			// removed it from the referencers.
			Debug.warnln("The object"+disposer.toString()+" attempted to dispose a managedImaget that it did not reference.");
			throw new IllegalStateException("The object"+disposer.toString()+" attempted to dispose a managedImaget that it did not reference.");
		}
		
		//now, we have the go ahead to dispose the image
		//if there is no one left to dispose it
		if(_references == 0) {
			// The flag is set before listeners run, so any reference() from then on, even from a
			// listener, throws ImageDisposedException.
			isDisposed = true;
			// Every key is removed before the base image is disposed, so get() can no longer hand
			// out this image.
			for(String key : keys) {
				IMAGES.remove(key);
			}			
			this._image.dispose();
			fireImageDisposed();
			return;
		}
	}
	
	/**
	 * Adds a reference to this base image.
	 * 
	 * @param referencedBy - the object referencing the image
	 * @throws ImageDisposedException - if the image is disposed
	 * @throws IllegalStateException - if the referencedBy object already referenced 
	 * 								   this image
	 */
	public void reference(Object referencedBy) throws ImageDisposedException {
		// Checked before the duplicate test, so a disposed image always reports disposal.
		if(this.isDisposed) throw new ImageDisposedException("This Managed Image has been disposed.");
		
		if(this._referencers.contains(referencedBy)) {
			Debug.errorln("ManagedImage.reference: image is already referenced by "+referencedBy);
			
			throw new IllegalStateException("The object"+referencedBy.toString()+" attempted to reference a managedImaget that it already referenced.");
		}
		
		_references ++;
		_referencers.add(referencedBy);
	}
	
	/**
	 * @see org.eclipse.swt.graphics.Image#getBackground()
	 */   
	public Color getBackground() {
		return _image.getBackground();
	}   

	/**
	 * @see org.eclipse.swt.graphics.Image#getBounds()
	 */   
	public Rectangle getBounds() {
		return _image.getBounds();
	}   

	/**
	 * @see org.eclipse.swt.graphics.Image#getImageData()
	 */   
	public ImageData getImageData() {
		return _image.getImageData();
	}   

	/**
	 * @see org.eclipse.swt.graphics.Image#isDisposed()
	 */   
	public boolean isDisposed() {
		return _image.isDisposed();
	}   

	/**
	 * @see org.eclipse.swt.graphics.Image#setBackground(org.eclipse.swt.graphics.Color)
	 */	
	public void setBackground(Color color) {
		_image.setBackground(color);
	}	

	/**
	 * @see org.eclipse.swt.graphics.Image#toString()
	 */		
	public String toString() {
		return _image.toString();
	}		   
	
	/**
	 * @return the underlying image
	 */
	public Image getImage() {
		return _image;		
	}
	
	public void addListener(IManagedImageListener l) {
		_listeners.add(l);
	}
	
	public void removeListener(IManagedImageListener l) {
		_listeners.remove(l);
	}
	
	protected void fireImageDisposed() {
		// Listeners are notified from a copy so they may remove themselves during notification.
		Set<IManagedImageListener> listeners = new HashSet<IManagedImageListener>(_listeners);
		for (IManagedImageListener l : listeners) {
			l.imageDisposed(this);
		}
	}
	
}
