/*
 * Chooses and checks the four corner points of a detected document outline. The constructor takes
 * edge points and keeps, for each image corner, the point nearest to it in listCurve. The static
 * helpers work on OpenCV points and share no state: they intersect two lines, find the point
 * nearest a target, test whether any two of four chosen corners coincide, and test whether the
 * corners split evenly around their mean position. find4CornersAndCheckDuplicate chains the
 * nearest-point search into the duplicate test.
 */
package com.jp.shotdocs.detector;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;
import org.opencv.core.Size;

public class CheckIntoEdgeLib {
    /**
     * Filled by the constructor in the order top-left, top-right, bottom-left, bottom-right; one
     * point can appear more than once if it is nearest to several corners.
     */
    public List<PointF> listCurve = new ArrayList<PointF>();

    // find the points nearest to the 4 corners of the image
    public CheckIntoEdgeLib(List<PointF> listPoint, int width, int height) {
        // The list must be non-empty.
        listCurve.add(findBestPoint(listPoint, new PointF(0, 0)));
        listCurve.add(findBestPoint(listPoint, new PointF(width, 0)));
        listCurve.add(findBestPoint(listPoint, new PointF(0, height)));
        listCurve.add(findBestPoint(listPoint, new PointF(width, height)));
    }

    /**
     * find intersection between two line
     */
    public static Point getPointIntersection(Point p1, Point p3, Point p2, Point p4) {
        // Writes each line as a*x + b*y = c, through p1-p3 and p2-p4, and solves both with
        // Cramer's rule. For (0,0)-(2,2) and (0,2)-(2,0): D = -8, Dx = -8, Dy = -8, giving (1,1).
        // The lines are unbounded, so the result can lie outside both segments.
        double a, b, c, a1, b1, c1, D, Dx, Dy;
        Point pIntersection;
        a = p1.y - p3.y;
        b = p3.x - p1.x;
        c = (p1.x * (p1.y - p3.y) - p1.y * (p1.x - p3.x));

        a1 = p2.y - p4.y;
        b1 = p4.x - p2.x;
        c1 = (p2.x * (p2.y - p4.y) - p2.y * (p2.x - p4.x));

        D = (a * b1 - a1 * b);
        Dx = (c * b1 - c1 * b);
        Dy = (a * c1 - a1 * c);

        // Exact zero test: lines that are only nearly parallel give very large coordinates instead
        // of null. A segment with equal endpoints also yields D = 0.
        if (D == 0) {
            // parallel lines
            pIntersection = null;
        } else {
            pIntersection = new Point(Dx / D, Dy / D);
        }
        return pIntersection;
    }

    /**
     * Calculate distance Vector P1 P2
     */
    public double calculateDistance(Point p1, Point p2) {
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * return the point near the given point
     */
    private PointF findBestPoint(List<PointF> listPoint, PointF point) {
        // Ranks points by DetectorUtilsLib.getDistance. Because of the strict comparison, a tie
        // keeps the earlier point.
        PointF nearest = listPoint.get(0);
        float minDistance = Float.MAX_VALUE;
        for (PointF pointF : listPoint) {
            float distance = (float) DetectorUtilsLib.getDistance(pointF, point);
            if (minDistance > distance) {
                minDistance = distance;
                nearest = pointF;
            }
        }
        return nearest;
    }

    // ///////////////////////////////////////////////////////////////

    /**
     * Find 4 corners in the Point array and then Check duplicate
     * 
     * @param arrCGPoint Array of 4 corners + number of other points
     * @param numberOfCorners Number of corners
     * @param detectingSize size of image
     */
    public static Boolean find4CornersAndCheckDuplicate(Point[] arrCGPoint, int numberOfCorners,
            Size detectingSize) {
        // Reads only the first numberOfCorners entries, so arrCGPoint must hold at least that
        // many.
        Point[] arrPoint = new Point[numberOfCorners];
        for (int i = 0; i < numberOfCorners; i++) {
            arrPoint[i] = new Point(arrCGPoint[i].x, arrCGPoint[i].y);
        }
        // Get 4 corners
        Point topLeftCornersPoint = findCvPointWithMinimumDistance(arrPoint, numberOfCorners,
                new Point(0, 0));
        Point topRightCornersPoint = findCvPointWithMinimumDistance(arrPoint, numberOfCorners,
                new Point(detectingSize.width, 0));
        Point bottomLeftCornersPoint = findCvPointWithMinimumDistance(arrPoint, numberOfCorners,
                new Point(0, detectingSize.height));
        Point bottomRightCornersPoint = findCvPointWithMinimumDistance(arrPoint, numberOfCorners,
                new Point(detectingSize.width, detectingSize.height));

        // Check duplicate
        return check4CornersDuplicateWithTopLeft(topLeftCornersPoint,
                topRightCornersPoint, bottomLeftCornersPoint, bottomRightCornersPoint);
    }

    /**
     * Find point in the Array point which has minimum distance to 1 given point
     * 
     * @param arrPoints Point array
     */
    public static Point findCvPointWithMinimumDistance(Point[] arrPoints, int numbOfPoint,
            Point target) {
        // A minDistance of -1 marks that nothing has been seen yet, so the first point is always
        // taken; with numbOfPoint of 0 the result stays (-1,-1). Ties keep the earliest point, and
        // the result is a new Point, not a reference into the array.
        Point resultPoint = new Point(-1, -1);
        double minDistance = -1;
        for (int i = 0; i < numbOfPoint; i++) {
            Point point = arrPoints[i];
            double distance = Math.sqrt((point.x - target.x) * (point.x - target.x)
                    + (point.y - target.y) * (point.y - target.y));
            if (minDistance == -1 || minDistance > distance) {
                minDistance = distance;
                resultPoint.x = point.x;
                resultPoint.y = point.y;
            }
        }
        return resultPoint;
    }

    /**
     * @param pointLeftTop Left Top Point
     * @param pointRightTop Right Top Point
     * @param pointLeftBottom Left Bottom Point
     * @param pointRightBottom Right Bottom
     * @return Return TRUE if CheckTopLeft Alorithm say Duplicate
     */
    public static boolean check4CornersDuplicateWithTopLeft(Point pointLeftTop,
            Point pointRightTop, Point pointLeftBottom, Point pointRightBottom) {
        // Every corner comes from the same point set, so a duplicate means one point was nearest
        // to two image corners, for example when fewer than four distinct points exist.
        Point[] pointList = new Point[] {
                pointLeftTop, pointRightTop, pointRightBottom, pointLeftBottom
        };
        // traverse 4 points
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (checkPoint(pointList[i], pointList[j])) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean checkPoint(Point point1, Point point2) {
        boolean result = false;
        // Exact double equality: points differing by any fraction count as distinct.
        if (point1.x == point2.x && point1.y == point2.y) {
            result = true;
        }
        return result;
    }
    
//------------------------------------------------------------------------------------------
 // Check at least 2 corners lie on each side of the average position
    public static boolean checkImageIsCaptureAtValidSide(PointF[] corners, int numberOfCorner,
            boolean isPortrait) {

        boolean result = false;
        // Landscape input is judged on x and portrait on y; each side must hold at least two
        // corners.
        if (!isPortrait) {
            // Returning early avoids dividing by zero below.
            if (numberOfCorner == 0) {
                return false;
            }
            PointF[] arrPoint = new PointF[numberOfCorner];

            for (int i = 0; i < numberOfCorner; i++) {
                arrPoint[i] = new PointF(corners[i].x, corners[i].y);
            }
            int total = 0;
            for (int i = 0; i < numberOfCorner; i++) {
                // The compound assignment narrows the float sum to int after each addition,
                // dropping fractions.
                total += arrPoint[i].x;
            }

            // For x values 10, 10, 90, 90, total is 200 and average 50: two below and two above
            // gives true. For 10, 20, 30, 90, average is 37: one above gives false. Points equal
            // to the average count on neither side.
            int average = (int) (total / numberOfCorner);

            int topCounter = 0;
            for (int i = 0; i < numberOfCorner; i++) {
                if (arrPoint[i].x < average) {
                    topCounter++;
                }
            }
            if (topCounter < 2) {
                result = false;
            } else {

                int bottomCounter = 0;

                for (int i = 0; i < numberOfCorner; i++) {
                    if (arrPoint[i].x > average) {
                        bottomCounter++;
                    }
                }
                if (bottomCounter < 2) {
                    result = false;
                } else {
                    result = true;
                }
            }
        } else {
            if (numberOfCorner == 0) {
                result = false;
            } else {
                PointF[] arrPoint = new PointF[numberOfCorner];

                for (int i = 0; i < numberOfCorner; i++) {
                    arrPoint[i] = new PointF(corners[i].x, corners[i].y);
                }
                int total = 0;
                for (int i = 0; i < numberOfCorner; i++) {
                    total += arrPoint[i].y;
                }

                int average = (int) (total / numberOfCorner);

                int topCounter = 0;
                for (int i = 0; i < numberOfCorner; i++) {
                    // Portrait widens each side by 5% of the average, in integer arithmetic. With
                    // average 200 the margin is 10, so a y of 195 counts as both top and bottom.
                    // For y values 100, 100, 300, 300 both counts are 2, giving true.
                    if (arrPoint[i].y < (average + 5 * average / 100)) {
                        topCounter++;
                    }
                }
                if (topCounter < 2) {
                    result = false;
                } else {

                    int bottomCounter = 0;

                    for (int i = 0; i < numberOfCorner; i++) {
                        if (arrPoint[i].y > (average - 5 * average / 100)) {
                            bottomCounter++;
                        }
                    }
                    if (bottomCounter < 2) {
                        result = false;
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }
}
