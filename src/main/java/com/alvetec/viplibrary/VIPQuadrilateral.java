package com.alvetec.viplibrary;

import android.graphics.Point;

/**
 * Defines a quadrilateral in two-dimensional space that may not be regular
 */
public class VIPQuadrilateral
{
    /**
     * The four corners are stored in separate fields and need not form a rectangle.
     */
    public Point topLeft;
    public Point topRight;
    public Point bottomLeft;
    public Point bottomRight;

    @SuppressWarnings("unused")
    public VIPQuadrilateral()
    {
        topLeft = new Point();
        topRight = new Point();
        bottomLeft = new Point();
        bottomRight = new Point();
    }

    /**
     * The given Point objects are stored as-is, so later changes to them show up in this
     * quadrilateral.
     */
    public VIPQuadrilateral(Point tl, Point tr, Point bl, Point br)
    {
        topLeft = tl;
        topRight = tr;
        bottomLeft = bl;
        bottomRight = br;
    }

    // angle in degrees at pt0 between the lines to pt1 and pt2
    public static double getAngle(Point pt0, Point pt1, Point pt2)
    {
        double x1 = pt1.x - pt0.x;
        double y1 = pt1.y - pt0.y;
        double x2 = pt2.x - pt0.x;
        double y2 = pt2.y - pt0.y;

        // If pt1 or pt2 equals pt0, the division is 0/0 and the result is NaN.
        return Math.acos((x1 * x2 + y1 * y2) / (Math.hypot(x1, y1) * Math.hypot(x2, y2))) * (180 / Math.PI);
    }
}
