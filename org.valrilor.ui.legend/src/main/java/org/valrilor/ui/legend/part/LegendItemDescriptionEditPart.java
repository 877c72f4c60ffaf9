package org.valrilor.ui.legend.part;

import java.beans.PropertyChangeEvent;
import java.util.Observable;

import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.ui.legend.data.ModelBearer;
import org.valrilor.ui.legend.figure.LegendItemLabel;
import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.valrilor.ui.legend.model.ILegendModel;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.AccessibleEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;

/**
 * Edit part for a legend item's text label, backed by an AcmeLegendItemDescription model; redraws
 * when the model fires its dirty property.
 */
public class LegendItemDescriptionEditPart extends AbstractLegendEditPart {
    private DirectEditManager   m_manager;

    @Override
    public void performRequest(Request req) {
        // Direct edit request
        if (req.getType() == REQ_DIRECT_EDIT)
        {
            // The manager is built lazily on the first direct-edit request and reused afterwards,
            // so later edits show the same cell editor.
            if (m_manager == null)
            {
                m_manager = new LegendLabelEditManager(this,
                                           LegendLabelCellEditor.class,
                                           new LabelCellEditorLocator(
                                               (LegendItemLabel)getFigure()));
            }
            m_manager.show();
        }
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editparts.AbstractEditPart#propertyChange(java.beans.PropertyChangeEvent)
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Update the figure
        if (evt.getPropertyName().equals("Legend item dirty property"))
        {
            // Redraws this label first; the parent's layout is then invalidated so it recomputes
            // the label's new size.
            refresh();

            // Also, we need to refresh the parent since a
            // a change in the description might resize the
            // item label. (the parent has the layout manager)
            // Therefore, clear the parent's layout manager cache.
            ((GraphicalEditPart)getParent()).getFigure()
                                            .getLayoutManager()
                                            .invalidate();
        }
    }

    @Override
    public void figureMoved(IFigure source)
    {
        // Only moves of this part's own figure trigger a refresh; moves of other figures are
        // ignored.
        if (source == this.getFigure())
            refresh();
    }

    @Override
    public void addNotify(){
    	// Registers with the model while the part is in the viewer; removeNotify undoes this, so
    	// the two must stay paired.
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
        // no op
    }

    @Override
    public void update(Observable o, Object arg) {
        // no op
    }

    @Override
    protected AccessibleEditPart createAccessible()
    {
        return new AccessibleGraphicalEditPart()
        {
            @Override
			public void getValue(AccessibleControlEvent e)
            {
                // Screen readers get the current description as the value, and a fixed name as the
                // label.
                e.result = ((AcmeLegendItemDescription)getModel()).getDescription();
            }

            @Override
			public void getName(AccessibleEvent e)
            {
                e.result = "Legend item";
            }
        };
    }
    @Override
    protected IFigure createFigure()
    {
    	 LegendItemLabel label = new LegendItemLabel(new ModelBearer((AcmeLegendItemDescription)this.getModel()));

        // The ModelBearer above is built before this null check, so only the text assignment is
        // skipped when no model is set.
        if (this.getModel() != null)
        {
            label.setText(((AcmeLegendItemDescription)this.getModel()).getDescription());
        }
        return label;
    }

    @Override
    protected void createEditPolicies()
    {
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new LegendElementEditPolicy());

        // Enable direct edit for the label
        installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE,
                new LegendItemDirectEditPolicy());
    }

    @Override
    protected void refreshVisuals()
    {
        AcmeLegendItemDescription item = (AcmeLegendItemDescription)this.getModel();
        LegendItemLabel label = (LegendItemLabel)this.getFigure();

        // Set the label's text.
        // TODO This could be per-element-type basis?
        label.setText(item.getDescription());

        // Adjust our bounds to the size of the text,
        // using the model width as the width hint.
        label.setSize(label.getPreferredSize(item.getWidth(), -1));

        // If the width is zero, announce the label's
        // width to the model. (Its size is based
        // on the label width for serialization.)
        if (item.getWidth() == 0)
            item.setWidthAnnounce(label.getSize().width);

        // Set the location of the label based on the
        // model data.
        if (item.getLocation() != null)
            label.setLocation(item.getLocation());
        else
            // Origin for new items
            item.setLocation(label.getLocation());
    }

}
