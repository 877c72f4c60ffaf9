/*
 * Converts a collection of diagram annotations to and from XML child elements under the user-data
 * key it reports. Reading walks each element child, picks the model class from the tag name, and
 * fills the object from attributes and nested elements. Writing does the reverse and chooses the
 * tag from the annotation's type. Shapes, labels and notes share zOrder, lineStyle, lineWidth and
 * fill attributes plus foreground, background and bounds children, while a line stores its own
 * color, start, end and optional bendpoints. Each reader mirrors a writer, so a tag or attribute
 * name changed on one side must change on the other.
 */
package org.valrilor.ui.editor.diagram.annotation;

import com.swtdesigner.SWTResourceManager;

import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.core.resource.datapersistence.IAcmePersistentXMLData;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.editor.diagram.annotation.model.AcmeAnnotations;
import org.valrilor.ui.editor.diagram.annotation.model.Annotation;
import org.valrilor.ui.editor.diagram.annotation.model.AnnotationElement;
import org.valrilor.ui.editor.diagram.annotation.model.EllipseAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LineBendpoint;
import org.valrilor.ui.editor.diagram.annotation.model.NoteAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RoundedRectangleAnnotation;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AnnotationXMLPersistor implements IAcmePersistentXMLData {

    private static final String ITALICS_TAG   = "italics"; //$NON-NLS-1$
    private static final String BOLD_TAG      = "bold"; //$NON-NLS-1$
    private static final String NAME_TAG      = "name"; //$NON-NLS-1$
    private static final String FONT_TAG      = "font"; //$NON-NLS-1$
    private static final String TEXT_TAG      = "text"; //$NON-NLS-1$
    private static final String HEIGHT_TAG    = "height"; //$NON-NLS-1$
    private static final String WIDTH_TAG     = "width"; //$NON-NLS-1$
    private static final String BOUNDS_TAG    = "bounds"; //$NON-NLS-1$
    private static final String BACKGROUND_TAG    = "background"; //$NON-NLS-1$
    private static final String FOREGROUND_TAG    = "foreground"; //$NON-NLS-1$
    private static final String FILL_TAG    = "fill"; //$NON-NLS-1$
    private static final String POINT_TAG = "point"; //$NON-NLS-1$
    private static final String BENDPOINTS_TAG = "bendpoints"; //$NON-NLS-1$
    private static final String END_TAG = "end"; //$NON-NLS-1$
    private static final String START_TAG = "start"; //$NON-NLS-1$
    private static final String COLOR_TAG = "color"; //$NON-NLS-1$
    private static final String LINE_WIDTH_TAG = "lineWidth"; //$NON-NLS-1$
    private static final String LINE_STYLE_TAG = "lineStyle"; //$NON-NLS-1$
    private static final String Z_ORDER_TAG = "zOrder"; //$NON-NLS-1$
    private static final String LINE_TAG = "line"; //$NON-NLS-1$
    private static final String NOTE_TAG = "note"; //$NON-NLS-1$
    private static final String LABEL_TAG = "label"; //$NON-NLS-1$
    private static final String RRECT_TAG = "rrect"; //$NON-NLS-1$
    private static final String RECT_TAG = "rect"; //$NON-NLS-1$
    private static final String ELLIPSE_TAG = "ellipse"; //$NON-NLS-1$
    
    
    /**
     * Returned by getUserDataKey to identify this persistor's data.
     */
    private static final String KEY = "vis-annotations";  //$NON-NLS-1$

    public String getUserDataKey() {
        return KEY;
    }

    /**
     * Appends to the given collection rather than replacing it, so annotations already in userData
     * are kept. A null userData gets a fresh AcmeAnnotations, and any other extension type is
     * returned untouched.
     */
    public IAcmeElementExtension updateUserDataFromXML(IAcmeElementExtension userData, Element xmlElement, int persistorVersion) {
        if (userData == null) {
            userData = new AcmeAnnotations();
        }
        if (userData instanceof AcmeAnnotations) {
            AcmeAnnotations annotations = (AcmeAnnotations) userData;
            NodeList nodes = xmlElement.getChildNodes();
            // Text nodes (the indentation of a pretty-printed file) are skipped.
            for (int i = 0; i < nodes.getLength(); i++) {
            	if (!(nodes.item(i) instanceof Element)) continue;
            	Element annoXML = (Element) nodes.item(i);
            	// A child whose tag matches no known kind yields null, and that value is added as
            	// well.
            	AnnotationElement anno = getAnnotationFromXML(annoXML);
                annotations.add(anno);
            }
            return userData;
        } else {
            return userData;
        }
    }
    
    /**
     * Picks the model class from the element's tag name; labels and notes get the common fields
     * first and then their text and font. Returns null for any tag not listed here.
     */
    protected AnnotationElement getAnnotationFromXML(Element xml) {
    
    	
    	AnnotationElement anno = null;
    	
    	if (xml.getNodeName().equals(ELLIPSE_TAG)) {
    		EllipseAnnotation ellipse = new EllipseAnnotation();
    		getCommonFromXML(xml, ellipse);
    		anno = ellipse;
    	}
    	else if (xml.getNodeName().equals(RECT_TAG)) {
    		RectangleAnnotation rect = new RectangleAnnotation();
    		getCommonFromXML(xml, rect);
    		anno = rect;
    	}    	
    	else if (xml.getNodeName().equals(RRECT_TAG)) {
    		RoundedRectangleAnnotation rrect = new RoundedRectangleAnnotation();
    		getCommonFromXML(xml, rrect);
    		anno = rrect;
    	}    
    	else if (xml.getNodeName().equals(LABEL_TAG)) {
    		LabelAnnotation label = new LabelAnnotation();
    		getCommonFromXML(xml, label);
    		getLabelFromXML(xml, label);
    		anno = label;
    	}    
    	else if (xml.getNodeName().equals(NOTE_TAG)) {
    		NoteAnnotation note = new NoteAnnotation();
    		getCommonFromXML(xml, note);
    		getLabelFromXML(xml, note);
    		anno = note;
    	}
    	else if (xml.getNodeName().equals(LINE_TAG)) {
    		LineAnnotation line = new LineAnnotation();
    		
    		/** instead of calling the common method, we don't have bounds for a line */
    		line.setZOrder(xmlAttributeAsInt(xml, Z_ORDER_TAG));
    		line.setLineStyle(xmlAttributeAsInt(xml, LINE_STYLE_TAG));
    		line.setLineWidth(xmlAttributeAsInt(xml,LINE_WIDTH_TAG));
    		
    		
    		// getElementsByTagName searches all descendants and item(0) takes the first match in
    		// document order. Start and end use their own tags, so they never collide with the
    		// point elements inside bendpoints.
    		Element colorXML = (Element) xml.getElementsByTagName(COLOR_TAG).item(0);
    		line.setLineColorRGB(getRGBFromXML(colorXML));
    		
    		Element startXML = (Element) xml.getElementsByTagName(START_TAG).item(0);
    		line.setStart(getPointFromXML(startXML));
    		
    		Element endXML = (Element) xml.getElementsByTagName(END_TAG).item(0);
    		line.setEnd(getPointFromXML(endXML));
    		
    		Element bpXML = (Element) xml.getElementsByTagName(BENDPOINTS_TAG).item(0);
    		
    		/** don't bother if there are none */
    		if (bpXML != null) {
    		
    			// Points are read in document order, so bendpoints come back in the order they
    			// were written.
    			NodeList pointsXML = bpXML.getElementsByTagName(POINT_TAG);
    			for (int i = 0; i < pointsXML.getLength(); i++) {
    				Element pointXML = (Element) pointsXML.item(i);
    				Point p = getPointFromXML(pointXML);
    				LineBendpoint lbp = new LineBendpoint();
    				lbp.setLocation(p);
    				line.getBendpoints().add(lbp);
    			}
    		}
			
			anno = line;
    	}
			

		return anno;
    }
    
    /**
     * Example: a rect element with zOrder 2, lineStyle 1, lineWidth 1, fill true and a bounds
     * child with x 10, y 20, width 100, height 50 gives location (10,20) and size 100x50. Every
     * numeric attribute must be present, because an absent attribute reads as an empty string and
     * Integer.valueOf throws NumberFormatException on it.
     */
    private void getCommonFromXML(Element xml, Annotation anno) {
		anno.setZOrder(xmlAttributeAsInt(xml, Z_ORDER_TAG));
		anno.setLineStyle(xmlAttributeAsInt(xml, LINE_STYLE_TAG));
		anno.setLineWidth(xmlAttributeAsInt(xml,LINE_WIDTH_TAG));
		// Boolean.valueOf is true only for the text true in any letter case, so a missing or
		// different fill value reads as false.
		anno.setUseFill(Boolean.valueOf(xml.getAttribute(FILL_TAG)));

		Element fgXML = (Element) xml.getElementsByTagName(FOREGROUND_TAG).item(0);
		Element bgXML = (Element) xml.getElementsByTagName(BACKGROUND_TAG).item(0);
		
	
		anno.setForegroundColor(getRGBFromXML(fgXML));
		anno.setBackgroundColor(getRGBFromXML(bgXML));
		
		Element boundsXML = (Element) xml.getElementsByTagName(BOUNDS_TAG).item(0);
		int x = xmlAttributeAsInt(boundsXML, "x"); //$NON-NLS-1$
		int y = xmlAttributeAsInt(boundsXML, "y"); //$NON-NLS-1$
		int w = xmlAttributeAsInt(boundsXML, WIDTH_TAG);
		int h = xmlAttributeAsInt(boundsXML, HEIGHT_TAG);
		anno.setLocation(new Point(x,y));
		anno.setSize(new Dimension(w,h));
    }
    
    private RGB getRGBFromXML(Element xml) {
    	// The starting zeros are all overwritten; each channel comes from its own r, g or b
    	// attribute.
    	RGB rgb = new RGB(0,0,0);
        rgb.blue = xmlAttributeAsInt(xml, "b"); //$NON-NLS-1$
        rgb.red  = xmlAttributeAsInt(xml, "r"); //$NON-NLS-1$
        rgb.green = xmlAttributeAsInt(xml, "g"); //$NON-NLS-1$
        return rgb;
    }
    
    /**
     * The text attribute is always read, and a missing font child leaves the label's font as it
     * was. An empty font name falls back to the plugin default, a height that does not parse falls
     * back to 10, and bold and italics are set only by the exact text true.
     */
    private void getLabelFromXML(Element xml, LabelAnnotation label) {
		label.setLabel(xml.getAttribute(TEXT_TAG));
		NodeList fontNodes = xml.getElementsByTagName(FONT_TAG);
		if (fontNodes == null || fontNodes.getLength() == 0) return; /** no font data */
		Element fontXML = (Element) fontNodes.item(0);
		
		String name = fontXML.getAttribute(NAME_TAG);
		if ("".equals(name)) name = AcmeUIPlugin.getDefaultFontName();
		int height = 10;
		try {
			height = xmlAttributeAsInt(fontXML, HEIGHT_TAG);
		} catch (NumberFormatException nfx) {
			height = 10;
		}
		int style = 0;
		
		if (fontXML.getAttribute("bold").equals("true")) style |= SWT.BOLD;
		if (fontXML.getAttribute("italics").equals("true")) style |= SWT.ITALIC;
		if (style == 0) style = SWT.NONE; /** JUST IN CASE */
		
		// SWTResourceManager supplies a font for this name, height and style, and only the first
		// FontData of that font is stored on the label.
		label.setFontData(SWTResourceManager.getFont(name, height, style).getFontData()[0]);

    }
    
    private Point getPointFromXML(Element pointXML) {
    	Point p = new Point();
    	p.x = xmlAttributeAsInt(pointXML, "x");
    	p.y = xmlAttributeAsInt(pointXML, "y");
    	return p;
    }
    
    /**
     * Shared integer reader with no default: a missing or non-numeric attribute raises
     * NumberFormatException to the caller, and only the font height read in getLabelFromXML
     * catches it.
     */
    private int xmlAttributeAsInt(Element xml, String attributeName) {
    	return Integer.valueOf(xml.getAttribute(attributeName)).intValue();
    }

    /**
     * Appends one child per annotation in iteration order and removes none of xmlElement's
     * existing children; any userData other than AcmeAnnotations writes nothing.
     */
    public void updateXMLFromUserData(IAcmeElementExtension userData, Element xmlElement) {
        if (userData instanceof AcmeAnnotations) {
            AcmeAnnotations annotations = (AcmeAnnotations) userData;
            for (AnnotationElement anno : annotations) {
            	addAnnotationToXml(anno, xmlElement);
            }
        }
    }

	/**
	 * Chooses the tag by instanceof in the order below. NoteAnnotation is tested before
	 * LabelAnnotation because a note is also a LabelAnnotation and would otherwise be written with
	 * the label tag. An annotation matching none of these types is skipped.
	 */
	private void addAnnotationToXml(AnnotationElement anno, Element xml) {
		if (anno instanceof EllipseAnnotation) {
			EllipseAnnotation ellipse = (EllipseAnnotation) anno;
			Element annoXML = xml.getOwnerDocument().createElement(ELLIPSE_TAG);
			addCommonXML(annoXML, ellipse);
			xml.appendChild(annoXML);
		}
		
		else if (anno instanceof RectangleAnnotation) {
			RectangleAnnotation rect = (RectangleAnnotation) anno;
			Element annoXML = xml.getOwnerDocument().createElement(RECT_TAG);
			addCommonXML(annoXML, rect);
			xml.appendChild(annoXML);
		}
		
		else if (anno instanceof RoundedRectangleAnnotation) {
			RoundedRectangleAnnotation rrect = (RoundedRectangleAnnotation) anno;
			Element annoXML = xml.getOwnerDocument().createElement(RRECT_TAG);
			addCommonXML(annoXML, rrect);
			xml.appendChild(annoXML);
		}
		
		else if (anno instanceof LineAnnotation) {
			LineAnnotation line = (LineAnnotation) anno;
			Element annoXML = xml.getOwnerDocument().createElement(LINE_TAG);
			
			// The line element is attached before its attributes and children are set; later DOM
			// changes still apply to it.
			xml.appendChild(annoXML);
			
			annoXML.setAttribute(Z_ORDER_TAG, String.valueOf(line.getZOrder()));
			annoXML.setAttribute(LINE_STYLE_TAG, String.valueOf(line.getLineStyle()));
			annoXML.setAttribute(LINE_WIDTH_TAG, String.valueOf(line.getLineWidth()));
			
			addColorElement(annoXML, line.getLineColorRGB(), COLOR_TAG);
			
			addPointXML(annoXML, START_TAG, line.getStart());
			addPointXML(annoXML, END_TAG, line.getEnd());
			
			// The bendpoints wrapper is written only when points exist, matching the reader, which
			// treats a missing wrapper as no bendpoints.
			if (line.getBendpoints().size() > 0) {
				Element bpXML = annoXML.getOwnerDocument().createElement(BENDPOINTS_TAG);
				for (Bendpoint point : line.getBendpoints()) {
					addPointXML(bpXML, POINT_TAG, point.getLocation());
				}
				annoXML.appendChild(bpXML);
			}
		}
		
		else if (anno instanceof NoteAnnotation) {
			NoteAnnotation note = (NoteAnnotation) anno;
			Element annoXML = xml.getOwnerDocument().createElement(NOTE_TAG);
			addCommonXML(annoXML, note);
			addLabelXML(annoXML, note);
			xml.appendChild(annoXML);
		}
		
		else if (anno instanceof LabelAnnotation) {
			LabelAnnotation label = (LabelAnnotation) anno;
			Element annoXML = xml.getOwnerDocument().createElement(LABEL_TAG);
			addCommonXML(annoXML, label);
			addLabelXML(annoXML, label);
			xml.appendChild(annoXML);
		}
		
		
	}
	
	/**
	 * A null FontData writes only the text, which the reader answers by leaving the font
	 * unchanged. Bold and italics are written by testing their bits in the style mask, so a bold
	 * italic font gives both as true and the reader ORs them back together.
	 */
	private void addLabelXML(Element xml, LabelAnnotation anno) {
		xml.setAttribute(TEXT_TAG, anno.getLabel());
		FontData fd = anno.getFontData();
		if (fd == null) return; /** in case there is no font descriptor */
		Element fXML = xml.getOwnerDocument().createElement(FONT_TAG);
		
		fXML.setAttribute("name", fd.getName());
		fXML.setAttribute("height", String.valueOf(fd.getHeight()));
		fXML.setAttribute("bold", ((fd.getStyle() & SWT.BOLD) == SWT.BOLD) ? "true" : "false");
		fXML.setAttribute("italics", ((fd.getStyle() & SWT.ITALIC) == SWT.ITALIC) ? "true" : "false");
		xml.appendChild(fXML);
	}
	
	private void addPointXML(Element xml, String tag, Point start) {
		Element pXML = xml.getOwnerDocument().createElement(tag);
		pXML.setAttribute("x", String.valueOf(start.x));
		pXML.setAttribute("y", String.valueOf(start.y));
		xml.appendChild(pXML);
	}
	
	/**
	 * Children are written as foreground, background, bounds; the reader finds each one by tag
	 * name, so it does not depend on this order.
	 */
	private void addCommonXML(Element xml, Annotation anno) {
		xml.setAttribute(Z_ORDER_TAG, String.valueOf(anno.getZOrder()));
		xml.setAttribute(LINE_STYLE_TAG, String.valueOf(anno.getLineStyle()));
		xml.setAttribute(LINE_WIDTH_TAG, String.valueOf(anno.getLineWidth()));
		xml.setAttribute(FILL_TAG, String.valueOf(anno.getUseFill()));
		addColorElement(xml, anno.getForegroundColor(), FOREGROUND_TAG);
		addColorElement(xml, anno.getBackgroundColor(), BACKGROUND_TAG);
		
		Element bXML = xml.getOwnerDocument().createElement(BOUNDS_TAG);
		bXML.setAttribute("x", String.valueOf(anno.getLocation().x));
		bXML.setAttribute("y", String.valueOf(anno.getLocation().y));
		bXML.setAttribute(WIDTH_TAG,String.valueOf(anno.getSize().width));
		bXML.setAttribute(HEIGHT_TAG, String.valueOf(anno.getSize().height));
		xml.appendChild(bXML);
	}
	
	/**
	 * Writes one child named by label with r, g and b attributes, which getRGBFromXML reads back.
	 */
	private void addColorElement(Element xml, RGB rgb, String label) {
		Element colXML = xml.getOwnerDocument().createElement(label);
		colXML.setAttribute("r",  String.valueOf(rgb.red));
		colXML.setAttribute("g",  String.valueOf(rgb.green));
		colXML.setAttribute("b",  String.valueOf(rgb.blue));
		xml.appendChild(colXML);
	}

	public String getResourceType() {
		return "mtd";
	}

	public int getPersistorVersion() {
		return 3;
	}

}
