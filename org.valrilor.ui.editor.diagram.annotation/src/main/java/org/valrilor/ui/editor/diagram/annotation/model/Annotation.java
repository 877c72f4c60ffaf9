package org.valrilor.ui.editor.diagram.annotation.model;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.annotation.AnnotationConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.views.properties.ColorPropertyDescriptor;
import org.eclipse.ui.views.properties.ComboBoxPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

/**
 * Base model for box-shaped annotations. It exposes position, size, colours, fill and outline to
 * the properties view through property ids.
 */
public abstract class Annotation extends AnnotationElement {

    // static strings for property ids
    private static final String HEIGHT_PROP = "Shape.Height"; //$NON-NLS-1$
    public static final String LOCATION_PROP = "Shape.Location"; //$NON-NLS-1$
    public static final String SIZE_PROP = "Shape.Size"; //$NON-NLS-1$
    public static final String SOURCE_CONNECTIONS_PROP = "Shape.SourceConn"; //$NON-NLS-1$
    public static final String TARGET_CONNECTIONS_PROP = "Shape.TargetConn"; //$NON-NLS-1$
    private static final String WIDTH_PROP = "Shape.Width"; //$NON-NLS-1$
    private static final String XPOS_PROP = "Shape.xPos"; //$NON-NLS-1$
    private static final String YPOS_PROP = "Shape.yPos"; //$NON-NLS-1$
    private static final String BACKGROUND_COLOR_PROP = "Shape.fillColor"; //$NON-NLS-1$
    private static final String USE_FILL_PROP = "Shape.fill"; //$NON-NLS-1$
    private static final String OUTLINE_STYLE_PROP = "Shape.outlineStyle"; //$NON-NLS-1$
    private static final String OUTLINE_WIDTH_PROP = "Shape.outlineWidth"; //$NON-NLS-1$
    private static final String FOREGROUND_COLOR_PROP = "Shape.outlineColor"; //$NON-NLS-1$

    // property objects
    private Point location = new Point(0, 0);
    /**
     * Protected so subclasses can read the stored size directly; LabelAnnotation forces its height
     * to -1.
     */
    protected Dimension size = new Dimension(50, 50);
    private RGB backgroundRGB = AnnotationConstants.DEFAULT_BACKGROUND_COLOR.getRGB();
    private RGB foregroundRGB = AnnotationConstants.DEFAULT_FOREGROUND_COLOR.getRGB();
    private Boolean useFill = new Boolean(false);
    private Integer lineWidth = new Integer(1);
    private Integer lineStyle = new Integer(SWT.LINE_SOLID);
    private List sourceConnections = new ArrayList();
    private List targetConnections = new ArrayList();
    /**
     * Transient, so it is null after deserialization until setParentSystem is called again.
     */
    private transient IAcmeSystem _system;
    /**
     * Transient and rebuilt on demand by getPropertyDescriptors. Subclasses edit this list by
     * position, so its order matters.
     */
    protected transient List<PropertyDescriptor> descriptors;

    public Annotation() {
	initializeDescriptors();
    }

    /**
     * Subclasses rely on this order. LabelAnnotation removes indexes 3 and 2, which must stay
     * Height and Width.
     */
    protected void initializeDescriptors() {
	descriptors = new ArrayList<PropertyDescriptor>(4);
	descriptors.add(new TextPropertyDescriptor(XPOS_PROP, "X")); //$NON-NLS-1$
	descriptors.add(new TextPropertyDescriptor(YPOS_PROP, "Y")); //$NON-NLS-1$
	descriptors.add(new TextPropertyDescriptor(WIDTH_PROP, "Width")); //$NON-NLS-1$
	descriptors.add(new TextPropertyDescriptor(HEIGHT_PROP, "Height")); //$NON-NLS-1$

	descriptors.add(new ColorPropertyDescriptor(BACKGROUND_COLOR_PROP, "Background Color")); //$NON-NLS-1$
	// Combo index 0 means no fill and 1 means fill.
	descriptors.add(new ComboBoxPropertyDescriptor(USE_FILL_PROP, "Fill Shape", new String[] { "No", "Yes" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	// The combo index is the SWT line style minus one. For example, "Dotted" is index 2 and
	// SWT.LINE_DOT is 3.
	descriptors.add(new ComboBoxPropertyDescriptor(OUTLINE_STYLE_PROP, "Line Style", //$NON-NLS-1$
		new String[] { "Solid", "Dashed", "Dotted", "Dash-Dot", "Dash-Dot-Dot" })); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	descriptors.add(new TextPropertyDescriptor(OUTLINE_WIDTH_PROP, "Line Width")); //$NON-NLS-1$
	descriptors.add(new ColorPropertyDescriptor(FOREGROUND_COLOR_PROP, "Foreground Color")); //$NON-NLS-1$
	// The text fields here all hold integers; the validator refuses anything else.
	for (PropertyDescriptor descriptor : descriptors) {
	    if (descriptor instanceof TextPropertyDescriptor)
		descriptor.setValidator(AnnotationNumberCellEditorValidator.instance());
	}
    }

    /**
     * Returns the icon which is associated with this object.
     *
     * @return Image or null of there is no image data
     */
    public abstract Image getIcon();

    /**
     * Returns a <em>copy</em> of the location.
     *
     * @return the current location
     */
    public Point getLocation() {
	return location.getCopy();
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
	// A transient list is null after deserialization, so it is rebuilt here.
	if (descriptors == null)
	    this.initializeDescriptors();
	IPropertyDescriptor[] des = new IPropertyDescriptor[descriptors.size()];
	for (int i = 0; i < des.length; i++) {
	    des[i] = descriptors.get(i);
	}
	return des;
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
	// Numbers are returned as strings because TextPropertyDescriptor edits strings;
	// setPropertyValue parses them back.
	if (XPOS_PROP.equals(propertyId))
	    return Integer.toString(location.x);
	if (YPOS_PROP.equals(propertyId))
	    return Integer.toString(location.y);
	if (HEIGHT_PROP.equals(propertyId))
	    return Integer.toString(size.height);
	if (WIDTH_PROP.equals(propertyId))
	    return Integer.toString(size.width);
	if (BACKGROUND_COLOR_PROP.equals(propertyId))
	    return backgroundRGB;
	if (FOREGROUND_COLOR_PROP.equals(propertyId))
	    return foregroundRGB;
	// SWT.LINE_SOLID is 1, so Solid maps to combo index 0.
	if (OUTLINE_STYLE_PROP.equals(propertyId))
	    return new Integer(lineStyle.intValue() - 1);
	if (OUTLINE_WIDTH_PROP.equals(propertyId))
	    return lineWidth.toString();
	if (USE_FILL_PROP.equals(propertyId))
	    if (useFill) {
		return new Integer(1);
	    } else {
		return new Integer(0);
	    }
	else
	    return super.getPropertyValue(propertyId);
    }

    /**
     * Returns a <em>copy</em> of the size.
     * 
     * @return the current size
     */
    public Dimension getSize() {
	return size.getCopy();
    }

    /**
     * Returns a <em>copy</em> of the sourceConnections List.
     * 
     * @return the List of sourceConnections.
     */
    public List getSourceConnections() {
	// Callers get a copy, so changes to it do not reach this annotation.
	return new ArrayList(sourceConnections);
    }

    /**
     * Returns a <em>copy</em> of the targetConnections List.
     * 
     * @return the List of targetConnections.
     */
    public List getTargetConnections() {
	return new ArrayList(targetConnections);
    }

    /**
     * Sets the location.
     * 
     * @param newLocation
     *            the new location value
     */
    public void setLocation(Point newLocation) {
	if (newLocation == null) {
	    throw new IllegalArgumentException();
	}
	// Copies the coordinates into the existing point, so the caller's Point is not kept.
	location.setLocation(newLocation);
	// The event carries the internal point itself, not a copy.
	firePropertyChange(LOCATION_PROP, null, location);
    }

    @Override
    public void setPropertyValue(Object propertyId, Object value) {
	if (XPOS_PROP.equals(propertyId)) {
	    // The value must be a String holding a decimal int (the field's validator lets no other
	    // text through); anything else throws NumberFormatException.
	    int x = Integer.parseInt((String) value);
	    this.setLocation(new Point(x, location.y));
	} else if (YPOS_PROP.equals(propertyId)) {
	    int y = Integer.parseInt((String) value);
	    this.setLocation(new Point(location.x, y));
	} else if (HEIGHT_PROP.equals(propertyId)) {
	    int height = Integer.parseInt((String) value);
	    this.setSize(new Dimension(size.width, height));
	} else if (WIDTH_PROP.equals(propertyId)) {
	    int width = Integer.parseInt((String) value);
	    this.setSize(new Dimension(width, size.height));
	} else if (BACKGROUND_COLOR_PROP.equals(propertyId)) {
	    RGB fill = (RGB) value;
	    this.setBackgroundColor(fill);
	} else if (USE_FILL_PROP.equals(propertyId)) {
	    // Any nonzero combo index turns fill on.
	    int val = ((Integer) value).intValue();
	    if (val == 0)
		this.setUseFill(Boolean.FALSE);
	    else
		this.setUseFill(Boolean.TRUE);
	} else if (FOREGROUND_COLOR_PROP.equals(propertyId)) {
	    RGB lineCol = (RGB) value;
	    this.setForegroundColor(lineCol);
	} else if (OUTLINE_STYLE_PROP.equals(propertyId)) {
	    // Reverses getPropertyValue: the combo index plus one gives the SWT line style.
	    int style = ((Integer) value).intValue() + 1;
	    this.setLineStyle(new Integer(style));
	} else if (OUTLINE_WIDTH_PROP.equals(propertyId)) {
	    int width = Integer.parseInt((String) value);
	    this.setLineWidth(new Integer(width));
	} else
	    super.setPropertyValue(propertyId, value);
    }

    /**
     * Sets the size.
     * 
     * @param newSize
     *            the new size value
     */
    public void setSize(Dimension newSize) {
	// A null size is ignored here, while setLocation rejects null.
	if (newSize != null) {
	    // Copies the values into the stored Dimension; the argument is not kept.
	    size.setSize(newSize);
	    firePropertyChange(SIZE_PROP, null, size);
	}
    }

    /**
     * Get the ACME system to which this annotation belongs
     * 
     * @return the system containing this annotation
     */
    public IAcmeSystem getParentSystem() {
	return this._system;
    }

    /**
     * Set the parent system to which this annotation refers.
     */
    public void setParentSystem(IAcmeSystem system) {
	this._system = system;
    }

    /**
     * Returns the backgroundColor.
     * 
     * @return Color
     */
    public RGB getBackgroundColor() {
	return backgroundRGB;
    }

    /**
     * Sets the fill color
     * 
     * @param fillColor
     *            the new value.
     */
    public void setBackgroundColor(RGB fillColor) {
	if (fillColor == null) {
	    throw new IllegalArgumentException();
	}
	// Stores the given RGB itself, and getBackgroundColor returns that same instance.
	backgroundRGB = fillColor;
	firePropertyChange(BACKGROUND_COLOR_PROP, null, fillColor);
    }

    /**
     * Returns the foregroundColor.
     * 
     * @return Color
     */
    public RGB getForegroundColor() {
	return foregroundRGB;
    }

    /**
     * Sets the outline color
     * 
     * @param lineColor
     *            the new value.
     */
    public void setForegroundColor(RGB lineColor) {
	checkArgument(lineColor);
	foregroundRGB = lineColor;
	firePropertyChange(FOREGROUND_COLOR_PROP, null, lineColor);
    }

    public Integer getLineStyle() {
	return lineStyle;
    }

    public void setLineStyle(Integer lineStyle) {
	checkArgument(lineStyle);
	this.lineStyle = lineStyle;
	firePropertyChange(OUTLINE_STYLE_PROP, null, lineStyle);
    }

    public Integer getLineWidth() {
	return lineWidth;
    }

    public void setLineWidth(Integer lineWidth) {
	checkArgument(lineWidth);
	this.lineWidth = lineWidth;
	firePropertyChange(OUTLINE_WIDTH_PROP, null, lineWidth);
    }

    public Boolean getUseFill() {
	return this.useFill;
    }

    public void setUseFill(Boolean useFill) {
	checkArgument(useFill);
	this.useFill = useFill;
	firePropertyChange(USE_FILL_PROP, null, useFill);
    }

}
