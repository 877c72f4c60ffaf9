package org.valrilor.ui.util;

import org.valrilor.ui.AcmeUIPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Provides hover help support for a control in the form of a popup window with
 * an image and some text.
 * 
 * The hover help control opens a popup window showing image and text information,
 * when the mouse hovers over the control.  Once the popup is being shown, it will disappear when the user 
 * "mouseExit"s either the Table item or the popup window itself.  If the user "mouseEnter"s the popup,
 * the popup stays open so that the user can interact with it.
 * 
 */
public class HoverHelp
{
    /**
     * The control that will use hover help.
     */
    private Control _tipControl;
    /**
     * The bounds of the item hovered over
     */
    private Rectangle m_itemBounds;
    /**
     * The horizontal offset of the balloon label arrow
     */
    private int arrowOffset = 10;
    /**
     * The width of the balloon label arrow
     */
    private int arrowWidth = 8;
    /**
     * The height of the balloon label arrow
     */
    private int arrowHeight= 10;


    /**
     * The nested MouseListener class.  MouseListeners,and methods for "mouseDown"
     * "mouseUp", "mouseEnter" and "mouseExit" MouseListener events..
     *
     */
    class HoverShell implements MouseListener, MouseTrackListener
    {
        /**
         * Whether we are currently processing a MouseTrackListener.mouseExit
         * event in which the mouse exited THROUGH the popup shell, rather
         * than through the parent control -- if so the popup is to remain open.
         */
        private boolean m_avoidHiding = false;
        
        /**
         * The shell used to render the tip information.
         */
        Shell m_tipShell;

        /**
         * Either and ITipInformer or an ITipControlProvider
         */
        Object m_informer;

        /**
         * Don't care about double clicks
         * @see org.eclipse.swt.events.MouseListener#mouseDoubleClick(org.eclipse.swt.events.MouseEvent)
         */
        public void mouseDoubleClick(MouseEvent e)
        {            
        }

        /**
         * When the mouse goes down, we want to tear down the popup.
         * @see org.eclipse.swt.events.MouseListener#mouseDown(org.eclipse.swt.events.MouseEvent)
         */
        public void mouseDown(MouseEvent e)
        {
            // Disposes the popup unless the pointer left the control into the popup; a click
            // inside the popup also reaches here because the shell registers this listener.
            tearDownShell();
        }

        /**
         * Don't care about a mouse up.
         * @see org.eclipse.swt.events.MouseListener#mouseUp(org.eclipse.swt.events.MouseEvent)
         */
        public void mouseUp(MouseEvent e)
        {
            
        }
        
        /**
         * If the mouse comes back into the control, clear the 'avoid hiding' variable.
         * @see org.eclipse.swt.events.MouseTrackListener#mouseEnter(org.eclipse.swt.events.MouseEvent)
         */
        public void mouseEnter(MouseEvent e)
        {
            // Reaching the control again cancels any pending hold-open state, so the next
            // exit can close the popup. Entering the popup keeps it.
            if (e.widget != this.m_tipShell)
                this.m_avoidHiding = false;
        }
        
        /**
         * If the mouse goes out of the control, then we may need to take it down.  But 
         * if the mouse has exited the parent control *into* the popup window, then we
         * need to know that we want to avoid taking down the popup.
         * @see org.eclipse.swt.events.MouseTrackListener#mouseExit(org.eclipse.swt.events.MouseEvent)
         */
        public void mouseExit(MouseEvent e)
        {
        	if (this.m_tipShell != null)
        	{
        		// Shell bounds are in display coordinates, so the event point must be converted
        		// before testing containment.
        		Rectangle bounds = this.m_tipShell.getBounds();
        	
        		// need to convert to display coordinates because thats what Rectangle.contains(...) works with
        		Point p = new Point(e.x,e.y);
        		if (e.widget instanceof Control)
        		{
        			// Events from the popup shell itself convert relative to the shell, so the
        			// same test works for exits from either widget.
        			p = ((Control)e.widget).toDisplay(p);
        		}
        	
        		// Checked by the timer below: if the pointer crossed into the popup, the
        		// delayed teardown does nothing.
        		this.m_avoidHiding = bounds.contains(p);
        	}
        	
            // so, the parent exited, but it may be because it instantaneously exited the
            // parent control and entered the popup -- we want to take the control down in an
            // instant, but if we're exiting through the tip, then we need to wait until the
            // mouse exits the tip ...
            
            // schedule a runnable to run in about 1/2 second so we have 
            // time to react to mouse events  ...
            _tipControl.getDisplay().timerExec(500, new Runnable()
            {
                // Runs on the UI thread about 500 ms later; by then mouseEnter may have cleared
                // the hold-open flag, which lets the popup close.
                public void run()
                {
                    tearDownShell();
                }
            });

        }
        
        /**
         * Take down the popup, but only if we're not trying to avoid hiding.
         * Also set the 'avoid hiding' var to false for good measure.
         */
        private void tearDownShell()
        {
        	// this code will not run if we're trying to avoid hiding ...
        	if (!this.m_avoidHiding)
        	{
                // Guards against repeated teardown: several timers can be queued and the shell may
                // already be disposed and nulled.
                if (m_tipShell != null && m_tipShell.isVisible())
                {
                    m_tipShell.setVisible(false);
                    m_tipShell.dispose();
                    m_tipShell = null;
                    // The flag is already false inside this branch; resetting keeps the state
                    // consistent if the guard above ever changes.
                    this.m_avoidHiding = false;
                }
        	}           
        }
    	
        /**
         * When the mouse hovers over a table item, pop up a tip shell.
         * @see org.eclipse.swt.events.MouseTrackListener#mouseHover(org.eclipse.swt.events.MouseEvent)
         */
        public void mouseHover(MouseEvent event)
        {
            // Only Table controls produce a popup; hovering over any other widget is ignored.
            Display display = _tipControl.getDisplay();
            Point p = new Point(event.x,event.y);
            Widget widget = event.widget;
            
            // the tip shell content depends upon what we're hovering over ..
            if (widget instanceof Table)
            {
                Table table = (Table) widget;
                // The event point is relative to the table, which is what getItem expects.
                TableItem item = table.getItem(p);
                if (item == null) return; // not hovering over any item
                if (item.getData() instanceof ITipInformer)
                {
                    ITipInformer informer = (ITipInformer) item.getData();
                    
                    // we may be re-entering the table, but hovering over a different item
                    // than the one in the popup.  if so, we tear down the other shell and
                    // build a new one for the item we've just entered
                    if (this.m_informer != null && this.m_informer != informer)
                    {
                        // Clears the popup for the previous item so a new one can be built; this
                        // is skipped while the hold-open flag is set.
                        tearDownShell();
                    }
                    
                    // At most one popup exists at a time; hovering again over the same item keeps
                    // the existing one.
                    if (m_tipShell != null) return; // we're already hovering
                    
                    // if there's information to be displayed (through a label or an image or text)
                    // then lets construct a model-less shell to build within it ...
                    if (informer.hasTipInformation())
                    {
                        // remember who informed us so that we can tear it down if necessary ...
                        this.m_informer = informer;

                        // Create and display the shell ...
                        this.m_tipShell = new Shell(display, SWT.ON_TOP);
                        
                        // establish the background and foreground colours, set the window's layout
                        // and create the controls used to display text and/or image information
                        Color bg = display.getSystemColor(SWT.COLOR_INFO_BACKGROUND);
                        // Both the label and the text also get this colour below, so the whole
                        // popup shares one background.
                        m_tipShell.setBackground(bg);
                        // Two columns put the image on the left and the text on the right.
                        GridLayout gridLayout = new GridLayout(2,false);
                        gridLayout.marginHeight = 2;
                        gridLayout.marginWidth  = 2;
                        m_tipShell.setLayout(gridLayout);
                        Label tipLabel = new Label(m_tipShell, SWT.NONE);
                        // The label is always created, even with no image, so the text stays in
                        // the second column.
                        tipLabel.setText("");
                        if (informer.getTipImage() != null)
                            tipLabel.setImage(informer.getTipImage());
                        Text tipText = new Text(m_tipShell, SWT.WRAP | SWT.MULTI);
                        if (informer.getTipInformation() != null)
                            tipText.setText(informer.getTipInformation());
                        tipLabel.setBackground(bg);
                        tipText.setBackground(bg);
                        tipText.setForeground(display.getSystemColor(SWT.COLOR_INFO_FOREGROUND));
                        
                        // get the tip shell to display itself next to the current mouse position ...
                        m_tipShell.pack();
                        // Converted relative to the hovered control; this matches table
                        // coordinates because the hovered widget is a Table.
                        Point location = _tipControl.toDisplay(p);
                        setHoverLocation(m_tipShell, location);
                        m_tipShell.setVisible(true);
                        
                        // stash the bounds of the table item we're hovering over in the event that data for it is 
                        // shown by the editor ...
                        Rectangle itemBounds = item.getBounds();
                        
                        // Converted to display coordinates so the stored bounds can be compared
                        // with other screen positions without knowing the table.
                        Point display_loc = table.toDisplay(itemBounds.x,itemBounds.y);
                        m_itemBounds = new Rectangle(display_loc.x,display_loc.y,itemBounds.width,itemBounds.height);
                    }
                }
                else if (item.getData() instanceof ITipControlProvider)
                {
                    ITipControlProvider provider = (ITipControlProvider)item.getData();
                    
                    // we may be re-entering the table, but hovering over a different item
                    // than the one in the popup.  if so, we tear down the other shell and
                    // build a new one for the item we've just entered
                    if (this.m_informer != null && this.m_informer != provider)
                    {
                        // Same replacement rule as for ITipInformer; both kinds share the
                        // m_informer slot.
                        tearDownShell();
                    }
                    
                    if (m_tipShell != null) return; // we're already hovering
                    
                    // if the provider has a tip to show
                    // then lets construct a model-less shell to build within it ...
                    if (provider.hasTip())
                    {
                        // remember who informed us so that we can tear it down if necessary ...
                        this.m_informer = provider;

                        // Create and display the shell ...
                        this.m_tipShell = new Shell(display, SWT.NO_FOCUS | SWT.ON_TOP);
                        
                        // establish the background and foreground colours, set the window's layout
                        // and let the provider create the tip control
                        Color bg = display.getSystemColor(SWT.COLOR_INFO_BACKGROUND);
                        // The provider receives both colours so the control it creates matches the
                        // popup.
                        Color fg = display.getSystemColor(SWT.COLOR_INFO_FOREGROUND);
                        m_tipShell.setBackground(bg);
                        m_tipShell.setLayout(new FillLayout());
                        provider.createTipControl(m_tipShell, fg, bg);
                        
                        // get the tip shell to display itself next to the current mouse position ...
                        m_tipShell.pack();
                        Point location = _tipControl.toDisplay(p);
                        setHoverLocation(m_tipShell, location);
                        // Only this kind of popup listens to its own mouse events: clicking it
                        // closes it, and leaving it schedules the delayed close.
                        m_tipShell.addMouseListener(this);
                        m_tipShell.addMouseTrackListener(this);
                        
                        m_tipShell.addPaintListener(
                            new PaintListener()
                            {

                                public void paintControl(PaintEvent e)
                                {
                                	// The outline is drawn only off the Mac platform; there the
                                	// popup shows no border.
                                	if (!AcmeUIPlugin.MAC_PLATFORM)
                                		e.gc.drawPolygon(getPolygon(true));
                                }
                            }
                        );
                        
                        // Shown only after listeners are attached, so no enter or exit events are
                        // missed.
                        m_tipShell.setVisible(true);
                    }
                }
            }
        }
        
        /**
         * Create an array of coordinates describing the outline of the tip shell
         * together with its arrow.  The arrow is drawn on the right.
         * @param border, if true, pull the outline in by one pixel so that it
         * lies within the client area. 
         * @return the array of 16 coordinates describing the polygon
         */
        private int[] getPolygon(boolean border)
        {
            // Uses the client area, so the outline is measured from the shell's origin rather than
            // its screen position.
            Rectangle bounds = m_tipShell.getClientArea();
            Point loc = new Point(bounds.width,bounds.height);

            // Fixed to false, so only the right-arrow branch runs.
            boolean arrowOnLeft = false;
            
            // An inset of 1 pixel keeps the right and bottom edges inside the client area, whose
            // last pixel is width-1 or height-1.
            int slop = border ? 1 : 0;
            if (arrowOnLeft)
            {
                // draw the pointer on the left on a slant up to the right by ARROW_HEIGHT ...
                int[] coordinates = new int[16];
                
                // Slots left unset stay 0, so the polygon starts at (0,0) and returns to x=0 at
                // the bottom left.
                coordinates[2] = loc.x-slop; // top right
                coordinates[4] = loc.x-slop;  // bottom right
                coordinates[5] = loc.y-slop;
                
                coordinates[6] = arrowOffset + arrowWidth;  // bottom right of arrow head
                coordinates[7] = loc.y-slop;
                
                coordinates[8] = arrowOffset + arrowWidth/2;  // middle of arrow head
                coordinates[9] = loc.y + arrowHeight-slop;
                
                coordinates[10] = arrowOffset;  // bottom left of arrow head
                coordinates[11] = loc.y-slop;
                
                coordinates[13] = loc.y-slop;

                return coordinates;
            }
            else
            {
                // draw the pointer on the right on a slant up to the left by ARROW_HEIGHT ...
                int[] coordinates = new int[16];
                
                coordinates[2] = loc.x-slop;  // top right
                coordinates[4] = loc.x-slop;  // bottom right
                coordinates[5] = loc.y-slop;
                
                // With width 100 and border true: arrow base points at x 89 and 82, tip at x 86,
                // with the tip arrowHeight below the bottom edge.
                coordinates[6] = loc.x - arrowOffset-slop;  // bottom right of arrow head
                coordinates[7] = loc.y-slop; 
                
                coordinates[8] = loc.x - arrowOffset - arrowWidth/2; // middle of arrow head
                // This point lies below the client area, so the tip of the arrow is clipped when
                // drawn.
                coordinates[9] = loc.y + arrowHeight-slop;
                
                coordinates[10] = loc.x - arrowOffset - arrowWidth; // bottom left of arrow head 
                coordinates[11] = loc.y-slop;
                
                coordinates[13] = loc.y-slop;

                return coordinates;
            }
        }
    }

    /**
     * Only one control is tracked; calling again retargets to the new control while the earlier
     * listeners stay attached.
     */
    public void activateHoverHelp(Control tipControl)
    {
    	this._tipControl = tipControl;
        HoverShell hoverShell = new HoverShell();
        this._tipControl.addMouseListener(hoverShell);
        this._tipControl.addMouseTrackListener(hoverShell);
    }
    
    /**
     * Position the shell next to the given position, keeping it within the display.
     * The position passed in is in display coordinates.
     * @param shell the shell to set the location of.
     * @param position the location to place the shell at, in display coordinates
     */
    private void setHoverLocation(Shell shell, Point position)
    {
        Rectangle displayBounds = shell.getDisplay().getBounds ();
        Rectangle shellBounds = shell.getBounds();
        // Clamped so the shell stays on screen: if it is wider than the display, x becomes 0.
        shellBounds.x = Math.max (Math.min (position.x, displayBounds.width - shellBounds.width), 0);
        // Drawn 16 pixels below the pointer so the popup does not sit under the cursor.
        shellBounds.y = Math.max (Math.min (position.y  + 16, displayBounds.height - shellBounds.height), 0);
        shell.setBounds(shellBounds);
    }
}
