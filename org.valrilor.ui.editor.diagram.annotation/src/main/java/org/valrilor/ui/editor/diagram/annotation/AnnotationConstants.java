package org.valrilor.ui.editor.diagram.annotation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;

/**
 * A set of static utility methods and contants for editing the annotations
 * and default color values.
 * 
 * Mostly so that we don't have to keep round-tripping 
 * colors to get the same translated color values.
 */
public class AnnotationConstants {


	/**
	 * These defaults are shared library colors; callers should not dispose them.
	 */
	public static final Color              DEFAULT_BACKGROUND_COLOR = ColorConstants.white;
	public static final Color              DEFAULT_FOREGROUND_COLOR = ColorConstants.black;
	public static final Color              DEFAULT_NOTE_BACKGROUND = ColorConstants.tooltipBackground;
	public static final boolean 	       DEFAULT_FILL_MODE = false;
	/**
	 * Keyed by RGB value, so equal colors built separately map to one Color instance.
	 */
	private static final Map<RGB, Color>   COLOR_REGISTRY = new HashMap<RGB, Color>();
    private static final Map<FontData,Font> FONT_REGISTRY = new HashMap<FontData, Font>();

	
    /**
     * If the RGB has already been used once, use the same color
     * object, otherwise, create a new one.
     */
	public static Color getColor(RGB rgb) {
		// Colors are created on the default device and kept for the lifetime of the class.
		Color color = COLOR_REGISTRY.get(rgb);
		if (color == null) {
			color = new Color(null, rgb);
			COLOR_REGISTRY.put(rgb, color);
		}
		return color;
	}
	
	/**
	 * If this FontData has already been used, use the same font object,
	 * otherwise create a new one.
	 */
	public static Font getFont(FontData data) {
	    Font font = FONT_REGISTRY.get(data);
	    if (font == null) {
	        font = new Font(null, data);
	        FONT_REGISTRY.put(data, font);
	    }
	    return font;
	}
	
	/**
	 * Return a string describing the font data that can 
	 * be used for the user to identify a font, but not necessarily
	 * persisted.
	 */
	public static String getFontDataString(FontData fd) {
	     String styleString = "";
	     switch (fd.getStyle()) {
	       case SWT.BOLD: styleString = "Bold"; break;
	       case SWT.ITALIC: styleString = "Italic"; break;
	       }
	     // Example: "Arial", 10, SWT.BOLD gives "Arial 10 Bold"; a plain style ends in a trailing
	     // space.
	     return fd.getName() + " " + fd.getHeight() + " " + styleString;
	}
}
