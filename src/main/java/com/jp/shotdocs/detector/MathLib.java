package com.jp.shotdocs.detector;

import com.jp.shotdocs.models.Line;

import org.opencv.core.Point;

/**
 * Line arithmetic for the perspective crop. Lines are y = a * x + b in image pixels.
 */
public class MathLib {

    // nudge for a vertical edge, so its slope is very steep instead of infinite
    private static final double VERTICAL_DX = 0.0001;

    public static double findAverageY(Point[] points) {
        double sum = 0;
        for (Point p : points) {
            sum += p.y;
        }
        return sum / points.length;
    }

    /**
     * Returns a in x and b in y of the line through p1 and p2. Two points with the same x are
     * taken as VERTICAL_DX apart, so a vertical edge gives a steep but finite line.
     */
    public static Point findCoefficientA_B(Point p1, Point p2) {
        double dx = p2.x - p1.x;
        if (dx == 0) {
            dx = VERTICAL_DX;
        }
        double a = (p2.y - p1.y) / dx;
        double b = p1.y - a * p1.x;
        return new Point(a, b);
    }

    /**
     * Angle in degrees, 0 to 180, between line1 and line2, each taken as the direction from
     * point1 to point2.
     */
    public static double getAngle(Line line1, Line line2) {
        double x1 = line1.point2.x - line1.point1.x, y1 = line1.point2.y - line1.point1.y;
        double x2 = line2.point2.x - line2.point1.x, y2 = line2.point2.y - line2.point1.y;
        double cos = (x1 * x2 + y1 * y2) / (Math.hypot(x1, y1) * Math.hypot(x2, y2));
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
    }
}
