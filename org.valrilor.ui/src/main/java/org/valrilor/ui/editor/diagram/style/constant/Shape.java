/*
 * Integer codes for node shapes (0 to 10) with two parallel lists indexed by code: SHAPENAMES
 * holds display names, and SHAPEIMAGES holds icons fetched from ImageManager.
 */
package org.valrilor.ui.editor.diagram.style.constant;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.ui.editor.diagram.util.ImageManager;

/**
 * The int codes are compile-time constants, so reading them does not initialize the class;
 * touching either list runs both static blocks, icon loading included.
 */
public class Shape { 
	public static final int DEFAULT = 0;
	public static final int RECTANGLE = 1;
	public static final int OVAL = 2;
	public static final int FILTER = 3;
	public static final int REPOSITORY = 4;
	public static final int PAGE = 5;
	public static final int ROUNDEDRECT = 6;
	public static final int TRIANGLE = 7;
	public static final int DIAMOND = 8;
	public static final int FOLDER = 9;
	public static final int NONE = 10;

	/**
	 * Position equals shape code, e.g. SHAPENAMES.get(ROUNDEDRECT) gives "Rounded Rectangle".
	 */
	public static final List SHAPENAMES = new ArrayList();
	static{
		SHAPENAMES.add(0, "Default");
		SHAPENAMES.add(1, "Rectangle");
		SHAPENAMES.add(2, "Oval");
		SHAPENAMES.add(3, "Filter");
		SHAPENAMES.add(4, "Repository");
		SHAPENAMES.add(5, "Page");
		SHAPENAMES.add(6, "Rounded Rectangle");
		SHAPENAMES.add(7, "Triangle");
		SHAPENAMES.add(8, "Diamond");
		SHAPENAMES.add(9, "Folder");
		SHAPENAMES.add(10, "[No shape]");
	}

	/**
	 * Holds each shape's corresponding icon
	 */
	public static final List SHAPEIMAGES = new ArrayList();
	
	static{
		// Runs before every getIcon lookup below.
		ImageManager.loadIcons();
		
		// DEFAULT and NONE get null, so list positions still match the shape codes; e.g.
		// SHAPEIMAGES.get(NONE) is null, get(OVAL) is the "SP_OVAL" icon.
		SHAPEIMAGES.add(0, null);
		SHAPEIMAGES.add(1, ImageManager.getIcon("SP_RECT"));
		SHAPEIMAGES.add(2, ImageManager.getIcon("SP_OVAL"));
		SHAPEIMAGES.add(3, ImageManager.getIcon("SP_FILTER"));
		SHAPEIMAGES.add(4, ImageManager.getIcon("SP_REPOSITORY"));
		SHAPEIMAGES.add(5, ImageManager.getIcon("SP_PAGE"));
		SHAPEIMAGES.add(6, ImageManager.getIcon("SP_RRECT"));
		SHAPEIMAGES.add(7, ImageManager.getIcon("SP_TRIANGLE"));
		SHAPEIMAGES.add(8, ImageManager.getIcon("SP_DIAMOND"));
		SHAPEIMAGES.add(9, ImageManager.getIcon("SP_FOLDER"));
		SHAPEIMAGES.add(10, null);
	}
	
}
