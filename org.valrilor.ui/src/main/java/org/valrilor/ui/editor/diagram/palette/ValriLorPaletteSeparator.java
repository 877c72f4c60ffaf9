package org.valrilor.ui.editor.diagram.palette;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.gef.palette.PaletteEntry;

/**
 * ValriLorPaletteSeparator is a version of the palette separator that maintains a list of palette entries which it manages <br>
 * 
 * <code>ValriLorPaletteSeparator</code>
 */
public class ValriLorPaletteSeparator extends PaletteEntry {

  public static final String PROPERTY_OPEN = "Open";

  protected List _manages = new LinkedList();

  protected boolean open = true;

  /**
   * @return boolean Returns status of the separator
   */
  public boolean isOpen() {
    return open;
  }

  /**
   * @param open The open to set.
   */
  public void setOpen( boolean open ) {
    // No change means no event, and managed entries keep their current visibility.
    if ( open == this.open ) return;
    this.open = open;
    Iterator iter = _manages.iterator();
    while ( iter.hasNext() ) {
      PaletteEntry e = (PaletteEntry) iter.next();
      // Managed entries take the new visibility before listeners hear of the change.
      e.setVisible( open );
    }
    // The old value is the negation of the new one, since unchanged values returned early.
    listeners.firePropertyChange( PROPERTY_OPEN, !open, open );
  }

  /**
   * public constructor for the separator class
   *
   * @param id
   * @param label
   */
  public ValriLorPaletteSeparator( String id, String label ) {
    super( label, "", new Integer( 1 ) );
    setId( id );
    setLabel( label );
  }

  /**
   * Adds a palette entry to the list of managed entries
   * 
   * @param entry Entry to be managed
   */
  public void addManaged( PaletteEntry entry ) {
    _manages.add( entry );
  }

  public void addAllManaged( List l ) {
    _manages.addAll( l );
  }

  /**
   * Removes a palette entry from the list of managed entries
   * 
   * @param entry Entry to be unmanaged
   */
  public void removeManaged( PaletteEntry entry ) {
    _manages.remove( entry );
  }

  /**
   * Removes all entries from the managed list.
   */
  public void clearManaged() {
    _manages.clear();
  }

  /**
   * @return The list of managed entries
   */
  List getManaged() {
    // Returns the live list, so changes made through it alter the managed set.
    return _manages;
  }
}
