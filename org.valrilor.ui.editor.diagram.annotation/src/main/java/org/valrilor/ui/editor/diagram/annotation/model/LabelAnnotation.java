/*
 * Text label annotation: keeps the shape model's position and styling but replaces width and
 * height editing with text and font properties. The constructor trims the inherited descriptor
 * list and appends a text descriptor and a font descriptor. Reads and writes for those two ids are
 * handled here before reaching the shape model. The font is kept both as transient FontData and as
 * plain fields that getFontData rebuilds from, and height is pinned to -1.
 */
package org.valrilor.ui.editor.diagram.annotation.model;

import org.valrilor.ui.editor.diagram.annotation.AnnotationConstants;
import org.valrilor.ui.editor.diagram.annotation.editor.FontCellEditor;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class LabelAnnotation extends Annotation {

    // Static IDs for properties. Used in the properties view
    public static final String FONT_PROP = "Label.Font";
    /**
     * Hides Annotation.SIZE_PROP; size changes still fire under "Shape.Size", since
     * Annotation.setSize uses its own constant.
     */
    public static final String SIZE_PROP = "Label.Size";
    public static final String TEXT_PROP = "Label.Text";

    /**
     * Plain copy of the font's name, height and style, held in the non-transient fontInfo field.
     */
    class FontInfo {
	String name;
	int height;
	int style;
    }

    // Property values
    protected String label = "label";
    protected FontInfo fontInfo;
    protected transient FontData fontData;

    public LabelAnnotation(String str) {
	this();
	setLabel(str);
    }

    public LabelAnnotation() {
	super();

	// Modify the object's property descriptors
	descriptors.remove(3); // remove the height and width properties
	descriptors.remove(2);

	descriptors.add(new TextPropertyDescriptor(TEXT_PROP, "Text"));

	PropertyDescriptor fontPropertyDescriptor = new PropertyDescriptor(FONT_PROP, "Font") {
	    @Override
	    public CellEditor createPropertyEditor(Composite parent) {
		CellEditor editor = new FontCellEditor(parent);
		if (getValidator() != null)
		    editor.setValidator(getValidator());
		return editor;
	    }
	};
	// Shows one FontData, or the first element of an array; null or anything else shows an empty
	// string.
	fontPropertyDescriptor.setLabelProvider(new LabelProvider() {
	    @Override
	    public String getText(Object element) {
		if (element instanceof FontData) {
		    FontData fd = (FontData) element;
		    return AnnotationConstants.getFontDataString(fd);
		} else if (element instanceof FontData[]) {
		    FontData[] fd = (FontData[]) element;
		    return AnnotationConstants.getFontDataString(fd[0]);
		} else {
		    return "";
		}
	    }
	});
	descriptors.add(fontPropertyDescriptor);
    }

    @Override
    protected void initializeDescriptors() {
	super.initializeDescriptors();
    }

    @Override
    public Image getIcon() {
	return null;
    }

    /**
     * Returns the label.
     * 
     * @return String
     */
    public String getLabel() {
	return label;
    }

    /**
     * Modifies the label.
     * 
     * @param label
     *            The label to set
     */
    public void setLabel(String label) {
	this.label = label;
	firePropertyChange(TEXT_PROP, "", label);
    }

    @Override
    public Object getPropertyValue(Object propertyId) {
	if (FONT_PROP.equals(propertyId))
	    return fontData;
	if (TEXT_PROP.equals(propertyId))
	    return label;
	return super.getPropertyValue(propertyId);
    }

    @Override
    public void setPropertyValue(Object propertyId, Object value) {
	// The editor supplies a FontData array and only its first entry is kept; the super call below
	// runs for every id, these two included.
	if (FONT_PROP.equals(propertyId))
	    this.setFontData(((FontData[]) value)[0]);
	else if (TEXT_PROP.equals(propertyId))
	    this.setLabel((String) value);

	super.setPropertyValue(propertyId, value);
    }

    /**
     * @return The fontData.
     */
    public FontData getFontData() {
	// Rebuilds the transient FontData from fontInfo when only the plain fields are set.
	if (fontData == null && fontInfo != null)
	    fontData = new FontData(fontInfo.name, fontInfo.height, fontInfo.style);
	return fontData;
    }

    /**
     * fontData must be non-null; its name, height and style go into fontInfo so getFontData can
     * recreate it.
     */
    public void setFontData(FontData fontData) {
	this.fontData = fontData;
	if (fontInfo == null)
	    fontInfo = new FontInfo();

	fontInfo.name = fontData.getName();
	fontInfo.height = fontData.getHeight();
	fontInfo.style = fontData.getStyle();

	firePropertyChange(FONT_PROP, null, fontData);
    }

    @Override
    public Dimension getSize() {
	return new Dimension(size.width, -1);
    }

    @Override
    public void setSize(Dimension newSize) {
	if (newSize == null)
	    newSize = new Dimension(-1, -1);
	// Changes the caller's Dimension: new Dimension(80, 30) is stored as 80 x -1, and null becomes
	// -1 x -1.
	newSize.height = -1;
	super.setSize(newSize);
    }
}
