package com.jp.shotdocs.detector;

import android.graphics.PointF;

import com.jp.shotdocs.models.Line;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Rect;

/**
 * Point helpers shared by the detector, the crop and the screens. Coordinates are pixels with the
 * origin at the top left.
 */
public class DetectorUtilsLib {

    public static double getDistance(PointF p1, PointF p2) {
        return Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    public static double getDistance(Point p1, Point p2) {
        return Math.hypot(p1.x - p2.x, p1.y - p2.y);
    }

    // centre of the points (their average)
    public static PointF getMidPoint(List<PointF> points) {
        float x = 0, y = 0;
        for (PointF p : points) {
            x += p.x;
            y += p.y;
        }
        return new PointF(x / points.size(), y / points.size());
    }

    /**
     * The point nearest to achor, the earlier one on a tie; the list must not be empty.
     */
    public static PointF findBestPoint(List<PointF> points, PointF achor) {
        PointF result = points.get(0);
        double min = Double.MAX_VALUE;
        for (PointF p : points) {
            double d = getDistance(p, achor);
            if (min > d) {
                min = d;
                result = p;
            }
        }
        return result;
    }

    public static Point findBestPoint(Point[] points, Point achor) {
        Point result = points[0];
        double min = Double.MAX_VALUE;
        for (Point p : points) {
            double d = getDistance(p, achor);
            if (min > d) {
                min = d;
                result = p;
            }
        }
        return result;
    }

    // smallest upright rect holding all the points, in whole pixels
    public static Rect findBoudingRectFromListPoint(Point[] points) {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point p : points) {
            minX = Math.min(minX, p.x);
            minY = Math.min(minY, p.y);
            maxX = Math.max(maxX, p.x);
            maxY = Math.max(maxY, p.y);
        }
        return new Rect((int) minX, (int) minY, (int) (maxX - minX), (int) (maxY - minY));
    }

    /**
     * The points above averageY, but never fewer than two nor so many that fewer than two are
     * left for the bottom line; the highest points are taken first.
     */
    public static Line createTopLine(Point[] points, double averageY) {
        return createLine(Arrays.copyOfRange(sortByY(points), 0, topLineCount(points, averageY)));
    }

    // the points the top line leaves
    public static Line createBotLine(Point[] points, double averageY) {
        return createLine(Arrays.copyOfRange(sortByY(points), topLineCount(points, averageY), points.length));
    }

    // the points above averageY, kept between 2 and all but 2
    private static int topLineCount(Point[] points, double averageY) {
        int count = 0;
        for (Point p : points) {
            if (p.y < averageY) count++;
        }
        return Math.max(2, Math.min(points.length - 2, count));
    }

    private static Point[] sortByY(Point[] points) {
        Point[] sorted = points.clone();
        Arrays.sort(sorted, new Comparator<Point>() {
            public int compare(Point p1, Point p2) {
                return Double.compare(p1.y, p2.y);
            }
        });
        return sorted;
    }

    private static Line createLine(Point[] points) {
        Line line = new Line();
        line.arrPoint = points;
        line.numberOfPoint = points.length;
        line.point1 = points[0];
        line.point2 = points[points.length - 1];
        return line;
    }
}
