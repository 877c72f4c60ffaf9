/*
 * Checks FigureHelper's geometry against a 100 by 50 box: points at a fraction of the border,
 * points placed on one side by an alignment rule, points mapped from the box onto a larger border,
 * the box around a turned rectangle, and the dropping of bend points. Each expected value is
 * worked out from these sizes.
 */
package org.valrilor.ui.editor.diagram.figure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.valrilor.ui.editor.diagram.style.AlignmentOptions;
import org.valrilor.ui.editor.diagram.style.constant.SideOptions;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.junit.jupiter.api.Test;

/**
 * The geometry the diagram places ports, binding points, role decorations and bend points by.
 */
class FigureHelperTest {

    private static final Rectangle BOX = new Rectangle(0, 0, 100, 50);

    @Test
    void portsWithoutAPlaceAreSpreadClockwiseRoundTheBox() {
        // four ports at fractions 1/8, 3/8, 5/8, 7/8 of the perimeter 300
        assertEquals(new Point(38, 0), FigureHelper.perimeterPoint(BOX, 0.125));
        // Fractions run clockwise from the top-left corner over a perimeter of 300. For example,
        // 0.375 is 112.5: past the 100-long top, then 12.5 down the right side.
        assertEquals(new Point(100, 13), FigureHelper.perimeterPoint(BOX, 0.375));
        assertEquals(new Point(62, 50), FigureHelper.perimeterPoint(BOX, 0.625));
        assertEquals(new Point(0, 37), FigureHelper.perimeterPoint(BOX, 0.875));
    }

    /**
     * On the 50-high left side with spacing 10, distributed ports split the side into three gaps
     * of about 16.7. Start puts the first port 10 in, center packs two ports at 20 and 30 around
     * 25, and end puts the last port 10 before the bottom.
     */
    @Test
    void placementRulesPutPortsOnTheirSideByAlignment() {
        // two ports on the left side, 10 apart when packed
        assertEquals(new Point(0, 17), FigureHelper.sidePoint(BOX, SideOptions.LEFT, AlignmentOptions.DISTRIBUTED, 0, 2, 10));
        assertEquals(new Point(0, 10), FigureHelper.sidePoint(BOX, SideOptions.LEFT, AlignmentOptions.START, 0, 2, 10));
        assertEquals(new Point(0, 30), FigureHelper.sidePoint(BOX, SideOptions.LEFT, AlignmentOptions.CENTER, 1, 2, 10));
        assertEquals(new Point(0, 40), FigureHelper.sidePoint(BOX, SideOptions.LEFT, AlignmentOptions.END, 1, 2, 10));
        assertEquals(new Point(50, 50), FigureHelper.sidePoint(BOX, SideOptions.BOTTOM, AlignmentOptions.CENTER, 0, 1, 10));
        assertEquals(new Point(100, 25), FigureHelper.sidePoint(BOX, SideOptions.RIGHT, AlignmentOptions.DEFAULT, 0, 1, 10));
        // VCENTER lands in the middle of the box rather than on its border. With no side, port 0
        // of 2 sits at (0 + 0.5) / 2 = 0.25 of the perimeter.
        assertEquals(new Point(50, 25), FigureHelper.sidePoint(BOX, SideOptions.VCENTER, AlignmentOptions.DEFAULT, 0, 1, 10));
        // no side: round the whole border, as without a rule
        assertEquals(FigureHelper.perimeterPoint(BOX, 0.25), FigureHelper.sidePoint(BOX, SideOptions.DEFAULT, 0, 0, 2, 10));
    }

    @Test
    void bindingPointsSitOnTheBorderWhereThePortSitsOnTheComponent() {
        Rectangle border = new Rectangle(200, 100, 400, 200);
        // A point keeps its fractions of the box: (100, 25) is fully across and half down, so it
        // lands at 200 + 400 and 100 + 100.
        assertEquals(new Point(600, 200), FigureHelper.mapToBorder(new Point(100, 25), BOX, border));
        assertEquals(new Point(300, 100), FigureHelper.mapToBorder(new Point(25, 0), BOX, border));
    }

    @Test
    void turnedShapesGetTheBoxOfTheirTurnedCorners() {
        Rectangle box = new Rectangle(90, 95, 20, 10);
        // Each expected box is one unit wider on every side. A quarter turn about the centre (100,
        // 100) makes the box 10 by 20 at (95, 90).
        assertEquals(new Rectangle(89, 94, 22, 12), FigureHelper.rotatedBox(box, 0));
        assertEquals(new Rectangle(94, 89, 12, 22), FigureHelper.rotatedBox(box, Math.PI / 2));
    }

    @Test
    void cleaningDropsBendPointsThatDoNotBendTheLine() {
        PointList points = new PointList();
        points.addPoint(0, 0);      // same as the start
        points.addPoint(50, 0);     // on the way to the next point
        points.addPoint(100, 0);    // a real bend
        points.addPoint(100, 0);    // repeated
        points.addPoint(100, 100);  // on the way to the end
        // With start (0, 0) and end (100, 200), only (100, 0) turns the line, because (100, 100)
        // lies on its straight run to the end.
        FigureHelper.cleanBendpoints(points, new Point(0, 0), new Point(100, 200));
        assertEquals(1, points.size());
        assertEquals(new Point(100, 0), points.getPoint(0));
    }
}
