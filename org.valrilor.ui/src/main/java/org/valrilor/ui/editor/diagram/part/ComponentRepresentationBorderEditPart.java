package org.valrilor.ui.editor.diagram.part;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.ui.editor.diagram.figure.BindingPointFigure;
import org.valrilor.ui.editor.diagram.figure.FigureHelper;
import org.valrilor.ui.editor.diagram.figure.RepresentationBorderFigure;
import org.valrilor.ui.editor.diagram.visinfo.PortVisualInformation;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The border of a component's representation. Each binding point stands for a port of the
 * component and sits on the border where the port sits on the component: the component's box is
 * mapped onto the border's shape, and the port's size is scaled by the border's aspect ratio.
 */
public class ComponentRepresentationBorderEditPart extends RepresentationBorderEditPart {

    @Override
    protected RepresentationBorderLayout createRepresentationBorderLayout() {
        return new ComponentRepresentationBorderLayout();
    }

    /**
     * Places the binding point of each port of the component on the border.
     */
    class ComponentRepresentationBorderLayout extends RepresentationBorderLayout {

        @Override
        public void layout(IFigure container) {
            IAcmeComponent component = (IAcmeComponent) getModelRepresentation().getParent();
            Dimension componentSize = VisInfoManager.getSize(component);
            // place returns the centre, so half the size is subtracted to reach the top-left.
            // Example: centre (200,100) and size 60x40 give the box (170,80,60,40).
            Rectangle componentBox = new Rectangle(ComponentEditPart.place(component), componentSize)
                    .translate(-componentSize.width / 2, -componentSize.height / 2);
            Rectangle border = ((RepresentationBorderFigure) getFigure()).getShapeBounds();
            for (Object child : container.getChildren()) {
                // Only binding point figures are placed; other children keep their bounds.
                if (child instanceof BindingPointFigure) {
                    BindingPointFigure bpf = (BindingPointFigure) child;
                    IAcmePort port = (IAcmePort) bpf.getModel().getOuter();
                    VisualInformation portInfo = VisInfoManager.getVisualInformation(port);
                    Point center = FigureHelper.mapToBorder(PortEditPart.center(port), componentBox, border);
                    // Scaled on a copy, so the size returned for the port is left as it was.
                    Dimension size = VisInfoManager.getSize(port).getCopy();
                    // A non-positive aspect ratio counts as 1, leaving the size unscaled.
                    size.scale(m_aspectRatio > 0 ? m_aspectRatio : 1);
                    // Keeps the point at least 4 pixels each way. Example: 10x2 becomes 10x4.
                    size.union(new Dimension(4, 4));

                    // The figure gets its own info carrying the mapped centre and scaled size;
                    // portInfo itself is never set.
                    PortVisualInformation scaled = new PortVisualInformation(portInfo);
                    scaled.setLocation(center);
                    scaled.setSize(size);
                    scaled.setRotation(portInfo.getRotation());
                    bpf.setVisualInformation(scaled);

                    // Centre to top-left, then rotatedBox sizes the bounds for the port's
                    // rotation.
                    Rectangle box = new Rectangle(center, size).translate(-size.width / 2, -size.height / 2);
                    bpf.setBounds(FigureHelper.rotatedBox(box, portInfo.getRotation()));
                }
            }
        }
    }
}
