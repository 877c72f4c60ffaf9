package org.valrilor.ui.editor.diagram.figure;

import com.swtdesigner.SWTResourceManager;

import org.eclipse.swt.graphics.Color;

/**
 * The colours elements are drawn with when their style sets none. They are shared colours of
 * SWTResourceManager: callers must not dispose them.
 */
public class ElementColorConstants {
    public static final Color black = SWTResourceManager.getColor(0, 0, 0);
    public static final Color white = SWTResourceManager.getColor(255, 255, 255);
    /**
     * backgroundColor and portFillColor are the same object as white, and textColor and every
     * outline colour the same object as black.
     */
    public static final Color backgroundColor = white;
    public static final Color textColor = black;
    public static final Color componentFillColor = SWTResourceManager.getColor(255, 255, 204);
    public static final Color componentOutlineColor = black;
    public static final Color connectorFillColor = SWTResourceManager.getColor(204, 229, 255);
    public static final Color connectorOutlineColor = black;
    public static final Color portFillColor = white;
    public static final Color portOutlineColor = black;
    public static final Color roleFillColor = SWTResourceManager.getColor(64, 64, 64);
    public static final Color roleOutlineColor = black;
}
