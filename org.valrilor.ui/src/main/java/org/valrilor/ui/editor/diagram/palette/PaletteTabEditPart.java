package org.valrilor.ui.editor.diagram.palette;

import com.swtdesigner.SWTResourceManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Iterator;

import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.editor.diagram.util.Utils;
import org.eclipse.draw2d.AbstractBorder;
import org.eclipse.draw2d.ActionEvent;
import org.eclipse.draw2d.ActionListener;
import org.eclipse.draw2d.BorderLayout;
import org.eclipse.draw2d.Clickable;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureListener;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.internal.ui.palette.editparts.PaletteEditPart;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * This class is an extension of the PaletteEditPart class which is suitable
 * for hierarchical palettes or palettes with tabs and/or accordion views.
 * 
 */

public class PaletteTabEditPart extends PaletteEditPart {
    static Font plainFont;
    static Font boldFont;
    /**
     * The <code>Dimension</code> to be used to signify that this figure 
     * has no contents and is, thus, an empty height.
     */
    private static final Dimension EMPTY_DIMENSION = new Dimension(0, 0);
    
    /**
     * Simple listener instance for changes to the active tab.
     */
    private PropertyChangeListener tabChangedListener;
    /**
     * Top-level container figure for the various tabs of this tab edit part
     */
    private Figure contentsFigure;
    /**
     * Button bar along the side of the control which is used to hold
     * the tab labels.
     */
    private Figure buttonBar;
    /**
     * Under-the-hood control variable used to store a reference to the active contents
     * figure.
     */
    private IFigure activeFigure;
    /**
     * Under-the-hood control variable used to store a reference to the active model
     * entry.
     */
    private Object activeEntry;
    
    /**
     * SWT-specific figure listener used to handle the update of the actual size of
     * a tab edit part. This is meant to convey that the viewport has changed size
     * and whether or not the tab edit part should be expanded to fill the viewport.
     */
    private FigureListener sizeChangeListener;
    /**
     * Simple class representing a Label which operates as a vertical tab.
     * 
     */
    public class TabFigure extends Label {
        static final int MINHEIGHT = 20;
        
        Image boldImage = null;
        Image plainImage = null;
        
        /**
         * Constructor for the TabFigure class, pads the passed in text
         * with a space on each side
         * @param text string setting the text
         */
        public TabFigure(String text) {
            super(" " + text + " ");
        }
        
        /**
         * The text is painted rotated, so the label's natural size is computed first and then
         * width and height are swapped. A 60x15 text extent with no insets gives a preferred size
         * of 15x60.
         */
        public Dimension getPreferredSize(int wHint, int hHint) {
            if (prefSize == null) {
                prefSize = calculateLabelSize(getTextSize());
                Insets insets = getInsets();
                prefSize.expand(insets.getWidth(), insets.getHeight());
                if (getLayoutManager() != null) {
                    prefSize.union(getLayoutManager().getPreferredSize(this, wHint,
                            hHint));
                }
                int w = prefSize.width;
                prefSize.width = prefSize.height;
                prefSize.height = w;
            }

            // A negative wHint means the width is unconstrained. Otherwise the width is clamped
            // between the minimum width and wHint.
            if ((wHint < 0) || wHint >= prefSize.width) {
                return prefSize;
            } else {
                Dimension minSize = getMinimumSize(wHint, hHint);
                Dimension result = prefSize.getCopy();
                result.width = Math.min(result.width, wHint);
                result.width = Math.max(minSize.width, result.width);
                return result;
            }
        }
        
        public Dimension getMinimumSize(int w, int h) {
            if (minSize != null)
                return minSize;

            minSize = new Dimension();
            // Intersecting the two extents keeps the smaller width and height, so a label shorter
            // than "..." is not padded to its size. For example, "..." at 12x15 and the text at
            // 60x15 give 12x15. Adding 30 gives width 42, the height is raised to MINHEIGHT 20,
            // and the swap yields 20x42.
            Dimension labelSize = calculateLabelSize(FigureUtilities.getTextExtents("...", getFont()).intersect(
                    FigureUtilities.getTextExtents(getText(), getFont())));

            labelSize.width += 30;
            Insets insets = getInsets();
            labelSize.expand(insets.getWidth(), insets.getHeight());
            minSize.union(labelSize);
            minSize.height = Math.max(minSize.height, MINHEIGHT);
            int width = minSize.width;
            minSize.width = minSize.height;
            minSize.height = width;
            return minSize;
        }
        
        /**
         * Method used to get the bounds for the tab.  x and y are the top left
         * and width and height define the bottom right 
         * @return Rectangle representing they bounds of the tab
         */
        public Rectangle getBounds() {
            // A selected tab reports taller bounds so its extended outline is repainted and
            // hit-tested. For a height of 80 the result is 80+26-(54/3)=88. The cast assumes the
            // parent is the Clickable built in createFigure.
            Rectangle origBounds = super.getBounds();
            Clickable parent=(Clickable) getParent();
            if(parent!=null && parent.isSelected()){
                return new Rectangle(origBounds.x, origBounds.y, origBounds.width, origBounds.height+26-(origBounds.height-26)/3);                
            }else{
                return origBounds;
            }
        }
        
        /**
         * Method used to paint the tab
         * @param graphics supplied from draw 2d classes
         */
        protected void paintFigure(Graphics graphics) {  
            Utils.getColorConstant(Utils.ColorConstant.DEFAULT_ERROR_BACKGROUND);
            Clickable parent=(Clickable) getParent();
            paintSelected(graphics, parent.isSelected());            
        }

        /**
         * Method that is used to paint the border of the figure
         * @param graphics supplied from draw 2d classes
         */
        protected void paintBorder(Graphics graphics) {            
            Clickable parent=(Clickable) getParent();
            graphics.pushState();        
            graphics.setForegroundColor(ColorConstants.buttonDarker);        
            if(parent.isSelected()){
                // When selected, the outline drops below the tab's own height so that it merges
                // into the contents area. With d=80, dedge=106 and dinc=106/3=35, so the last
                // point lands at y+80+71.
                int d = getSize().height;
                int dedge = 26 + d;
                int dinc = dedge/3;            
                // The pairs in this table are (inward offset from the right edge, offset down from
                // y+height-MINHEIGHT-10, which is y+height-30). From the eleventh pair on, both
                // offsets grow by d, which stretches the lower curve diagonally with the tab
                // height.
                int right[] = new int[] {
                        0, 0,
                        1, 0,
                        1, 2,
                        2, 3,
                        2, 5,
                        3, 6,
                        3, 7,
                        5, 9,
                        5, 10,
                        6, 11,
                        6+d, 11+d,
                        7+d, 12+d,
                        7+d, 13+d,
                        9+d, 15+d,
                        9+d, 16+d,
                        10+d, 17+d,
                        10+d, 19+d,
                        11+d, 20+d,
                        11+d, 22+d,
                        12+d, 23+d
                };

                int left[] = new int[] {
                        6, 0,
                        5, 1,
                        4, 1,
                        1, 4,
                        1, 5,
                        0, 6
                };
                // The array holds 12+40 corner offsets plus 4 ints at each end, so 60 ints or 30
                // points. The first and last points are each written twice.
                int points[] = new int[left.length + right.length + 4 + 4];
                int pointsIndex = 0;
                int x = getLocation().x;
                int y = getLocation().y;
                points[pointsIndex++] = x + 1;
                points[pointsIndex++] = y - 0;
                points[pointsIndex++] = x + 1;
                points[pointsIndex++] = y - 0;                    
                for (int i = 0; i < left.length / 2; i++) {
                    points[pointsIndex++] = x + getSize().width - 1- left[2*i];
                    points[pointsIndex++] = y + left[2*i+1];
                }
                for (int i = 0; i < right.length / 2; i++) {
                    points[pointsIndex++] = x + getSize().width - 1- right[2*i];
                    points[pointsIndex++] = y + getSize().height - MINHEIGHT - 10 + right[2*i+1];
                }
                points[pointsIndex++] = x;
                points[pointsIndex++] = y + getSize().height + dedge - dinc;
                points[pointsIndex++] = x;
                points[pointsIndex++] = y + getSize().height + dedge - dinc;
                graphics.drawPolyline(points);                
            }else{
                int left[] = new int[] {
                        6, 0,
                        5, 1,
                        4, 1,
                        1, 4,
                        1, 5,
                        0, 6
                };
                int points[] = new int[left.length + left.length + 4 + 4];
                int pointsIndex = 0;
                int x = getLocation().x;
                int y = getLocation().y;
                points[pointsIndex++] = x + 1;
                points[pointsIndex++] = y - 0;
                points[pointsIndex++] = x + 1;
                points[pointsIndex++] = y - 0;                    
                for (int i = 0; i < left.length / 2; i++) {
                    points[pointsIndex++] = x + getSize().width - 1- left[2*i];
                    points[pointsIndex++] = y + left[2*i+1];
                }
                // This walks the same corner table backwards with y mirrored from the bottom edge,
                // so the lower corner matches the upper one. The array size is 12+12+8=32 ints.
                for (int i = left.length / 2 - 1; i >= 0; i--) {
                    points[pointsIndex++] = x + getSize().width - 1 - left[2*i];
                    points[pointsIndex++] = y + getSize().height - 1 - left[2*i+1];
                }
                points[pointsIndex++] = x + 1;
                points[pointsIndex++] = y + getSize().height - 1 ;
                points[pointsIndex++] = x + 1;
                points[pointsIndex++] = y + getSize().height - 1; 
                graphics.drawPolyline(points);
            }
            graphics.popState();
        }
        /**
         * Method called to determine if tab is selected and paints correctly
         * @param graphics supplied from draw 2d classes
         * @param selected boolean to determine if it is the active tab
         */
        void paintSelected(Graphics graphics, boolean selected) {
            graphics.pushState();
            if (selected) {
                graphics.setFont(boldFont);
                graphics.setForegroundColor(ColorConstants.buttonDarkest);
                
            } else {
                graphics.setFont(plainFont);
                graphics.setForegroundColor(ColorConstants.buttonDarker);
            }
            
            Image imageToPaint = null;
            // Images are cached in ImageManager by label text plus state, so tabs with the same
            // label share the same rotated images. Once loaded, each image is also kept in a
            // field.
            String key = getText()+"_pt_";            
            if (selected) {
                key += "bold";   
                if(boldImage==null) {
                    boldImage = ImageManager.getExistingImage(key);
                    if(boldImage==null) {
                        // newRotatedImage draws with the font and color set on graphics above, so
                        // those settings must come before this call.
                        Image i = newRotatedImage(graphics,key);
                        boldImage = i;
                    }   
                }
                imageToPaint = boldImage;
            }else{
                if(plainImage== null){
                    plainImage = ImageManager.getExistingImage(key);
                    if(plainImage==null) {
                        plainImage = newRotatedImage(graphics,key);
                    }
                }
                imageToPaint = plainImage;
            }
            
            graphics.drawImage(imageToPaint,getLocation().x,getLocation().y);
            graphics.popState();
        }
        
        private Image newRotatedImage(Graphics graphics, String key) {
            // The image is sized with the bold font's metrics for both states.
            Dimension d = FigureUtilities.getTextExtents(getText(), boldFont);
            Image unrotatedImage = new Image(null,d.width,d.height);

            GC gc = new GC(unrotatedImage);
            gc.setFont(graphics.getFont());
            gc.setForeground(graphics.getForegroundColor());
            // The background is filled with menuBackground so that this color can be made the
            // transparent pixel after rotation.
            gc.setBackground(ColorConstants.menuBackground);
            gc.fillRectangle(unrotatedImage.getBounds());
            gc.drawString(getText(), 0, 0);
            gc.dispose();

            ImageData rotatedData = Utils.rotateImage(unrotatedImage.getImageData(), SWT.RIGHT);
            rotatedData.transparentPixel = rotatedData.palette.getPixel(ColorConstants.menuBackground.getRGB());

            Image i = ImageManager.createImage(key, rotatedData,false);
            // The unrotated image is only needed for its pixel data and is disposed here. The
            // rotated image returned is not disposed by this class.
            unrotatedImage.dispose();
            return i;
        }
    }
    /**
     * Class constructor.
     * @param model the model entry for this edit part
     */
    public PaletteTabEditPart(PaletteEntry model) {
        super(model);
        // The fonts are static, so each new edit part replaces them for every tab. The size is 6
        // by default, 9 on Mac and 8 on GTK. GTK is checked last, so it wins if both flags are
        // set.
        Font f = Display.getCurrent().getSystemFont();
        int size=6;
        if(AcmeUIPlugin.MAC_PLATFORM){
            size=9;
        }
        if(AcmeUIPlugin.GTK_PLATFORM){
            size=8;
        }
        plainFont = SWTResourceManager.getFont(f.getFontData()[0].getName(), size, SWT.NORMAL);
        boldFont = SWTResourceManager.getBoldFont(plainFont);
        tabChangedListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if(event.getPropertyName().equals("$ActiveTab")) {
                    activeTabChanged(event.getOldValue(), event.getNewValue());
                }
            }
        };
    }
    /**
     * This method implements the operations suitable to be run when this
     * edit part is activated.
     */
    public void activate() { 
        // This must run after createFigure has built buttonBar. It also needs the child edit parts
        // to be in the viewer's registry, because activeTabChanged looks them up there.
        checkActiveTabSync();
        PaletteTab model = (PaletteTab)getModel();
        model.addPropertyChangeListener(tabChangedListener);
        super.activate();
    }
    /*
     * (non-javadoc)
     * Auxiliary method (also used upon activation) which checks that the active
     * tab is in sync and configured properly.
     */
    private void checkActiveTabSync() {
        // Buttons are matched to model children by index, which relies on createFigure adding one
        // button per child in the same order. With no active entry, the first child becomes
        // active. Every other button is deselected and laid out again.
        PaletteTab tab = (PaletteTab)getModel();
        Clickable activeButton=null;
        if(activeEntry==null && !tab.getChildren().isEmpty()) {
            activeEntry = tab.getChildren().get(0);
            activeTabChanged(null, activeEntry);
            activeButton = (Clickable)buttonBar.getChildren().get(0);
            activeButton.setSelected(true);
        } else if(activeEntry!=null) {
            activeTabChanged(null, activeEntry);
            activeButton = (Clickable)buttonBar.getChildren().get(tab.getChildren().indexOf(activeEntry));
            if(activeButton!=null) activeButton.setSelected(true);
        }
        Iterator iter = buttonBar.getChildren().iterator();
        while(iter.hasNext()) {
            Clickable button = (Clickable)iter.next();
            if(button!=activeButton)button.setSelected(false);
            buttonBar.getLayoutManager().invalidate();
            buttonBar.getLayoutManager().layout(button);
        }
    }
    
    /**
     * The new figure is shown before the old one is hidden. If both arguments are the same entry,
     * the figure ends up hidden, so callers pass null or a different old value.
     */
    private void activeTabChanged(Object oldValue, Object newValue) {
        GraphicalEditPart part = null;
        IFigure tabContentFigure=null;
        if(newValue!=null) {
            part = (GraphicalEditPart)getViewer().getEditPartRegistry().get(newValue);
            tabContentFigure = part.getFigure();
            tabContentFigure.setVisible(true);
            activeFigure=tabContentFigure;
            activeEntry=newValue;
        }
        if(oldValue!=null) {
            part = (GraphicalEditPart)getViewer().getEditPartRegistry().get(oldValue);
            if(part!=null)part.getFigure().setVisible(false);
        }
    }
    /**
     * Creates the underlying figure of this edit part.  The returned <code>Figure</code>
     * is empty during the construction of this tab, edit part thereafter.
     * @return the figure for this edit part to represent and manage the tab
     */
    protected IFigure createFigure() {
        Figure topFigure = new Figure() {
            public Dimension getPreferredSize(int wHint, int hHint) {
                // A tab with no child edit parts takes no space.
                if(PaletteTabEditPart.this.getChildren().isEmpty()) return EMPTY_DIMENSION;               
                return super.getPreferredSize(wHint, hHint);                
            }
            public void invalidate() {
                super.invalidate();
            }
        };
        topFigure.setLayoutManager(new BorderLayout() {
            protected Dimension calculatePreferredSize(IFigure container, int wHint, int hHint) {
                Dimension super_d= super.calculatePreferredSize(container, wHint, hHint);
                // The tab keeps its natural size while it fits in its parent. Otherwise it grows
                // to the viewport's client area plus twice the button bar width. A 200x300 client
                // area with a 25-wide bar gives 250x300.
                if(container.getParent().getSize().contains(super_d)) {
                    return super_d;
                }
                Viewport vp = EclipseHelper.getViewport(container);
                Rectangle ca = vp.getClientArea();
                Dimension d = ca.getSize().getCopy();
                d.width += (2*buttonBar.getSize().width);
                return d;
            }
        });
        contentsFigure = new Figure() {
            protected void layout() {
                // Every stacked child gets the whole client area. The stack layout observes
                // visibility, so only the shown tab counts toward the size.
                Iterator iter = getChildren().iterator();
                while(iter.hasNext()) {
                    Figure fig = (Figure)iter.next();
                    fig.setBounds(getClientArea());
                }
                super.layout();
            }
        };
        StackLayout stackLayout = new StackLayout() {
            protected Dimension calculatePreferredSize(IFigure figure, int wHint, int hHint){
                Dimension d = super.calculatePreferredSize(figure, wHint, hHint);
                return d;
            }
        };
        stackLayout.setObserveVisibility(true);
        contentsFigure.setLayoutManager(stackLayout);
        topFigure.add(contentsFigure, BorderLayout.CENTER);
        buttonBar = new Figure();
        buttonBar.setBorder(new AbstractBorder() {
            // With zero insets, the separator line takes no layout space. It is drawn on the left
            // edge of the bar.
            public Insets getInsets(IFigure figure) {
                return new Insets(0);
            }
            public void paint(IFigure figure, Graphics graphics, Insets insets) {
                Rectangle rect = getPaintRectangle(figure, insets);
                graphics.drawLine(rect.x, rect.y, rect.x, rect.y + rect.height);
            }
        });
        buttonBar.setLayoutManager(new FlowLayout(false));
        PaletteTab tab = (PaletteTab)getModel();
        Iterator iter = tab.getChildren().iterator();
        while(iter.hasNext()) {
            final PaletteEntry entry = (PaletteEntry)iter.next();
            TabFigure tabLabel = new TabFigure(entry.getLabel());
            // The button reports its TabFigure's bounds so that the taller selected-tab shape
            // counts as part of the button.
            Clickable tabButton = new Clickable(tabLabel, Clickable.STYLE_TOGGLE) {
                protected void paintBorder(Graphics graphics) {}
                public Rectangle getBounds(){
                    return ((IFigure)getChildren().get(0)).getBounds();
                }
            };
            tabButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Figures are swapped only for a different entry. The selection loop then
                    // forces exactly one selected button, including when the already-selected
                    // toggle is clicked again.
                    if(activeEntry != entry) {
                        activeTabChanged(activeEntry, entry);
                    }
                    Iterator i = buttonBar.getChildren().iterator();
                    while(i.hasNext()) {
                        Clickable c = (Clickable)i.next();
                        if(c != event.getSource()) c.setSelected(false);
                        else c.setSelected(true);
                        buttonBar.getLayoutManager().invalidate();
                        buttonBar.getLayoutManager().layout(c);
                    }
                }
            });
            buttonBar.add(tabButton);
        }
        topFigure.add(buttonBar,BorderLayout.RIGHT);
        return topFigure;
    }
    /**
     * This method performs the suitable and necessary operations to
     * configure the tab when this edit part has an add notification and
     * a parent window to attach to.
     */
    public void addNotify() {
        super.addNotify();
        // A resize of the viewport fires figureMoved. Invalidating the figure makes the
        // BorderLayout recompute the size against the new client area. The listener is stored so
        // removeNotify can detach it.
        Viewport vp = EclipseHelper.getViewport(figure);
        if (vp != null) {
            sizeChangeListener = new FigureListener() {
                public void figureMoved(IFigure source) {
                    getFigure().invalidate();
                }
            };
            vp.addFigureListener(sizeChangeListener);
        }
    }
    public void removeNotify() {
        super.removeNotify();
        Viewport vp = EclipseHelper.getViewport(getFigure());
        if (vp != null) {
            vp.removeFigureListener(sizeChangeListener);
        }
    }
    /**
     * This method implements the operations appropriate to deactivating
     * this edit part.
     */
    public void deactivate() {
        ((PaletteEntry)getModel()).removePropertyChangeListener(tabChangedListener);
        super.deactivate();
    }
    /**
     * Child figures go into the stacked contents, never into the button bar.
     */
    public IFigure getContentPane() {
        return contentsFigure;
    }
    /*
     * (non-javadoc)
     * Overridden here to ensure that the active figure always remains visible, 
     * even when children are added or removed.
     */
    protected void refreshChildren() {
        // Children added by the refresh start hidden unless their figure is the active one.
        super.refreshChildren();
        Iterator iter = getChildren().iterator();
        while(iter.hasNext()) {
            GraphicalEditPart editPart = (GraphicalEditPart)iter.next();
            if(!editPart.getFigure().equals(activeFigure)) {
                editPart.getFigure().setVisible(false);
            }
        }
    }
}
