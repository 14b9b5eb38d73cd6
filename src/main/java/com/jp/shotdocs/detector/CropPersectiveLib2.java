package com.jp.shotdocs.detector;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.jp.shotdocs.libs.BitmapBrightnessLib;
import com.jp.shotdocs.libs.CurveProcessingParameters;
import com.jp.shotdocs.models.Line;
import com.jp.shotdocs.models.MyRect;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * Cuts a bitmap down to the area outlined by a list of border points and warps that area into an
 * upright rectangle. When the top edge carries more than two points, the outline is treated as
 * curved and is flattened slice by slice; otherwise one four-corner warp is used.
 */
public class CropPersectiveLib2 {
    /**
     * The result has passed through BitmapBrightnessLib.getBitmapContrast. When isRecycle is true
     * the caller's bitmap is recycled after its pixels are copied into srcMat, so the caller must
     * not draw it afterwards.
     */
    public Bitmap cropPerspective(Bitmap bmp, List<PointF> lstPoints, boolean isRecycle) {

        List<PointF> corners = new ArrayList<>();

        // Takes the input points nearest to each image corner, in the order top-left, top-right,
        // bottom-left, bottom-right; the same point can win for two corners if the outline is
        // small or skewed.
        corners.add(findBestPoint(lstPoints, new PointF(0, 0)));
        corners.add(findBestPoint(lstPoints, new PointF(bmp.getWidth(), 0)));
        corners.add(findBestPoint(lstPoints, new PointF(0, bmp.getHeight())));
        corners.add(findBestPoint(lstPoints, new PointF(bmp.getWidth(), bmp.getHeight())));

        Point cornerPoints[] = new Point[4];
        cornerPoints[0] = new Point(corners.get(0).x, corners.get(0).y);
        cornerPoints[1] = new Point(corners.get(1).x, corners.get(1).y);
        cornerPoints[2] = new Point(corners.get(2).x, corners.get(2).y);
        cornerPoints[3] = new Point(corners.get(3).x, corners.get(3).y);

        List<PointF> orderedPoints = new ArrayList<>();
        orderedPoints.add(corners.get(0));

        // Keeps the first corner, then the points from index 1 up to index size-4 except those
        // equal to the first two corners, then corners 1 to 3. With 8 input points this visits
        // indices 1 to 4.
        for (int i = 1; i < lstPoints.size() - 3; i++) {
            PointF pF = lstPoints.get(i);
            if (pF.x != corners.get(0).x || pF.y != corners.get(0).y)
                if (pF.x != corners.get(1).x || pF.y != corners.get(1).y) {
                    orderedPoints.add(pF);
                }
        }
        orderedPoints.add(corners.get(1));
        orderedPoints.add(corners.get(2));
        orderedPoints.add(corners.get(3));


        Point points[] = new Point[orderedPoints.size()];
        for (int i = 0; i < orderedPoints.size(); i++) {
            points[i] = new Point(orderedPoints.get(i).x, orderedPoints.get(i).y);
        }

        Mat srcMat = new Mat();
        Mat outputMat = new Mat();
        // Conversion must happen before the optional recycle, since recycling frees the bitmap's
        // pixel memory.
        Utils.bitmapToMat(bmp, srcMat);
        if (isRecycle)
            bmp.recycle();

        int imgWidth = srcMat.width();
        int imgHeight = srcMat.height();

        int i;
        Point[] arrBeforeCorner = new Point[points.length];
        for (i = 0; i < points.length; i++) {
            arrBeforeCorner[i] = points[i].clone();
        }

        // The output size comes from the four corner points, not from every outline point.
        Rect boudingRect = DetectorUtilsLib.findBoudingRectFromListPoint(cornerPoints);
        Point topleft = DetectorUtilsLib.findBestPoint(points, new Point(0, 0));
        Point topright = DetectorUtilsLib.findBestPoint(points, new Point(imgWidth, 0));
        Point botleft = DetectorUtilsLib.findBestPoint(points, new Point(0, imgHeight));
        Point botright = DetectorUtilsLib.findBestPoint(points, new Point(imgWidth, imgHeight));

        // The average y splits the outline points into a top line and a bottom line.
        double averageY = MathLib.findAverageY(points);
        Line topLine = DetectorUtilsLib.createTopLine(points, averageY);
        Line botLine = DetectorUtilsLib.createBotLine(points, averageY);

        // Both lines are sorted by x because the slicing pairs the first and last entries as left
        // and right edges and expects the slides in left-to-right order.
        if (topLine.numberOfPoint > 2) {
            sortPointInLine(topLine);
            sortPointInLine(botLine);
            outputMat = correctPerspectiveImageByPartitionAndCombine(
                    srcMat,
                    topLine,
                    botLine
            );
            // Slices are joined at their own widths, so the joined image is scaled to the corner
            // bounding rect here.
            Imgproc.resize(outputMat, outputMat, new Size(boudingRect.width, boudingRect.height));
        } else {
            outputMat = correctPerspectiveCurvedImage(
                    srcMat,
                    topleft,
                    topright,
                    botleft,
                    botright,
                    boudingRect);
        }

        // The source matrix is only needed for the warps and is released before the contrast pass.
        srcMat.release();

        BitmapBrightnessLib bmpBright = new BitmapBrightnessLib();
        Bitmap cropped = bmpBright.getBitmapContrast(outputMat);
        outputMat.release();

        corners.clear();
        cornerPoints = cornerPoints.clone();
        return cropped;
    }

    /**
     * Linear scan for the point closest to the anchor; on equal distances the earlier point wins
     * because the test is strict. An empty list throws from get(0). For points (5,5) and (1,2) and
     * anchor (0,0) the distances are about 7.07 and 2.24, so (1,2) is returned.
     */
    public static PointF findBestPoint(List<PointF> points, PointF achor) {
        float minDis = Float.MAX_VALUE;
        PointF result = points.get(0);
        for (PointF p : points) {
            float d = (float) DetectorUtilsLib.getDistance(p, achor);
            if (minDis > d) {
                minDis = d;
                result = p;
            }
        }
        return result;
    }

    /**
     * sort point in lineIn by x
     *
     * @param lineIn line whose points are sorted in place
     */
    private static void sortPointInLine(Line lineIn) {
        int i, j;
        // Exchange sort over only the first numberOfPoint entries; points with equal x keep their
        // relative order because only a strictly greater x swaps.
        for (i = 0; i < lineIn.numberOfPoint - 1; i++) {
            for (j = i + 1; j < lineIn.numberOfPoint; j++) {
                if (lineIn.arrPoint[i].x > lineIn.arrPoint[j].x) {
                    Point point = lineIn.arrPoint[i];
                    lineIn.arrPoint[i] = lineIn.arrPoint[j];
                    lineIn.arrPoint[j] = point;
                }
            }
        }
    }

    /**
     * splits the curved image into slides between the points of topLine and bottomLine,
     * corrects the perspective of each slide and combines the slides into a new image
     *
     * @param src       distorted curve image
     * @param topLine   contain at least 2 point - point 1 , number of point-1 (last point)
     * @param bottomLine contain at least 2 point
     */
    public static Mat correctPerspectiveImageByPartitionAndCombine(Mat src, Line topLine, Line bottomLine) {
        // intersection of the left and right edge lines
        Point point1Top = topLine.arrPoint[0];
        // The outer edges are the line through the first top and first bottom point and the line
        // through the last of each; both lines must already be sorted by x.
        Point point2Top = topLine.arrPoint[topLine.numberOfPoint - 1];
        Point point1Bot = bottomLine.arrPoint[0];
        Point point2Bot = bottomLine.arrPoint[bottomLine.numberOfPoint - 1];

        Point coefficients;
        coefficients = MathLib.findCoefficientA_B(point1Top, point1Bot);
        double aLeft = coefficients.x;
        double bLeft = coefficients.y;

        coefficients = MathLib.findCoefficientA_B(point2Top, point2Bot);
        double aRight = coefficients.x;
        double bRight = coefficients.y;

        // The two edges meet at a vanishing point that every slide line runs from.
        Point apex = findIntersectCvPoint(aLeft, bLeft, aRight, bRight);

        // Only top points create slide lines, so this array never fills beyond
        // topLine.numberOfPoint entries while the bottom line has at least two points.
        Line[] arrSlideLine = new Line[topLine.numberOfPoint + bottomLine.numberOfPoint - 2];
        int slideCount = 0;

        boolean hasNoIntersectPoint = false;

        int dx = 5; //cursor delta border to avoid border

        int i;
        for (i = 0; i < topLine.numberOfPoint; i++) {
            Point topLinePoint = topLine.arrPoint[i];
            Line line1 = new Line();
            // An apex with x+y between -1 and 1 is taken to mean no usable intersection. From then
            // on the flag stays set and each slide drops straight down from its top point. For top
            // point (120,40) and first bottom point y 300 the slide runs from (120,40) to
            // (120,300).
            if (apex.x + apex.y >= -1 && apex.x + apex.y <= 1) {
                line1.point1 = new Point(topLinePoint.x, topLinePoint.y + dx);
                apex = line1.point1;
                hasNoIntersectPoint = true;
            } else {
                line1.point1 = apex;
            }
            line1.point2 = topLinePoint;

            Point intersection = new Point(-1, -1);
            // Walks the bottom segments left to right and keeps the first intersection that falls
            // inside a segment's x range widened by dx. For segment x 100..200 a hit at x 203 is
            // kept and one at x 206 is not.
            for (int j = 0; j < bottomLine.numberOfPoint - 1; j++) {
                Point botPoint1 = bottomLine.arrPoint[j];
                Point botPoint2 = bottomLine.arrPoint[j + 1];
                Line line2 = new Line();
                line2.point1 = botPoint1;
                line2.point2 = botPoint2;
                // The helper may move an endpoint of either line by one pixel, and those endpoints
                // are the shared Point objects from arrPoint and apex.
                Point candidate = findIntersectCvPointWithLine(line1, line2);
                if (hasNoIntersectPoint) {
                    candidate.x = line1.point2.x; //topLine.point
                    candidate.y = botPoint1.y; //bottomLine
                    intersection = candidate;
                    break;
                } else {
                    if (candidate.x >= botPoint1.x - dx && candidate.x <= botPoint2.x + dx) {
                        intersection = candidate;
                        break;
                    }
                }
            }

            // A top point whose ray meets no bottom segment is dropped, leaving fewer slides;
            // checkPoint compares coordinates exactly.
            if (!checkPoint(intersection, new Point(-1, -1))) {
                Line lineResult = new Line();
                lineResult.point1 = topLinePoint;
                lineResult.point2 = intersection;
                arrSlideLine[slideCount] = lineResult;
                slideCount++;
            }
        }


        // sort slide lines by x
        int j;
        // Slide lines are ordered by their top x so that neighbours bound one slice each.
        for (i = 0; i < slideCount - 1; i++) {
            for (j = i + 1; j < slideCount; j++) {
                if (arrSlideLine[i].point1.x > arrSlideLine[j].point1.x) {
                    Line temp;
                    temp = arrSlideLine[i];
                    arrSlideLine[i] = arrSlideLine[j];
                    arrSlideLine[j] = temp;
                }
            }
        }

        // get slide rect
        MyRect[] arrRect = new MyRect[100];
        // Each pair of neighbouring slide lines forms one four-corner slice. The fixed capacity of
        // 100 means at most 101 slide lines fit.
        int rectCount = 0;

        for (i = 0; i < slideCount - 1; i++) {
            Line line1 = arrSlideLine[i];
            Line line2 = arrSlideLine[i + 1];
            //a rect has 4 point
            MyRect rect = new MyRect();
            rect.topLeft = line1.point1;
            rect.botLeft = line1.point2;
            rect.topRight = line2.point1;
            rect.botRight = line2.point2;

            arrRect[rectCount] = rect;
            rectCount++;
        }

        MyRect myRect;
        // Slices at or below the merge width are folded into a neighbour before any warping.
        rectCount = mergeSmallRect(arrRect, rectCount);

        // get slide after correct perspective
        Mat partImage;
        // determine global - slide image size
        Rect boundingBox = new Rect();
        float totalWidth = 0;
        float totalHeight = 0;

        int maxWidth = -1;
        // The output height is the average height of the slice with the widest bounding box; on a
        // tie the first of them is used.
        for (i = 0; i < rectCount; i++) {
            myRect = arrRect[i];
            totalWidth += (int) getAverageWidth(myRect);
            boundingBox = findMyBoundingRect(myRect);
            if (maxWidth == -1 || maxWidth < boundingBox.width) {
                maxWidth = boundingBox.width;
                totalHeight = getAverageHeight(myRect);
            }

        }

        // totalWidth sums the truncated slide widths, so the slides fill every column: average
        // widths 10.6 and 20.6 give slides of 10 and 20 columns and a 30-column result.
        Mat result = new Mat(new org.opencv.core.Size(totalWidth, totalHeight), src.type());
        int x_offset = 0;
        int y_offset = 0;
        int width;
        int height;
        Point topL, botL, topR, botR;
        for (i = 0; i < rectCount; i++) {
            myRect = arrRect[i];
            // The reused boundingBox only feeds its width and height to the warp; its x and y stay
            // from the last bounding-box call.
            boundingBox.width = (int) getAverageWidth(myRect);
            boundingBox.height = (int) totalHeight;

            topL = myRect.topLeft;
            botL = myRect.botLeft;
            topR = myRect.topRight;
            botR = myRect.botRight;

            partImage = correctPerspectiveCurvedImage(src, topL, topR, botL, botR, boundingBox);

            width = partImage.width();
            height = partImage.height();
            // clip the slide to the result image
            if (width + x_offset > result.cols()) {
                width = result.cols() - x_offset;
            }
            if (height + y_offset > result.rows()) {
                height = result.rows() - y_offset;
            }

            Mat slideArea = result.submat(new Rect(x_offset, y_offset, width, height));
            partImage.copyTo(slideArea);
            partImage.release();
            slideArea.release();
            // Slices are placed side by side on one row; y_offset stays 0.
            x_offset += width;
        }

        return result;
    }

    /**
     * Intersects y = a1*x + b1 with y = a2*x + b2. Equal slopes are shifted by 0.0001 so the
     * division stays finite. For a1=1, b1=0, a2=-1, b2=4 this gives x=2, y=2.
     */
    private static Point findIntersectCvPoint(double a1, double b1, double a2, double b2) {
        if (a1 == a2) {
            a1 += 0.0001f;
        }
        Point result = new Point(-65000, -65000);

        //a * x + b = y
        result.x = (b2 - b1) / (a1 - a2);
        result.y = (b2 - b1) * a1 / (a1 - a2) + b1;
        return result;
    }

    // find intersect point of two lines
    private static Point findIntersectCvPointWithLine(Line line1, Line line2) {
        Point a_b;

        // Endpoints with equal x or equal y get the first endpoint moved by one pixel, so neither
        // line is exactly vertical or horizontal before its slope form is computed.
        if (line1.point1.x == line1.point2.x) line1.point1.x += 1;
        if (line1.point1.y == line1.point2.y) line1.point1.y += 1;

        if (line2.point1.x == line2.point2.x) line2.point1.x += 1;
        if (line2.point1.y == line2.point2.y) line2.point1.y += 1;

        //find line1 coefficient
        a_b = MathLib.findCoefficientA_B(line1.point1, line1.point2);
        double a1 = a_b.x;
        double b1 = a_b.y;

        //find line 2 coefficient
        a_b = MathLib.findCoefficientA_B(line2.point1, line2.point2);
        double a2 = a_b.x;
        double b2 = a_b.y;

        // calculate
        return findIntersectCvPoint(a1, b1, a2, b2);
    }

    private static boolean checkPoint(Point point1, Point point2) {
        boolean result = false;
        // Exact comparison of doubles, used here against the (-1,-1) marker.
        if (point1.x == point2.x && point1.y == point2.y) result = true;
        return result;
    }

    /**
     * Get Average Width from top and bottom of a rectangle
     */
    private static double getAverageWidth(MyRect myRect) {
        double width1 = DetectorUtilsLib.getDistance(myRect.topLeft, myRect.topRight);
        double width2 = DetectorUtilsLib.getDistance(myRect.botLeft, myRect.botRight);
        // For a top edge of 100 and a bottom edge of 110 the width is 105.
        return (width1 + width2) / 2.0f;
    }

    /**
     * Get Average height from left and right of a rectangle
     */
    private static int getAverageHeight(MyRect myRect) {
        // Each side is truncated before the integer mean, so sides of 50.9 and 51.9 give (50+51)/2
        // = 50.
        int height1 = (int) DetectorUtilsLib.getDistance(myRect.topLeft, myRect.botLeft);
        int height2 = (int) DetectorUtilsLib.getDistance(myRect.topRight, myRect.botRight);
        return (height1 + height2) / 2;
    }

    /**
     * merge rects whose average width is at most MIN_NEAR_RECT_WIDTH_TO_MERGE into a neighbour rect
     *
     * @param arrRect array contains slide rect
     * @param sizeCount number of rects in arrRect
     * @return number of rects left after merging
     */
    private static int mergeSmallRect(MyRect[] arrRect, int sizeCount) {
        int i, j;
        // A lone rect is returned as is; a count of 0 skips the loop and returns 0.
        if (sizeCount == 1) {
            return sizeCount;
        }

        int n = sizeCount;
        int width;
        for (i = 0; i < n; i++) {
            width = (int) getAverageWidth(arrRect[i]);
            if (width <= CurveProcessingParameters.MIN_NEAR_RECT_WIDTH_TO_MERGE) {
                // A narrow first rect takes over the right corners of the second, and the second
                // is removed. The index is not stepped back, so the widened first rect is not
                // tested again.
                if (i == 0 && n > 1) {
                    //merge 0 and 1
                    arrRect[i].topRight = arrRect[i + 1].topRight;
                    arrRect[i].botRight = arrRect[i + 1].botRight;
                    //remove 1
                    for (j = i + 1; j < (n - 1); j++) {
                        arrRect[j] = arrRect[j + 1];
                    }
                    n--;
                } else if (i > 0 && n > 1) {
                    //merge (i-1) and i
                    arrRect[i - 1].topRight = arrRect[i].topRight;
                    arrRect[i - 1].botRight = arrRect[i].botRight;
                    //remove i
                    for (j = i; j < (n - 1); j++) {
                        arrRect[j] = arrRect[j + 1];
                    }
                    i--;
                    n--;
                }
            }
        }
        return n;
    }

    private static Rect findMyBoundingRect(MyRect rect) {
        Rect result;
        Point topL = rect.topLeft;
        Point botL = rect.botLeft;
        Point topR = rect.topRight;
        Point botR = rect.botRight;

        // The box uses the left corners for min x, the right corners for max x, the top corners
        // for min y and the bottom corners for max y, each truncated. Corners (10.7,5), (8.2,60),
        // (50,4) and (52.9,61) give x 8, y 4, width 44, height 57.
        int minX = (int) topL.x;
        if (botL.x < minX) minX = (int) botL.x;

        int maxX = (int) topR.x;
        if (botR.x > maxX) maxX = (int) botR.x;

        int minY = (int) topL.y;
        if (topR.y < minY) minY = (int) topR.y;

        int maxY = (int) botL.y;
        if (botR.y > maxY) maxY = (int) botR.y;

        int width = maxX - minX;
        int height = maxY - minY;
        result = new Rect(minX, minY, width, height);
        return result;
    }


    private static Mat correctPerspectiveCurvedImage(Mat src, Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, Rect boundingBox) {
        List<Point> srcQuad = new ArrayList<Point>();
        List<Point> dstQuad = new ArrayList<Point>();
        Mat perspectiveCorrectImage = null;
        Mat warp_matrix = new Mat(3, 3, CvType.CV_32FC1);

        // Corners are truncated to whole pixels before the transform is computed.
        int srcTopLeft_X = (int) (topLeft.x);
        int srcTopLeft_Y = (int) (topLeft.y);
        int srcTopRight_X = (int) (topRight.x);
        int srcTopRight_Y = (int) (topRight.y);
        int srcBottomLeft_X = (int) (bottomLeft.x);
        int srcBottomLeft_Y = (int) (bottomLeft.y);
        int srcBottomRight_X = (int) (bottomRight.x);
        int srcBottomRight_Y = (int) (bottomRight.y);

        // Source and destination corners are listed in the same order, top-left, top-right,
        // bottom-left, bottom-right, so each maps to its matching corner of the output.
        srcQuad.add(new Point(srcTopLeft_X, srcTopLeft_Y));
        srcQuad.add(new Point(srcTopRight_X, srcTopRight_Y));
        srcQuad.add(new Point(srcBottomLeft_X, srcBottomLeft_Y));
        srcQuad.add(new Point(srcBottomRight_X, srcBottomRight_Y));

        int width = boundingBox.width;
        int height = boundingBox.height;

        // A negative size returns null instead of a matrix.
        if (width < 0 || height < 0) return perspectiveCorrectImage;

        perspectiveCorrectImage = new Mat(new org.opencv.core.Size(width, height), src.type());
        dstQuad.add(new Point(0, 0));
        dstQuad.add(new Point(width, 0));
        dstQuad.add(new Point(0, height));
        dstQuad.add(new Point(width, height));

        Mat srcQuadMat = Converters.vector_Point2f_to_Mat(srcQuad);
        Mat dstQuadMat = Converters.vector_Point2f_to_Mat(dstQuad);

        warp_matrix = Imgproc.getPerspectiveTransform(srcQuadMat, dstQuadMat);
        // The warp output is exactly width by height pixels of the bounding box, whatever the
        // source quad's own size.
        Imgproc.warpPerspective(src, perspectiveCorrectImage, warp_matrix, new Size(width, height));

        warp_matrix.release();

        return perspectiveCorrectImage;

    }

    /**
     * find bounding rect to keep image ratio
     */
    private static void findBoundingRectAndRatioWithPoint(Point topLeft,
                                                          Point topRight,
                                                          Point botLeft,
                                                          Point botRight,
                                                          Rect boudingRect
    ) {
        Line leftLine = new Line();
        leftLine.point1 = botLeft;
        leftLine.point2 = topLeft;

        Line bottomLine1 = new Line();
        bottomLine1.point1 = botLeft;
        bottomLine1.point2 = botRight;

        Line bottomLine2 = new Line();
        bottomLine2.point1 = botRight;
        bottomLine2.point2 = botLeft;

        Line rightLine = new Line();
        rightLine.point1 = botRight;
        rightLine.point2 = topRight;

        // Angles at the bottom corners, compared against thresholds in degrees.
        double angle1 = MathLib.getAngle(leftLine, bottomLine1);
        double angle2 = MathLib.getAngle(rightLine, bottomLine2);

        double width = DetectorUtilsLib.getDistance(topLeft, topRight) + DetectorUtilsLib.getDistance(botLeft, botRight);
        double height = DetectorUtilsLib.getDistance(topLeft, botLeft) + DetectorUtilsLib.getDistance(topRight, botRight);

        double ratio;

        // When both bottom angles are at least 85 degrees, the summed edge lengths set the ratio.
        // With width 400 and height 300 the height becomes 0.75 times the rect's width.
        if (angle1 >= 85.0 && angle2 >= 85.0) {
            // set boudingRect by ratio from 2 width or 2 height
            if (width > height) {
                ratio = height / width;
                boudingRect.height = (int) (boudingRect.width * ratio);
            } else {
                ratio = width / height;
                boudingRect.width = (int) (boudingRect.height * ratio);
            }
        } else {
            // compensate the left and right heights for the tilt of the side lines
            double heightLeft = DetectorUtilsLib.getDistance(topLeft, botLeft);
            double heightRight = DetectorUtilsLib.getDistance(topRight, botRight);

            double angleTemp = 110.0;
            // Each side height is divided by the cosine of its angle's distance from 110 degrees.
            // At an angle of 80 degrees this is cos 30, so a side of 100 becomes about 115.5.
            double heightLeftNew = heightLeft / Math.cos((angleTemp - angle1) * Math.PI / 180.0);
            double heightRightNew = heightRight / Math.cos((angleTemp - angle2) * Math.PI / 180);

            height = heightLeftNew + heightRightNew;
            // Height is rescaled only when width exceeds height by more than a fifth of height.
            // For width 300 and height 240, 60 exceeds 48, so the height is set from the width.
            if (width - height > height / 5.0) {
                ratio = height / width;
                boudingRect.height = (int) (boudingRect.width * ratio);
            } else {
                ratio = width / height;
                boudingRect.width = (int) (boudingRect.height * ratio);
            }
        }
    }
}
