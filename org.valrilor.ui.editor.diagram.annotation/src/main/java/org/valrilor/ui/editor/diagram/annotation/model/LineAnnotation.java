package org.valrilor.ui.editor.diagram.annotation.model;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.views.properties.ColorPropertyDescriptor;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * The model object for a line annotation. A LineAnnotation has a start and an end, in addition it
 * can have bendpoints.
 */
public class LineAnnotation extends AnnotationElement {

    /**
     * SWT line styles. The style combo uses the SWT value minus one; for example, DASHED (2) is
     * index 1.
     */
    public static final Integer DOTTED = new Integer(SWT.LINE_DOT);
    public static final Integer DASHED = new Integer(SWT.LINE_DASH);
    public static final Integer SOLID = new Integer(SWT.LINE_SOLID);

    public static final String LINESTYLE_PROP = "Line.Style"; //$NON-NLS-1$
    public static final String LINECOLOR_PROP = "Line.Color"; //$NON-NLS-1$
    public static final String LINEWIDTH_PROP = "Line.Width"; //$NON-NLS-1$
    public static final String BENDPOINTS_PROP = "Line.Bendpoints"; //$NON-NLS-1$
    public static final String START_PROP = "Line.Start"; //$NON-NLS-1$
    public static final String END_PROP = "Line.End"; //$NON-NLS-1$

    /**
     * Transient and rebuilt by getPropertyDescriptors; start and end have no descriptor here.
     */
    protected transient List<IPropertyDescriptor> descriptors;
    protected List<Bendpoint> bendpoints = new LinkedList<Bendpoint>();
    /**
     * start and end stay null until set. The getters return the stored points, not copies.
     */
    protected Point start;
    protected Point end;

    private RGB lineColorRGB = ColorConstants.black.getRGB();
    private Integer lineWidth = new Integer(1);
    private Integer lineStyle = new Integer(SWT.LINE_SOLID);

    public LineAnnotation() {
	initializeDescriptors();
    }

    protected void initializeDescriptors() {
	descriptors = new ArrayList<IPropertyDescriptor>(4);
	descriptors.add(new ColorPropertyDescriptor(LINECOLOR_PROP, "Color")); //$NON-NLS-1$ //$NON-NLS-2$
	// Combo index 0 is Solid, which is SWT.LINE_SOLID (1) after the minus-one mapping.
	descriptors.add(new ComboBoxPropertyDescriptor(LINESTYLE_PROP, "Style", //$NON-NLS-1$
		new String[] { "Solid", "Dashed", "Dotted", "Dash-Dot", "Dash-Dot-Dot" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	descriptors.add(new TextPropertyDescriptor(LINEWIDTH_PROP, "Width")); //$NON-NLS-1$
	((TextPropertyDescriptor) descriptors.get(2)).setValidator(AnnotationNumberCellEditorValidator.instance());
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
	if (descriptors == null)
	    this.initializeDescriptors();
	IPropertyDescriptor[] des = new IPropertyDescriptor[descriptors.size()];
	for (int i = 0; i < des.length; i++) {
	    des[i] = descriptors.get(i);
	}
	return des;
    }

    /**
     * Sets the start point of a connection.
     * 
     * @param point
     *            The new start
     */
    public void setStart(Point point) {
	checkArgument(point);
	// Keeps the caller's Point itself, so later changes to it move the line start.
	start = point;
	firePropertyChange(START_PROP, null, start);
    }

    /**
     * Returns the start point of a connection.
     * 
     * @return Point
     */
    public Point getStart() {
	return start;
    }

    /**
     * Sets the end point of a connection.
     * 
     * @param point
     *            The new end
     */
    public void setEnd(Point point) {
	checkArgument(point);
	end = point;
	firePropertyChange(END_PROP, null, end);
    }

    /**
     * Returns the end point of a connection.
     * 
     * @return Point
     */
    public Point getEnd() {
	return end;
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
	if (LINECOLOR_PROP.equals(propertyId)) {
	    return lineColorRGB;
	} else if (LINEWIDTH_PROP.equals(propertyId)) {
	    return lineWidth.toString();
	} else if (LINESTYLE_PROP.equals(propertyId)) {
	    // The SWT line style minus one gives the combo index; setPropertyValue adds the one back.
	    return new Integer(lineStyle.intValue() - 1);
	} else if (START_PROP.equals(propertyId))
	    return new LocationPropertySource(this.getStart()); 
	else if (END_PROP.equals(propertyId))
	    return new LocationPropertySource(this.getEnd()); 
	else
	    return super.getPropertyValue(propertyId);
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
	if (LINECOLOR_PROP.equals(id))
	    this.setLineColorRGB((RGB) value);
	else if (LINESTYLE_PROP.equals(id)) {
	    int style = ((Integer) value).intValue() + 1;
	    this.setLineStyle(new Integer(style));
	} else if (LINEWIDTH_PROP.equals(id)) {
	    // The Width field's validator lets only a decimal int string through.
	    int width = Integer.parseInt((String) value);
	    this.setLineWidth(new Integer(width));
	} else if (START_PROP.equals(id)) {
	    LocationPropertySource locPS = (LocationPropertySource)value;
	    // Builds a new Point from the edited value before storing it.
	    this.setStart(new Point(locPS.getValue()));
	} else if (END_PROP.equals(id)) {
	    LocationPropertySource locPS = (LocationPropertySource)value;
	    this.setEnd(new Point(locPS.getValue()));
	}

	// Called for every id, including those handled above.
	super.setPropertyValue(id, value);
    }

    public Integer getLineStyle() {
	return lineStyle;
    }

    public void setLineStyle(Integer lineStyle) {
	checkArgument(lineStyle);
	this.lineStyle = lineStyle;
	firePropertyChange(LINESTYLE_PROP, null, lineStyle);
    }

    public Integer getLineWidth() {
	return lineWidth;
    }

    public void setLineWidth(Integer lineWidth) {
	checkArgument(lineWidth);
	this.lineWidth = lineWidth;
	firePropertyChange(LINEWIDTH_PROP, null, lineWidth);
    }

    public RGB getLineColorRGB() {
	return lineColorRGB;
    }

    public void setLineColorRGB(RGB lineColorRGB) {
	checkArgument(lineColorRGB);
	this.lineColorRGB = lineColorRGB;
	firePropertyChange(LINECOLOR_PROP, null, lineColorRGB);
    }

    /**
     * Returns the bendpoints list associated with this {@link LineAnnotation}.
     * 
     * @return A {@link List} of {@link Bendpoint}s
     */
    public List<Bendpoint> getBendpoints() {
	// Returns the live list; changes made through it fire no property change.
	return bendpoints;
    }

    /**
     * Sets the bendpoints list associated with this {@link LineAnnotation} to the specified list.
     * 
     * @param points
     *            The new {@link List} of bendpoints
     */
    public void setBendpoints(List<Bendpoint> points) {
	checkArgument(points);
	// Stores the given list itself, so later changes by the caller are shared.
	bendpoints = points;
	firePropertyChange(BENDPOINTS_PROP, null, points);
    }

    /**
     * Sets the bendpoint at the specified index to the specified bendpoint.
     * 
     * @param index
     * @param point
     */
    public void setBendpoint(int index, Bendpoint point) {
	checkArgument(point);
	// The valid range is 0 to size-1; replacing an entry does not change the count.
	if (index < bendpoints.size() && index >= 0) {
	    bendpoints.set(index, point);
	    firePropertyChange(BENDPOINTS_PROP, null, bendpoints);
	} else {
	    throw new IndexOutOfBoundsException();
	}
    }

    /**
     * Removes the bendpoint at location index.
     * 
     * @param index
     */
    public void removeBendpoint(int index) {
	// An out-of-range index throws from the list before any event is fired.
	bendpoints.remove(index);
	firePropertyChange(BENDPOINTS_PROP, null, bendpoints);
    }

    /**
     * Inserts the specified bendpoint at the specified index.
     * 
     * @param index
     * @param bendpoint
     */
    public void insertBendpoint(int index, Bendpoint bendpoint) {
	checkArgument(bendpoint);
	// The index may equal size, which appends; larger values throw from the list.
	bendpoints.add(index, bendpoint);
	firePropertyChange(BENDPOINTS_PROP, null, bendpoints);
    }
}
