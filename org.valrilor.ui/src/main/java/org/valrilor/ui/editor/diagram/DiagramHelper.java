package org.valrilor.ui.editor.diagram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.util.UMBinding;
import org.valrilor.ui.Debug;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.figure.IntersectingPoint;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;
import org.valrilor.ui.editor.diagram.part.RoleEditPart;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.RoleVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.editor.diagram.visinfo.PortVisualInformation;
import org.valrilor.ui.editor.diagram.visinfo.RoleVisualInformation;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.editor.family.ISelectionDispatcher;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.ManhattanConnectionRouter;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.graph.DirectedGraph;
import org.eclipse.draw2d.graph.DirectedGraphLayout;
import org.eclipse.draw2d.graph.Edge;
import org.eclipse.draw2d.graph.Node;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * This class is intended to provide heterogeneous helper methods for manipulating 
 * Acme elements on a given diagram.
 *
 */
public class DiagramHelper
{
    /**
     * This is a helper enumeration which specifies a horizontal or vertical axis.
     *
     */
    public enum AxisT { VERTICAL, HORIZONTAL } 

	/**
	 * The value true if the system will allow advanced graphics; false otherwise
	 */
	private static Boolean allow_advanced_graphics = null;

	/**
	 * This method answers whether the system will allow advanced graphics.
	 * @return whether the system will allow advanced graphics
	 */
	public static boolean allowAdvancedGraphics() {
		// The probe runs once and the answer is cached for every later call. SWT's setAlpha throws
		// when advanced graphics are unavailable, and that exception is what the test relies on.
		if( allow_advanced_graphics == null ) {
			GC gc = new GC( Display.getCurrent() );
			try {
				gc.setAlpha( 100 );
				allow_advanced_graphics = Boolean.valueOf( true );
			}
			catch( Exception e ) {
				allow_advanced_graphics = Boolean.valueOf( false );
			}
			finally {
				// The probe GC is an OS resource, so it is disposed whether or not setAlpha threw.
				gc.dispose();
			}
		}
		return allow_advanced_graphics;
	}

	/**
	 * Extract IAcmeElementInstances from the ISelection.  
	 * 
	 * @param selection The selection to extract IAcmeElementInstances from
	 * @return IAcmeElementInstance[] The elements desired.
	 */
	public static IAcmeElementInstance[] getAcmeElementsFromSelection(ISelection selection) {
		// A selection that is not structured gives null, while a structured selection with no
		// matches gives an empty array.
		List<IAcmeElementInstance> elements = null;
        if (selection instanceof IStructuredSelection) {
			IStructuredSelection iss = (IStructuredSelection)selection;
			elements = new ArrayList<IAcmeElementInstance>();
			for(Iterator i = iss.iterator(); i.hasNext(); ) {
			    Object theSel = i.next();

			    if (theSel instanceof IAcmeElementInstance) {
			        elements.add((IAcmeElementInstance)theSel);
			    } else if (theSel instanceof ElementEditPart) {
                    Object m = ((ElementEditPart)theSel).getModel();
                    if (m instanceof IAcmeElementInstance)
                        elements.add((IAcmeElementInstance)((ElementEditPart)theSel).getModel());
                } else if (theSel instanceof RoleEditPart) {
                    // RoleEditPart models are cast without an instanceof check.
                    elements.add((IAcmeElementInstance)((RoleEditPart)theSel).getModel());
                }
		            
			}
		}
		if( elements != null ) {
			return elements.toArray( new IAcmeElementInstance[0] );
		}
		return null;
	}

	/**
     * Extract IAcmeElements from the ISelection.  
     * 
     * @param selection The selection to extract IAcmeElements from
     * @return The set of elements desired.
     */
    public static Set<? extends IAcmeElement > getAcmeElementSetFromSelection(ISelection selection) {
        // LinkedHashSet keeps selection order and drops duplicates. The result is never null, only
        // empty.
        Set<IAcmeElement> elements = new LinkedHashSet<IAcmeElement>();
        if (selection instanceof IStructuredSelection) {
            IStructuredSelection iss = (IStructuredSelection)selection;
            for(Iterator i = iss.iterator(); i.hasNext(); ) {
                Object theSel = i.next();
                if (theSel instanceof IAcmeElement) {
                    elements.add((IAcmeElement)theSel);
                } else if (theSel instanceof ElementEditPart) {
                    Object m = ((ElementEditPart)theSel).getModel();
                    if (m instanceof IAcmeElement)
                        elements.add((IAcmeElement)m);
                } else if (theSel instanceof RoleEditPart) {
                    elements.add((IAcmeElement)((RoleEditPart)theSel).getModel());
                }
            }
        }
        return elements;
    }
    
    /**
     * Extract/compose the Dimension of an element from the diagram.
     * 
     * @param element The element to get the size of.
     * @return Dimension size of element.
     */
    public static Dimension getSize(IAcmeElement element) {
        VisualInformation vis = (VisualInformation) element.getUserData("vis-information");
        
        // Stored visual information is used only when both sides are positive. Otherwise the size
        // comes from the element's visualization, or null if there is none.
        if (vis != null && vis.getHeight() > 0 && vis.getWidth() > 0) {
            return vis.getSize();
        }
        
        // Do the best we can...
        ElementVisualization viz = VisualizationManager.getVisualization(element);
        if (viz != null) {
            return viz.getSizeWithLabel(element);
        }
        
        return null;
    }

	/**
	 * Return the point where two lines cross.
	 * @param start The starting point of the first line.
	 * @param end The ending point of the first line.
	 * @param cStart The starting point of the second line.
	 * @param cEnd The ending point of the second line.
	 * @return The point where the two lines cross.
	 */
	public static IntersectingPoint getIntersectingPoint(Point start, Point end, Point cStart, Point cEnd) {    
		IntersectingPoint localPoint = new IntersectingPoint(0,0);
		// This solves for the fraction t = num / denom along the second line where it meets the
		// first. For example, (0,0)-(10,10) against (0,10)-(10,0) gives num 100 and denom 200, so
		// t is 0.5 and the point is (5,5).
		double num = (end.y-start.y)*(start.x-cStart.x)-(end.x-start.x)*(start.y-cStart.y);
		double denom = (end.y-start.y)*(cEnd.x-cStart.x)-(end.x-start.x)*(cEnd.y-cStart.y);
		// A zero denominator means the lines are parallel or collinear, and the point is then left
		// at (0,0). Results are truncated to int.
		if(denom != 0) {
			localPoint.x = (int) (cStart.x+(cEnd.x-cStart.x)*num/denom);
			localPoint.y = (int) (cStart.y+(cEnd.y-cStart.y)*num/denom);

		}
		return localPoint;
	}

	/**
     * This method returns the bounds of a system (that is, the smallest rectangular bound which contains
	 * a given system's connectors and components), or 0,0,0,0 if the system does not contain any 
	 * components or connectors.
     * @param system the system for which bounds are desired
     * @return The extents of the system
     */
    public static Rectangle getSystemBounds(IAcmeSystem system) {
        
        Set<? extends IAcmeComponent> components = system.getComponents();
        Set<? extends IAcmeConnector> connectors = system.getConnectors();

        // Both checks return zeros for an empty system. Otherwise the result also covers located
        // roles and ports.
        if (components.size() == 0 && connectors.size() == 0)
            return new Rectangle(0,0,0,0);
        
        Set elements = new HashSet();
        elements.addAll(components);
        elements.addAll(connectors);
        
        if (elements.size() == 0)
            return new Rectangle(0,0,0,0);

        return DiagramHelper.getBounds(elements);
    }
    
    /**
     * This returns the bounds of the system in the current diagram editor.
     * @return The size of the top level system in the active editor
     */
    public static Rectangle getBoundsOfSystemInCurrentDiagramEditor() {
        DiagramEditor ed = EclipseHelper.getCurrentDiagramEditor();
        
        // Without an active diagram editor there are no bounds, and null is returned.
        if (ed == null) return null;
        return getSystemBounds(ed.getSystem());
    }
    
    /**
     * This helper returns the bounds of the smallest containing rectangle which contains a set
     * of IFigures.
     * @param elements the elements desired
     * @return The bounds of minimal figure
     */
    public static Rectangle getBounds (Set elements) {
    	if(elements == null || elements.isEmpty()) {
    		return new Rectangle(0,0,0,0);
    	}
        
        Iterator i = elements.iterator();

        // The corners start at opposite extremes, so the first located element sets both of them.
        Point topLeft = new Point(Integer.MAX_VALUE, Integer.MAX_VALUE);
        Point bottomRight = new Point(Integer.MIN_VALUE, Integer.MIN_VALUE);

        while (i.hasNext()) {
            Object obj = i.next();
            if (obj instanceof IAcmeElement) {
                IAcmeElement element = (IAcmeElement) obj;

    			// skip elements without a known location
    			Point location = VisInfoManager.getLocation(element, false);
    			if( location == null ) continue;
                Dimension size = VisInfoManager.getSize(element);
    			adjustBounds(topLeft, bottomRight, location, size);

                if (element instanceof IAcmeConnector) {
                    // handle roles.
                    IAcmeConnector conn = (IAcmeConnector) element;
                    for (IAcmeRole role : conn.getRoles()) {
                    	Point rLocation = VisInfoManager.getLocation(role, false);
                    	if( rLocation == null ) continue;
                        Dimension rSize = VisInfoManager.getSize(role);
            			adjustBounds(topLeft, bottomRight, rLocation, rSize);
                    }
                }
                else if (element instanceof IAcmeComponent) {
                    // handle ports.
                    IAcmeComponent comp = (IAcmeComponent) element;
                    for (IAcmePort port : comp.getPorts()) {
                    	Point pLocation = VisInfoManager.getLocation(port, false);
                    	if( pLocation == null ) continue;
                        Dimension pSize = VisInfoManager.getSize(port);
            			adjustBounds(topLeft, bottomRight, pLocation, pSize);
                    }
                }

            }
        }

        // A corner still at its sentinel means no element, role or port had a known location.
        if (topLeft.x == Integer.MAX_VALUE ||
            topLeft.y == Integer.MAX_VALUE ||
            bottomRight.x == Integer.MIN_VALUE ||
            bottomRight.y == Integer.MIN_VALUE) {
            return new Rectangle(0,0,0,0);
        }
        return new Rectangle(topLeft.x, topLeft.y, bottomRight.x - topLeft.x, bottomRight.y - topLeft.y);
    }
    
	private static void adjustBounds( Point topLeft, Point bottomRight, Point location, Dimension size ) {

		// location is the centre of the element. Halving in int drops odd pixels, so (50,40) with
		// size 21x10 spans (40,35) to (60,45).
		Point cTL = new Point( location.x - (size.width / 2), location.y - (size.height / 2));
		Point cBR = new Point( location.x + (size.width / 2), location.y + (size.height / 2));

		if (topLeft.x > cTL.x) topLeft.x = cTL.x;
		if (topLeft.y > cTL.y) topLeft.y = cTL.y;
		if (bottomRight.x < cBR.x) bottomRight.x = cBR.x;
		if (bottomRight.y < cBR.y) bottomRight.y = cBR.y;
	}

    /**
     * Finds the nearest EditPart to a given point within a given radius (using the current diagram editor.).
     * @param p The Point
     * @return The nearest GraphicalEditPart within a radius of 15 pixels (20 for components), scaled by the zoom
     */
    public static GraphicalEditPart getNearestEditPart (Point p) {
        GraphicalEditPart closest = null;
        
        DiagramEditor mpe = EclipseHelper.getCurrentAcmeEditor().getAdapter(DiagramEditor.class);

        // The radii scale with zoom, so at zoom 2 the limits are 30 and 40 pixels.
        double min = 15 * mpe.getZoomManager().getZoom();
        double componentmin = 20 * mpe.getZoomManager().getZoom();
        
        Map epMap = mpe.getGraphicalViewer().getEditPartRegistry();
        
        if (epMap != null) {
            Iterator iter = epMap.keySet().iterator();
            
            while(iter.hasNext()) {
                Object obj = iter.next();
                if (obj instanceof IAcmeElement) {
                    IAcmeElement elem = (IAcmeElement)obj;
                    
                    IFigure figure = DiagramHelper.getFigureForElement(elem, mpe);
                    Point loc = figure.getBounds().getCenter().getCopy();
                    figure.translateToAbsolute(loc);
                    
                    if (elem instanceof IAcmePort || elem instanceof IAcmeConnector || elem instanceof IAcmeComponent) {
                        double d = p.getDistance(loc);
                        // min drops to each accepted distance, so a later port or connector must
                        // be strictly closer to win. Components are tested against componentmin
                        // instead.
                        if (d < (elem instanceof IAcmeComponent ? componentmin : min)) {
                            min = d;
                            closest = (GraphicalEditPart)mpe.getEditPart(elem);
                        }
                    }
                }
            }
            return closest;
        } else {
            return closest;
        }
    }
    
    /**
     * Gets the IFigure for an element.
     * @param elem The element
     * @param mpe The editor currently visible
     * @return The IFigure for the element
     */
    public static IFigure getFigureForElement (IAcmeElement elem, DiagramEditor mpe) {
        
        EditPart ep = mpe.getEditPart(elem);
        IFigure fig = null;
        // This returns null when the element has no edit part, or an edit part of neither kind.
        if (ep != null) {
            if (ep instanceof GraphicalEditPart) {
                GraphicalEditPart gep = (GraphicalEditPart)ep;
                fig = gep.getFigure();
            } else if (ep instanceof AbstractConnectionEditPart) {
                AbstractConnectionEditPart aep = (AbstractConnectionEditPart)ep;
                fig = aep.getFigure();
            }
        }
        
        return fig;
    }
    
    /**
     * Paints a "system overview" for a system.
     * @param g The Graphics object to which to paint
     * @param system The IAcmeSystem to paint
     * @param totalBounds The size of the area in which to paint
     */
    public static void paintSystemOverview(Graphics g, IAcmeSystem system, Rectangle totalBounds) {

        // This moves the caller's rectangle to the origin, and the caller sees that change.
        totalBounds.translate(-totalBounds.x, -totalBounds.y);

        g.setBackgroundColor(ColorConstants.white);
        g.setForegroundColor(ColorConstants.black);

        g.fillRectangle(totalBounds);
        
        Dimension parentSize = null;
        double parentAR = 0;
        
        IAcmeRepresentation parentRep = system.getParentRepresentation();

		// If we have a parent rep, paint out the parent system type

        Map<IAcmeElement,VisualInformation> rememberedInformation = new HashMap<IAcmeElement,VisualInformation>();
        
        if (parentRep != null) {
			IAcmeElement parentElement = parentRep.getParent();

			ElementVisualization visualization;
			IASVisualizationStrategy strategy;
			VisualInformation origInfo = VisInfoManager.getVisualInformation(parentElement);
			parentSize = VisInfoManager.getSize(parentElement);
			// This scale factor fits the parent element's size inside the painting area on both
			// axes.
			parentAR = calculateAspectRatio(parentSize, totalBounds.getSize(), DiagramHelper.AxisT.HORIZONTAL);
            visualization = VisualizationManager.getVisualization(parentElement);
            strategy = visualization.getVisualizationStrategy();

            g.pushState();
            VisualInformation vinfo = VisInfoManager.getVisInfoForCategory(parentElement.getCategory());
            int parentWidth = parentSize.width;
            int parentHeight = parentSize.height;
			// VisualInformation locations are centres, so a centre at half the scaled size puts
			// the parent's top-left corner at the origin.
			vinfo.setLocation(new Point( (parentWidth/2) * parentAR, (parentHeight/2) * parentAR ));
            vinfo.setSize(new Dimension((int)(parentWidth * parentAR), (int)(parentHeight * parentAR)));
            
			if (strategy.containsRequiredAttributes(vinfo)) {

				// fill and outline with alpha
				if( DiagramHelper.allowAdvancedGraphics() ) {
					// Fills are drawn at alpha 84 of 255 so outlines and inner elements stay
					// visible. Without advanced graphics only outlines are drawn.
					g.setAlpha( 84 );
					strategy.fillShape(g, visualization, parentElement.getCategory(), vinfo );
				}
				
				strategy.outlineShape(g, visualization, parentElement.getCategory(), vinfo);
			}
            
			else {
				Debug.errorln("DiagramHelper.paintSystemOverview was unable to paint due to missing attributes.");
			}
			
            rememberedInformation.put(parentElement, vinfo);

			g.popState();
			
			if (parentElement instanceof IAcmeComponent) {
			    IAcmeComponent comp = (IAcmeComponent)parentElement;
			    for (IAcmePort port : comp.getPorts()) {
			        PortVisualInformation pInfo = (PortVisualInformation)VisInfoManager.getVisualInformation (port);
			        Dimension pInfoSize = VisInfoManager.getSize(port);
		            PortVisualInformation pvinfo = (PortVisualInformation)VisInfoManager.getVisInfoForCategory(port.getCategory());

		            Point origLocation = pInfo.getLocation();
		            
		            // Add parentWidth/2 (and parentHeight/2) in order to show ports which exist "off the edge"
		            origLocation.translate (-origInfo.getLocation().x+(parentWidth/2), -origInfo.getLocation().y+(parentHeight/2));
		            
                    pvinfo.setLocation(new Point( origLocation.x * parentAR, origLocation.y * parentAR));
		            pvinfo.setSize(new Dimension((int)(pInfoSize.width * parentAR), (int)(pInfoSize.height * parentAR)));
		            g.pushState();
		            ElementVisualization pVisualization = VisualizationManager.getVisualization((IAcmeElementInstance)port);
		            IASVisualizationStrategy s = pVisualization.getVisualizationStrategy();
		            
		            if( DiagramHelper.allowAdvancedGraphics() ) {
		            	g.setAlpha( 84 );
		            	s.fillShape (g, pVisualization, port.getCategory(), pvinfo);
		            }
		            
		            s.outlineShape(g, pVisualization, port.getCategory(), pvinfo);
		            rememberedInformation.put(port, pvinfo);
		            
		            g.popState();
			    }
			}
			
			// The scaled size of the parent.
			parentSize = vinfo.getSize();
		}
        
        
        Rectangle systemBounds = getSystemBounds(system);
        if (parentSize == null) parentSize = totalBounds.getSize();
        // The offset moves the system's top-left corner to a margin of one tenth of the parent
        // size (0.2 * w / 2). scaleVisualInformation adds it before scaling. For example, with
        // width 600 an element at systemBounds.x starts at 60 before multiplying by AR.
        Point offset = new Point(-systemBounds.x + 0.2 * parentSize.width / 2.0, -systemBounds.y + 0.2 * parentSize.height / 2.0);
        // Dimension.shrink subtracts the given amounts, so this leaves about five sixths of the
        // parent size for the system. For example, a width of 600 shrinks by (int)(600 - 500) =
        // 100, leaving 500.
        parentSize.shrink((int)(parentSize.width - 0.8333333333333334 * parentSize.width), (int)(parentSize.height - 0.8333333333333334 * parentSize.height));
        double AR = calculateAspectRatio(systemBounds.getSize(), parentSize, DiagramHelper.AxisT.HORIZONTAL);

        // Paint out connectors -- use their visualization styling for their rendering shape.
        Set<? extends IAcmeConnector> connectors = system.getConnectors();

        // Connectors are painted before components, so components draw over connector lines.
        for (IAcmeConnector connector : connectors) {
            VisualInformation oldCVisInfo = VisInfoManager.getVisualInformation(connector);
            VisualInformation connVisInfo = scaleVisualInformation(oldCVisInfo, AR, connector.getCategory(), offset, connector);
			
			Set<? extends IAcmeRole> roles = connector.getRoles();

			// Each role is drawn as a line from its own location, through its bend points, to the
			// connector location. The role shape is then painted over the line end.
			for (IAcmeRole role : roles) {
				
				VisualInformation v = VisInfoManager.getVisualInformation(role);
				RoleVisualInformation oldRVisInfo = null;
				if (v instanceof RoleVisualInformation) {
                    oldRVisInfo = (RoleVisualInformation)v;
                } else {
                    // Role visual information that is not already role-specific is wrapped, so
                    // that getBendPoints is available.
                    oldRVisInfo = new RoleVisualInformation(v);
                }
                RoleVisualInformation rVisInfo = (RoleVisualInformation)scaleVisualInformation(oldRVisInfo, AR, role.getCategory(), offset, role);
				
				RoleVisualization rVis = (RoleVisualization)VisualizationManager.getVisualization((IAcmeElementInstance) role );
				
				List<Point> points = new ArrayList<Point>();
                points.add(rVisInfo.getLocation());
                PointList bps = oldRVisInfo.getBendPoints();
                if (bps != null) {
                    for (int i = 0; i < bps.size(); i++) {
                        Point bp = bps.getPoint(i);
                        // Bend points are scaled by AR only.
                        points.add(new Point(bp.x * AR, bp.y * AR));
                    }
                }
                points.add(connVisInfo.getLocation());

				g.pushState();
				
				g.setLineStyle(rVis.getOutlineStyle());
				// Math.min caps the role line width at 1.
				g.setLineWidth((int)(Math.min(rVis.getOutlineWidth()*AR, 1)));
				g.setBackgroundColor(rVis.getFillColor());
				g.setForegroundColor(rVis.getOutlineColor());
                
				for( int i = 0; i < points.size()-1; i++ ) {
					g.drawLine( points.get(i), points.get(i+1));
				}
				
				rVis.getVisualizationStrategy().fillShape(g, rVis, role.getCategory(), rVisInfo);
				rVis.getVisualizationStrategy().outlineShape(g, rVis, role.getCategory(), rVisInfo);
				
				rememberedInformation.put(role, rVisInfo);
				
				g.popState();

			}

			// Paint the connector itself.
            ElementVisualization cVis = VisualizationManager.getVisualization((IAcmeElementInstance) connector );

            cVis.getVisualizationStrategy().fillShape(g, cVis, connector.getCategory(), connVisInfo);
            cVis.getVisualizationStrategy().outlineShape(g, cVis, connector.getCategory(), connVisInfo);
            
            rememberedInformation.put(connector, connVisInfo);
        }
        
        // Paint out components
        Set<? extends IAcmeComponent> components = system.getComponents();
        for (IAcmeComponent component : components) {
            VisualInformation oldCVisInfo = VisInfoManager.getVisualInformation(component);
            VisualInformation cVisInfo = scaleVisualInformation(oldCVisInfo, AR, component.getCategory(), offset, component);

            ElementVisualization cVis = VisualizationManager.getVisualization((IAcmeElementInstance)component);
            cVis.getVisualizationStrategy().fillShape (g, cVis, component.getCategory(), cVisInfo);
            cVis.getVisualizationStrategy().outlineShape (g, cVis, component.getCategory(), cVisInfo);
            rememberedInformation.put(component, cVisInfo);

            for (IAcmePort port : component.getPorts()) {
                VisualInformation pVisInfo = scaleVisualInformation(VisInfoManager.getVisualInformation(port), AR, port.getCategory(), offset, port);
                try {
                    // The scaled information is cloned before painting and remembering.
                    pVisInfo = (VisualInformation) pVisInfo.clone();
                } catch (CloneNotSupportedException e) {
                    Debug.errorln(e);
                }
                ElementVisualization pVis = VisualizationManager.getVisualization((IAcmeElementInstance)port);
                pVis.getVisualizationStrategy().fillShape (g, pVis, port.getCategory(), pVisInfo);
                pVis.getVisualizationStrategy().outlineShape (g, pVis, port.getCategory(), pVisInfo);
                rememberedInformation.put(port, pVisInfo);
            }
        }

        // If we have a parent rep, paint bindings.
		
	    if (parentRep != null) {
            // Bindings are drawn dotted, and only when both references resolve. The pushed state
            // keeps the dot style from leaking.
            g.pushState();
            
            g.setLineStyle(Graphics.LINE_DOT);
            
    		Set<? extends IAcmeRepresentationBinding> bindings = parentRep.getBindings();
    
    		for( IAcmeRepresentationBinding binding : bindings) {
    			if (binding.getInnerReference().isSatisfied() &&
    				binding.getOuterReference().isSatisfied()) {
    				
    				IAcmeElement inner = (IAcmeElement) binding.getInnerReference().getTarget();
    				IAcmeElement outer = (IAcmeElement) binding.getOuterReference().getTarget();

    				// Both binding ends are looked up among the elements painted above. An end
    				// that was not remembered yields null here.
    				VisualInformation innerInfo = rememberedInformation.get(inner);
    				VisualInformation outerInfo = rememberedInformation.get(outer);
    				if (innerInfo == null || outerInfo == null) continue;
    				Point p1 = innerInfo.getLocation();
    				Point p2 = outerInfo.getLocation();

    				g.drawLine(p1, p2);
    			}
    		}
    		g.popState();
    	}
	}
    
    /**
     * Calculates an aspect ratio (scaling factor) for a given size with respect to a size to scale.
     * @param minimumSize The minimum size (or smaller than the size to scale)
     * @param sizeToScale The size which is to be scaled
     * @param precedenceAxis The axis of precedence
     * @return The aspect ratio required to scale sizeToScale down appropriately.
     */
    public static double calculateAspectRatio (Dimension minimumSize, Dimension sizeToScale, AxisT precedenceAxis) {                
        // HORIZONTAL keeps the smaller ratio, so the result fits on both axes. The other axis
        // keeps the larger ratio, which fills on both. For example, minimumSize 200x100 and
        // sizeToScale 100x100 give 0.5 horizontally and 1.0 vertically, and HORIZONTAL returns
        // 0.5.
        double horizAR = sizeToScale.width / (double)minimumSize.width;
        // A zero width or height in minimumSize gives an infinite or NaN ratio in double
        // arithmetic. For an empty system no connector or component loop then uses it.
        double vertAR = sizeToScale.height / (double)minimumSize.height;
        double AR = vertAR;
        if (precedenceAxis == AxisT.HORIZONTAL) {
            if (horizAR < AR)
                AR = horizAR;
        } else {
            if (horizAR > AR)
                AR = horizAR;
        }
        
        return AR;
    }
    
    /**
     * Scales the visual information.
     * @param visInfo The VisualInformation
     * @param aspectRatio The aspect ratio (scaling factor)
     * @param category The category
     * @param offsetAdjustment The offset
     * @param element The element whose size is used when visInfo has no size
     * @return A scaled VisualInformation
     */
    public static VisualInformation scaleVisualInformation(VisualInformation visInfo, double aspectRatio, AcmeCategory category, Point offsetAdjustment, IAcmeElement element) {
        VisualInformation nVisInfo = VisInfoManager.getVisInfoForCategory(category);
        // The offset is added before scaling. For example, x 100 with offset 20 and ratio 0.5
        // becomes 60. The results are truncated to int.
        nVisInfo.setX((int)((visInfo.getX() + offsetAdjustment.x)*aspectRatio));
        nVisInfo.setY((int)((visInfo.getY() + offsetAdjustment.y)*aspectRatio));
        
        int width = visInfo.getWidth();
        int height = visInfo.getHeight();
        // Visual information without a positive size falls back to the element's size from
        // VisInfoManager.
        if (width <= 0 || height <= 0) {
			Dimension size = VisInfoManager.getSize(element);
			width = size.width;
			height = size.height;
        }
        
        nVisInfo.setWidth((int)(width*aspectRatio));
        nVisInfo.setHeight((int)(height*aspectRatio));
        
        return nVisInfo;
    }
    
    /**
     * Paints a "system overview" for a system.
     * @param g The Graphics object to which to paint
     * @param system The IAcmeSystem to paint
     * @param totalBounds The size of the area in which to paint
     */
    public static void paintSystemOverview(Graphics g, IAcmeSystem system, org.eclipse.swt.graphics.Rectangle totalBounds) {
        Rectangle r = new Rectangle(totalBounds.x, totalBounds.y, totalBounds.width, totalBounds.height);

        paintSystemOverview (g, system, r);
    }

	/**
	 * Scale a dimension by a factor
	 * @param size The dimension to scale
	 * @param scale The scale factor to apply
	 */
	public static void scale(Dimension size, double scale)
	{
		// The scaled values are truncated toward zero, so a factor of 0.5 turns 7 into 3.
		size.width = (int) (size.width * scale);
		size.height = (int) (size.height * scale);
	}

	/**
	 * Scale a location by a factor
	 * @param location The location to scale
	 * @param scale The scale factor to apply
	 */
	public static void scale(Point location, double scale)
	{
		location.x = (int) (location.x * scale);
		location.y = (int) (location.y * scale);
	}
	
    /**
     * This method returns all the unsuppported (unbound or dangling) bindings for a given system.  That is, it
     * returns representation bindings with unsatisfied inner references, but satisfied outer references, specifying
     * the ports on the system which are not already mapped to internal elements.
     * @param system The IAcmeSystem on which the bindings reside
     * @param existingBindings The bindings on the system.
     * @return A set of unsupported bindings (port-null pairs).
     */
    public static Set<? extends IAcmeRepresentationBinding> getAdditionalBindingPoints(IAcmeSystem system, Set<? extends IAcmeRepresentationBinding> existingBindings) {                
        // Candidates are the parent component's ports or the parent connector's roles. Any element
        // that is an outer target in existingBindings is removed. The result is empty when the
        // system has no parent representation.
        IAcmeRepresentation rep = system.getParentRepresentation();
        Set<IAcmeElement> unboundPoints = new HashSet<IAcmeElement>();
        Set<IAcmeRepresentationBinding> unboundBindings = new HashSet<IAcmeRepresentationBinding>();
        
        if (rep != null) {
            if (rep.getParent() instanceof IAcmeComponent) {
                IAcmeComponent comp = (IAcmeComponent)rep.getParent();
                for (IAcmePort port : comp.getPorts()) {
                    unboundPoints.add (port);
                }
            } else if (rep.getParent() instanceof IAcmeConnector) {
                IAcmeConnector conn = (IAcmeConnector)rep.getParent();
                for (IAcmeRole role : conn.getRoles()) {
                    unboundPoints.add (role);
                }
            }
            
            for (IAcmeRepresentationBinding binding : existingBindings) {
                unboundPoints.remove (binding.getOuterReference().getTarget());
            }


            for (IAcmeElement element : unboundPoints) {
                // Each remaining outer element gets a binding with no inner end.
                unboundBindings.add (new UMBinding(element, null));
            }
        }
        return unboundBindings;
    }
    
    /**
     * Generates the type hierarchy for a given element, and adds it to the panel.
     * @param element The IAcmeElement for which to generate a hierarchy
     * @param canvas The canvas to which to add the figures for the element
     * @param family The IAcmeFamily in which the supertypes are defined
     * @param selDispatcher The ISelectionDispatcher on which to fire a selection event if the supertype is clicked.
     */
    public static void generateTypeHierarchy(IAcmeElement element, FigureCanvas canvas, final IAcmeFamily family, final ISelectionDispatcher selDispatcher) {
        try {
        
            // Without declared supertypes, the canvas shows a plain label and no graph is built.
            if ((element instanceof IAcmeElementType && ((IAcmeElementType)element).getSuperTypes().isEmpty()) || 
                    (element instanceof IAcmeElementInstance && ((IAcmeElementInstance)element).getDeclaredTypes().isEmpty())) {
                
                Label l = new Label("No supertypes");
                canvas.setContents(l);
                return;
            }
            
            Figure panel = new Figure();
            ConnectionRouter router = new ManhattanConnectionRouter();
            
            Map<IAcmeElement, IFigure> figures = new HashMap<IAcmeElement, IFigure>();
            List<PolylineConnection> connections = new LinkedList<PolylineConnection>();
            
            Set<IFigure> unsatisfied = new HashSet<IFigure>();
            generateFigures(element, figures, connections, family, selDispatcher, unsatisfied);
            
            Map<IFigure, Node> figure2Node = new HashMap<IFigure, Node>();
            
            int width = 0;
            int height = 0;
            
            DirectedGraph graph = new DirectedGraph();
            
            // Handle figures/nodes
            unsatisfied.addAll(figures.values());
            // Unresolved reference figures are not in the figures map. Adding them here makes
            // every edge end a graph node, and the set merges any overlap.
            for (IFigure figure : unsatisfied) {
                Node n = new Node();
                n.data = figure;
                graph.nodes.add(n);
                figure2Node.put(figure, n);
                panel.add(figure);
                
                // Every figure here comes from createLabelFigure, so the Label cast holds. The
                // node size is text plus icon, padded by 10 each way. For example, 60x15 text
                // becomes 70x25.
                Dimension textExtents = FigureUtilities.getTextExtents(((Label)figure).getText(), JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT));
                Image image;
                if ((image = ((Label)figure).getIcon()) != null) {
                    textExtents.width += image.getBounds().width;
                    textExtents.height = Math.max(textExtents.height, image.getBounds().height);
                }
                
                textExtents.expand(10,10);
                
                figure.setSize(textExtents);
                
                n.width = figure.getBounds().width;
                n.height = figure.getBounds().height;
            }
            
            // Handle connections/edges
            for (PolylineConnection connection : connections) {
                IFigure source = connection.getSourceAnchor().getOwner();
                IFigure target = connection.getTargetAnchor().getOwner();
                
                // Both anchor owners were registered as nodes above, so neither lookup is null.
                Edge e = new Edge(figure2Node.get(source), figure2Node.get(target));
                graph.edges.add(e);
                e.data = connection;
            }
            
            // Call layout
            (new DirectedGraphLayout()).visit(graph);
            
            // Adjust figure positions and connections
            for (Object o : graph.nodes) {
                Node n = (Node)o;
                IFigure f = (IFigure)n.data;
                f.setLocation(new Point(n.x,n.y));
                f.setSize(new Dimension(n.width, n.height));
                panel.add(f);
                
                // Build the dimensions of the return window.
                height = Math.max(height, n.y+n.height);
                width = Math.max(width, n.x+n.width);
            }
            
            for (IFigure figure : figure2Node.keySet()) {
                Point oldLocation = figure.getBounds().getLocation();
                
                // Flip the return graph over its horizon.
                oldLocation.y = height-oldLocation.y-figure.getBounds().height;
                
                figure.setLocation(oldLocation);
            }
            
            for (PolylineConnection connection : connections) {
                connection.setConnectionRouter(router);
                panel.add(connection);
            }
            
            panel.setSize(width,height);        
            canvas.setContents(panel);
        
        } catch (Exception e) {
            // On any failure the canvas keeps its previous contents and the exception is only
            // logged.
            Debug.diagnoseln(e);
        }
    }    
    
    /**
     * This method generates a set of figures for a type hierarchy stored in the Acme framework 
     * (invoked by generateTypeHierarchy ().)
     * @param element The IAcmeElement for which to generate a hierarchy
     * @param figures A map in which to store nodes to figures (for GEF).
     * @param connections A list on which to store connections (for GEF).
     * @param family The IAcmeFamily on which the definitions reside
     * @param selDispatcher The ISelectionDispatcher (for select messages)
     * @param unsatisfiedFigures A set in which unsatisfied figures reside.
     */
    public static void generateFigures (IAcmeElement element, Map<IAcmeElement, IFigure> figures, List<PolylineConnection> connections, final IAcmeFamily family, final ISelectionDispatcher selDispatcher, Set<IFigure> unsatisfiedFigures) {
    
        if (element == null)
            return;
        
        String labelStr = element.getName();
        String toolTipStr = null;
        // A tool tip appears only for elements whose parent is neither the family nor null.
        if (element.getParent() != family && element.getParent() != null) {
            toolTipStr = new StringBuilder("Defined in ").append(element.getParent().getName()).toString();
        }
        
        final Label tLabel = createLabelFigure(labelStr, toolTipStr);   
            
        tLabel.addMouseListener(new MouseListener() {
            
            public void mousePressed(MouseEvent me) {
            }
            
            public void mouseReleased(MouseEvent me) {
                // Only types defined directly in the family are selectable or highlighted on
                // hover.
                if (element.getParent() == family) {
                    if (selDispatcher != null)
                        selDispatcher.dispatchNewSelection(new StructuredSelection(element));
                }
            }
            
            public void mouseDoubleClicked(MouseEvent me) {
            }});

        tLabel.addMouseMotionListener(new MouseMotionListener() {

            public void mouseDragged(MouseEvent me) {
                
            }

            public void mouseEntered(MouseEvent me) {
                // Highlight types that are defined in the family
                if (element.getParent() == family) {
                    tLabel.setForegroundColor(ColorConstants.blue);
                }
                
            }

            public void mouseExited(MouseEvent me) {
                tLabel.setForegroundColor(ColorConstants.black);
                
            }

            public void mouseHover(MouseEvent me) {
                
            }

            public void mouseMoved(MouseEvent me) {
                
            }
            
        });
        
        // The figure must be stored before recursing into supertypes. The containsKey check then
        // stops revisits, so a shared supertype gets one figure and a cyclic hierarchy still ends.
        figures.put(element, tLabel);
        
        Set superTypes = null;
        if (element instanceof IAcmeElementType) {
            superTypes = ((IAcmeElementType)element).getSuperTypes();
        } else {
            // Any element that is not a type is cast to an instance here.
            superTypes = ((IAcmeElementInstance)element).getDeclaredTypes();
        }
        
        for (Object object : superTypes) {
            
            if (object instanceof IAcmeElementTypeRef) {
                IAcmeElementTypeRef tr = (IAcmeElementTypeRef)object;
                
                IFigure stFigure = null;
                
                if (tr.isSatisfied()) {
                    IAcmeElementType st = tr.getElementType();
                    if (!figures.containsKey(st))
                        generateFigures(st, figures, connections, family, selDispatcher, unsatisfiedFigures);
                    stFigure = figures.get(st);
                } else {
                    // Each unresolved reference gets its own red error figure. These are never
                    // shared or kept in figures.
                    stFigure = createLabelFigure(tr.getReferencedName(), "Reference could not be found.");
                    ((Label)stFigure).setIcon(ImageManager.getIcon("ID_ERROR"));
                    stFigure.setForegroundColor(ColorConstants.red);
                    unsatisfiedFigures.add(stFigure);
                }
                
                PolylineConnection conn = new PolylineConnection();
                // The edge runs from the element to its supertype, and the arrow decoration sits
                // on the supertype end.
                conn.setSourceAnchor(new ChopboxAnchor(tLabel));
                conn.setTargetAnchor(new ChopboxAnchor(stFigure));
                connections.add(conn);
                
                PolygonDecoration decoration = new PolygonDecoration();
                
                decoration.setBackgroundColor(ColorConstants.white);
                conn.setTargetDecoration(decoration);
            }
        }
    }
    
    /**
     * Creates a Label figure with the given label text and tool tip.
     * @param labelStr The label
     * @param toolTipStr The tool tip
     * @return A Label figure
     */
    private static Label createLabelFigure (String labelStr, String toolTipStr) {
        Label tLabel = new Label(labelStr);
        if (toolTipStr != null) {
            Label toolTipLabel = new Label(toolTipStr);
            tLabel.setToolTip(toolTipLabel);
        }
        return tLabel;
    }
}
