/*
 * Lays out and anchors the border drawn for a connector's representation. Each role of the owning
 * connector becomes a source connection of this part. The border's layout places one binding point
 * figure per role around the center of the border's shape, scaled by the layout's aspect ratio and
 * pulled in when it lies more than 200 units from that center. Connections end on an ellipse
 * fitted to the shape bounds when the connector's visualization is oval; otherwise role binding
 * point connections end on the shape bounds' rectangle.
 */
package org.valrilor.ui.editor.diagram.part;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.ui.editor.diagram.DiagramHelper;
import org.valrilor.ui.editor.diagram.figure.BindingPointFigure;
import org.valrilor.ui.editor.diagram.figure.RepresentationBorderFigure;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.visinfo.RoleVisualInformation;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.valrilor.ui.editor.diagram.visualization.strategy.OvalVisualizationStrategy;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.EllipseAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionDimension;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;

/**
 * This edit part represents the border of a connector's representation.
 * 
 */
public class ConnectorRepresentationBorderEditPart extends RepresentationBorderEditPart {

    /**
     * Maximum length for the binding point model.
     */
    private static final Dimension MAXIMUM_DIMENSION = new Dimension(200,200);

    @Override
    protected RepresentationBorderLayout createRepresentationBorderLayout() {
        return new ConnectorRepresentationBorderLayout();
    }

    /**
     * One source connection per role of the connector that owns this representation, in the order
     * the role set iterates.
     */
    @Override
    protected List getModelSourceConnections() {
        IAcmeRepresentation rep = getModelRepresentation();
        List sources = new ArrayList();
        IAcmeConnector connector = (IAcmeConnector)rep.getParent();
        for (IAcmeRole role : connector.getRoles()) {
            sources.add(role);
        }
        return sources;
    }

    /**
     * @see org.eclipse.gef.NodeEditPart#getSourceConnectionAnchor(org.eclipse.gef.ConnectionEditPart)
     */
    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        // Oval connectors use the ellipse anchor for every connection. Otherwise only role binding
        // point connections get an anchor, and any other connection gets null.
        IAcmeElement p = ((IAcmeRepresentation)getModel()).getParent();
        ElementVisualization vis = VisualizationManager.getVisualization(p);
        if (vis.getVisualizationStrategy() instanceof OvalVisualizationStrategy)
            return new AcmeEllipseAnchor(this.getFigure());
        if(connection instanceof RoleBindingPointConnectionEditPart) {
                return new RepBorderAnchor(getFigure());
        }
        return null;
    }

    /**
     * A {@link ChopboxAnchor} that uses the shape bounds of a
     * {@link RepresentationBorderFigure} as its bounding box if possible.
     *
     */
    class RepBorderAnchor extends ChopboxAnchor {

        /**
         * @param f owner
         */
        public RepBorderAnchor(IFigure f) {
            super(f);
        }

        @Override
        protected Rectangle getBox() {
            if (getOwner() instanceof RepresentationBorderFigure) {
                RepresentationBorderFigure f = (RepresentationBorderFigure)getOwner();
                return f.getShapeBounds();
            }
            else {
                return getOwner().getBounds();
            }
        }
    }
    
    class AcmeEllipseAnchor extends EllipseAnchor {
        
        /**
         * Constructor for this instance.
         * @param figure the owner
         */
        public AcmeEllipseAnchor (IFigure figure) { super(figure); }
        
        @Override
        public Point getLocation(Point reference) {
            //Use the shape bounds of the owner rather than its full bounds
            Rectangle r = Rectangle.SINGLETON;
            // Works in the shared Rectangle.SINGLETON scratch instance instead of allocating, so
            // its contents are overwritten by any later user.
            r.setBounds(((RepresentationBorderFigure)this.getOwner()).getShapeBounds());
            // Translating by -1 and growing by 1 moves the left and top edges out one pixel, while
            // the right and bottom edges stay put.
            r.translate(-1, -1);
            r.resize(1, 1);
            // Converted to absolute coordinates to match the reference point.
            getOwner().translateToAbsolute(r);
            // ref is the reference point's offset from the box center.
            Point ref = r.getCenter().negate().translate(reference);
            // Points straight above, below, left or right of the center are handled first, since
            // they would divide by zero in k below.
            if (ref.x == 0) {
                return new Point(reference.x, ref.y > 0 ? r.bottom() : r.y);
            }
            if (ref.y == 0) {
                return new Point(ref.x > 0 ? r.right() : r.x, reference.y);
            }
            float dx = ref.x > 0 ? 0.5f : -0.5f;
            float dy = ref.y > 0 ? 0.5f : -0.5f;
            // The result is where the line from the center toward the reference meets the ellipse
            // inscribed in r. For r 100 wide and 50 high with ref (10,5), k is 1 and the result is
            // the center plus (35,17), the casts truncating 35.36 and 17.68.
            float k = ((float) (ref.y * r.width)) / (ref.x * r.height);
            k = k * k;
            return r.getCenter().translate((int) (r.width * dx / Math.sqrt(1 + k)), (int) (r.height * dy / Math.sqrt(1 + 1 / k)));
        }
    }

    class ConnectorRepresentationBorderLayout extends RepresentationBorderLayout {

        @Override
        public void layout(IFigure container) {
            // Visual information of the owning connector; its location is the origin that role
            // positions are measured from.
            VisualInformation cVisInfo =
                VisInfoManager.getVisualInformation(((ConnectorRepresentationBorderEditPart.this.getModelRepresentation().getParent())));
            
            for (Iterator iter = container.getChildren().iterator(); iter.hasNext();) {
                Object child = iter.next();
                // Only binding point figures are placed; other children are not touched here.
                if(child instanceof BindingPointFigure) {
                    BindingPointFigure bpf = (BindingPointFigure) child;
                    BindingPointModel bpm = bpf.getModel();
                    VisualInformation visinfo = VisInfoManager.getVisualInformation(bpm.getOuter());
                    if(visinfo instanceof RoleVisualInformation) {
                        RoleVisualInformation rVisInfo = (RoleVisualInformation) visinfo;
                        
                        Dimension size = rVisInfo.getSize();
                        // A width of -1 is replaced by a 10x10 size.
                        if (size.width == -1) {
							size.width = 10;
							size.height = 10;
    				    } 
                        // A role without a stored end ends where the diagram draws it, at its port.
                        Point location = rVisInfo.hasPoint("DRAWING_CENTER") ? rVisInfo.getLocation()
                                : RoleEditPart.unstoredEnd((IAcmeRole) bpm.getOuter(), cVisInfo.getLocation());
                        // temporarily translate location so that the connector center can be 0,0 
                        location.translate(cVisInfo.getLocation().getNegated());
                        // Offset and size are both scaled by the border's aspect ratio before
                        // being placed around the shape's center.
                        DiagramHelper.scale(size, m_aspectRatio);
                        DiagramHelper.scale(location, m_aspectRatio);
                        // An offset beyond 200 in either direction is scaled by one factor on both
                        // axes, so its direction is kept.
                        if ((Math.abs(location.x))>MAXIMUM_DIMENSION.width || (Math.abs(location.y))>MAXIMUM_DIMENSION.height){
                            Dimension newLocation = new Dimension(Math.abs(location.x), Math.abs(location.y));
                            MAXIMUM_DIMENSION.getCopy();
                            double internalAR = DiagramHelper.calculateAspectRatio(newLocation, MAXIMUM_DIMENSION, DiagramHelper.AxisT.HORIZONTAL);
                            location.x = (int) (location.x * internalAR);
                            location.y = (int) (location.y * internalAR);
                        }
                        Rectangle parentBounds = ((RepresentationBorderFigure) ConnectorRepresentationBorderEditPart.this.getFigure()).getShapeBounds();
                        // Moves the offset from the connector's frame onto the center of the
                        // border's shape bounds, then to a top-left corner for the binding point's
                        // size.
                        location.x += parentBounds.getCenter().x;
                        location.y += parentBounds.getCenter().y;
                        location.translate(-size.width / 2, -size.height / 2);

                        // The scaled location and size are set on a new RoleVisualInformation
                        // handed to the figure, not on rVisInfo.
                        RoleVisualInformation scaledVisInfo = new RoleVisualInformation(rVisInfo);
                        scaledVisInfo.setLocation(location);
                        scaledVisInfo.setSize(size);
                        scaledVisInfo.setRotation(rVisInfo.getRotation());
                        bpf.setVisualInformation(scaledVisInfo);
                        
                        /* Now set the bounds */
                        double rotation = rVisInfo.getRotation();
                        // size of the rotated shape's bounding box
                        PrecisionDimension actualSize = new PrecisionDimension( Math.abs( Math.cos( rotation ) * size.width ) + Math.abs( Math.sin( rotation ) * size.height ),
                    	                                                        Math.abs( Math.sin( rotation ) * size.width ) + Math.abs( Math.cos( rotation ) * size.height ));
                    	// Math.cos and Math.sin take the rotation in radians. With rotation 0 and
                    	// size 10x10 the bounds are 13x13, and the translate below moves their
                    	// origin by (-6,-6) from location.
                    	Rectangle r = new Rectangle( location.x, location.y, actualSize.width+3, actualSize.height+3 );
                        // Take actualSize.width away from the x and actualSize.height from the y to center the bounds over the location just calculated
                        r.translate( -actualSize.width/2 - 1 , -actualSize.height/2 - 1 );
                        bpf.setBounds( r );
                    }
                }
            }
        }

    }

}
