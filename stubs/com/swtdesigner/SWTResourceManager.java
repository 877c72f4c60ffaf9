/*
 * Stand-in for the outside library class com.swtdesigner.SWTResourceManager, which no package
 * registry serves: a small working replacement with only the members ValriLor calls. It caches
 * the colors and fonts it creates, so callers share and never dispose them.
 */
package com.swtdesigner;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

    private static final Map<RGB, Color> colors = new HashMap<RGB, Color>();

    private static final Map<String, Font> fonts = new HashMap<String, Font>();

    private static final Map<Font, Font> boldFonts = new HashMap<Font, Font>();

    public static Color getColor(int r, int g, int b) {
        RGB rgb = new RGB(r, g, b);
        Color color = colors.get(rgb);
        if (color == null) {
            color = new Color(Display.getCurrent(), rgb);
            colors.put(rgb, color);
        }
        return color;
    }

    public static Font getFont(String name, int size, int style) {
        String key = name + '|' + size + '|' + style;
        Font font = fonts.get(key);
        if (font == null) {
            font = new Font(Display.getCurrent(), name, size, style);
            fonts.put(key, font);
        }
        return font;
    }

    public static Font getBoldFont(Font baseFont) {
        Font font = boldFonts.get(baseFont);
        if (font == null) {
            FontData[] data = baseFont.getFontData();
            for (FontData fd : data) {
                fd.setStyle(fd.getStyle() | SWT.BOLD);
            }
            font = new Font(Display.getCurrent(), data);
            boldFonts.put(baseFont, font);
        }
        return font;
    }
}
