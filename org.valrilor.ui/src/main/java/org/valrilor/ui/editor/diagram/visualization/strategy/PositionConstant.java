/*
 * Named positions and directions; createFilter gives a tip only for NORTH, SOUTH, WEST and EAST,
 * and treats the others as none.
 */
package org.valrilor.ui.editor.diagram.visualization.strategy;

public enum PositionConstant  {
	NONE, LEFT, CENTER, RIGHT, ALWAYS_LEFT, ALWAYS_RIGHT,
	TOP, MIDDLE, BOTTOM, NORTH, SOUTH, WEST, EAST,
	HORIZONTAL, VERTICAL, NORTH_EAST, NORTH_WEST,
	SOUTH_EAST, SOUTH_WEST, NORTH_SOUTH, EAST_WEST, NSEW;
}
