package org.valrilor.ui.legend.part;

import java.util.Observable;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.style.constant.LabelOptions;
import org.valrilor.ui.legend.ValriLorLegendPlugin;
import org.valrilor.ui.legend.data.ModelBearer;
import org.valrilor.ui.legend.figure.LegendItemIcon;
import org.valrilor.ui.legend.model.AcmeLegendItemIcon;
import org.valrilor.ui.legend.model.ILegendModel;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPolicy;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

/**
 * Edit part for a legend item's icon, drawn from a label-less copy of the element visualization.
 */
public class LegendItemIconEditPart extends AbstractLegendEditPart
{
    private ElementVisualization m_vis = null;
    /**
     * The visualization used to draw this edit part sans the label
     * drawer. (It causes scaling problems on resizes.)
     */
    private ElementVisualization m_visNoLabel = null;
    private IPropertyChangeListener m_visualizationChangedListener = null;

    /**
     * A scaled copy of the icon image owned by this edit part,
     * disposed on the next refresh.
     */
    private Image               m_localImage = null;

    @Override
    public void setModel(Object model) {
    	super.setModel(model);
        AcmeLegendItemIcon item = (AcmeLegendItemIcon)model;
        IAcmeElementType type = item.getType();
        IAcmeElementInstance element = item.getElement();

        // A type takes precedence over an element instance when choosing the visualization.
        if (type != null) {
            this.m_vis = VisualizationManager.getVisualization(type);
        } else {
            this.m_vis = VisualizationManager.getVisualization(element);
        }

        // The listener is created and registered only once, so calling setModel again keeps the
        // first visualization's registration.
        if (m_visualizationChangedListener == null)
        {
            m_visualizationChangedListener = new IPropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt) {
                	changeVisualization();

                    // Since we are (at least under some
                    // circumstances) using a copy of the visualization,
                    // we miss out on general ElementVisualization changes.
                    // Normally, we don't listen for updates to such changes
                    // when a diagram is open, so let's do so here.
                    // TODO Revisit this
                    refresh();
                }
            };

            VisualizationManager.addChangeListener(m_vis, m_visualizationChangedListener);
        }

        // Any earlier label-less copy is disposed and rebuilt from the current visualization.
        changeVisualization();

        // For now, just set the type
        LegendItemIcon iconFigure = (LegendItemIcon)this.getFigure();
        // Type and instance checks are combined so either kind of model selects the same category;
        // anything else leaves the figure's type unchanged.
        if ((type instanceof IAcmeComponentType) || (element instanceof IAcmeComponent))
        {
            iconFigure.setType(AcmeCategory.ACME_COMPONENT_TYPE);
        }
        else if ((type instanceof IAcmeConnectorType) || (element instanceof IAcmeConnector))
        {
            iconFigure.setType(AcmeCategory.ACME_CONNECTOR_TYPE);
        }
        else if ((type instanceof IAcmePortType) || (element instanceof IAcmePort))
        {
            iconFigure.setType(AcmeCategory.ACME_PORT_TYPE);
        }
        else if ((type instanceof IAcmeRoleType) || (element instanceof IAcmeRole))
        {
            iconFigure.setType(AcmeCategory.ACME_ROLE_TYPE);
        }
    }

    @Override
    public void deactivate()
    {
    	super.deactivate();
        // Unregistering also clears the listener. The copy is disposed only inside this branch,
        // because nothing else tracks it.
        if (m_vis != null && m_visualizationChangedListener != null)
        {
            VisualizationManager.removeChangeListener(m_vis, m_visualizationChangedListener);
            m_visualizationChangedListener = null;

            if (m_visNoLabel != null)
            {
                // This isn't tracked, so dispose the copy
                m_visNoLabel.dispose();
                m_visNoLabel = null;
            }
        }
    }

    @Override
    public void propertyChange(java.beans.PropertyChangeEvent evt)
    {
        // Update the figure
        if (evt.getPropertyName().equals("Legend icon dirty property"))
        {
            refresh();
        }
    }

    @Override
    public void figureMoved(IFigure source)
    {
        if (source == this.getFigure())
            refresh();
    }

    @Override
    public void addNotify(){
    	super.addNotify();
        ((ILegendModel)this.getModel()).addPropertyChangeListener(this);
    }

    @Override
    public void removeNotify(){
    	super.removeNotify();
        ((ILegendModel)this.getModel()).removePropertyChangeListener(this);
    }

    @Override
    public void update(AcmeEvent event) {
        // no-op
    }

    @Override
    public void update(Observable o, Object arg) {
        // no-op
    }

    @Override
    protected IFigure createFigure()
    {
        // The model is an AcmeLegendItemIcon instance.  Pass it along to the figure
    	 LegendItemIcon label = new LegendItemIcon(new ModelBearer((AcmeLegendItemIcon)this.getModel()));

    	return label;
    }

    @Override
    protected void createEditPolicies()
    {
        // first, install the edit policy that allows the item to be selected, moved and deleted
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new LegendElementEditPolicy());
    }

    @Override
    protected void refreshVisuals()
    {
        AcmeLegendItemIcon item = (AcmeLegendItemIcon)this.getModel();
        LegendItemIcon icon = (LegendItemIcon)this.getFigure();
        // Discard any local images we may have had (i.e. in
        // case the preference was changed asynchronously).
        if (m_localImage != null)
        {
            // A scaled image from an earlier refresh belongs to this part and must be disposed
            // before a new one is made, or the native image leaks.
            m_localImage.dispose();
            m_localImage = null;
        }

        // TODO Protect against disposed() ElementVisualizations
        if (m_visNoLabel != null)
        {
            // Since m_vis is selection aware, it will always
            // draw the label when rendering the image from
            // the parent diagram. Work-around here is to
            // render from a label-less copy of the visualization,
            // so the image may be one not managed by the
            // ImageRegistry.

            // Check the prefs for whether to use large icons
            // and for the maximum icon size
            boolean useLargeIcon = ValriLorLegendPlugin.getDefault().getPreferenceStore().getBoolean("LegendItem.UseLargeIcons");

            // These maximums from the preference store apply only to large icons; small icons are
            // used at their own size.
            int maxIconWidth = ValriLorLegendPlugin.getDefault().getPreferenceStore().getInt("AcmeLegend.maxItemWidth");
            int maxIconHeight = ValriLorLegendPlugin.getDefault().getPreferenceStore().getInt("AcmeLegend.maxItemHeight");

            Image img = null;
            if (useLargeIcon)
            {
                img = m_visNoLabel.getPreviewImage(item.getType()).getImage();

                // Prep the image for scaling if necessary.
                // This is done by scaling the underlying image
                boolean needLocalImage = false;
                ImageData data = img.getImageData();
                // Height and width are limited on their own without keeping the aspect ratio. For
                // example, a 200x80 image with 150x64 limits becomes 150x64.
                if (img.getBounds().height > maxIconHeight)
                {
                    // Limit the height of the icon
                    data = data.scaledTo(data.width, maxIconHeight);
                    needLocalImage = true;
                }
                if (img.getBounds().width > maxIconWidth)
                {
                    data = data.scaledTo(maxIconWidth, data.height);
                    needLocalImage = true;
                }

                // Only a scaled image is owned locally; an unscaled preview image is used as is
                // and is never disposed here.
                if (needLocalImage)
                {
                    // Use the local image
                    m_localImage = new Image(Display.getCurrent(), data);
                    img = m_localImage;
                }
            }
            else
            {
                img = m_visNoLabel.getSmallImage(item.getType()).getImage();
            }
            icon.setIcon(img);

            // Set the size of the icon to the size of the
            // image
            item.setSize(new Dimension(img));

            // Degenerate label to align the label without any text.
            // Most of this can be controlled by the owning diagram
            // elements, so will probably be hidden eventually.
            icon.setText("");

            if (item.getSize() == null)
                item.setSize(icon.getSize());

            // Set the location of the label based on the
            // model data.
            if (item.getLocation() != null)
                icon.setLocation(item.getLocation());
            else
                // Origin for new items
                item.setLocation(icon.getLocation());


            // The figure is sized to the model size, which was just set from the image.
            icon.setPreferredSize(item.getSize());
            icon.setSize(icon.getPreferredSize(-1,-1));
        }
    }

    private void changeVisualization()
    {
        if (m_visNoLabel != null)
            m_visNoLabel.dispose();

        AcmeLegendItemIcon item = (AcmeLegendItemIcon)this.getModel();

        // Grab the visualization for rendering, see
        // notes in refreshVisuals() above
        m_visNoLabel = m_vis.copy(item.getType() != null ? item.getType() : item.getElement());
        // The copy draws without a label; the original visualization would add the label and
        // distort the scaled icon.
        m_visNoLabel.setLabelSource(LabelOptions.NOLABEL);
    }
}
