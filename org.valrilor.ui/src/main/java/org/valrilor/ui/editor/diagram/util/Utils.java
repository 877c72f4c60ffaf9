package org.valrilor.ui.editor.diagram.util;

import java.util.Comparator;

import org.valrilor.acme.element.IAcmeElement;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.ImageData;
import org.w3c.dom.Element;

/**
 * Small helpers of the diagram: shared colours by name, image rotation, XML attributes that may
 * be missing, and ordering of elements by name.
 */
public class Utils {

    /** The shared colours of Constants, by name. */
    public enum ColorConstant {
        DEFAULT_ERROR_BACKGROUND, DEFAULT_WARNING_BACKGROUND, TRANSPARENT_COLOR
    }

    /** Orders elements (types, in the callers) by name. */
    public static class AcmeElementNameComparator implements Comparator<IAcmeElement> {
        public int compare(IAcmeElement a, IAcmeElement b) {
            // Compares names with String.compareTo, so ordering is case-sensitive ("Zeta" sorts
            // before "alpha"). A null name on either side throws NullPointerException.
            return a.getName().compareTo(b.getName());
        }
    }

    private Utils() {
    }

    /**
     * @return value, or 1 when value is below 1 (for sizes that must not vanish)
     */
    public static int zeroGuard(int value) {
        return Math.max(1, value);
    }

    /**
     * @return the shared colour of Constants named by c
     */
    public static Color getColorConstant(ColorConstant c) {
        // A null c throws NullPointerException at the switch. TRANSPARENT_COLOR has no case of its
        // own and is served by default.
        switch (c) {
            case DEFAULT_ERROR_BACKGROUND:
                return Constants.DEFAULT_ERROR_BACKGROUND;
            case DEFAULT_WARNING_BACKGROUND:
                return Constants.DEFAULT_WARNING_BACKGROUND;
            default:
                return Constants.TRANSPARENT_COLOR;
        }
    }

    /**
     * Turns image data a quarter clockwise (SWT.RIGHT), a quarter anticlockwise (SWT.LEFT) or half
     * round (SWT.DOWN); any other direction gives an unturned copy.
     */
    public static ImageData rotateImage(ImageData src, int direction) {
        // Quarter turns swap the sides, so a 30x10 image gives a 10x30 result. DOWN and any other
        // direction keep 30x10.
        boolean quarter = direction == SWT.RIGHT || direction == SWT.LEFT;
        int w = quarter ? src.height : src.width;
        int h = quarter ? src.width : src.height;
        ImageData dst = new ImageData(w, h, src.depth, src.palette);
        for (int y = 0; y < src.height; y++) {
            for (int x = 0; x < src.width; x++) {
                int dx = x;
                int dy = y;
                if (direction == SWT.RIGHT) {
                    // Clockwise: in a 30x10 image the top-left pixel (0,0) lands at (9,0), the
                    // top-right of the 10-wide result.
                    dx = src.height - 1 - y;
                    dy = x;
                }
                else if (direction == SWT.LEFT) {
                    // Anticlockwise: the same pixel (0,0) of a 30x10 image lands at (0,29), the
                    // bottom-left of the result.
                    dx = y;
                    dy = src.width - 1 - x;
                }
                else if (direction == SWT.DOWN) {
                    dx = src.width - 1 - x;
                    dy = src.height - 1 - y;
                }
                dst.setPixel(dx, dy, src.getPixel(x, y));
                // Per-pixel alpha is copied only when the source has it. The result is built from
                // the source's depth and palette alone.
                if (src.alphaData != null) {
                    dst.setAlpha(dx, dy, src.getAlpha(x, y));
                }
            }
        }
        return dst;
    }

    /**
     * Sets the attribute unless value is null (a DOM attribute cannot hold null).
     */
    public static void safeSetXMLAttribute(Element element, String name, String value) {
        if (value != null) {
            element.setAttribute(name, value);
        }
    }
}
