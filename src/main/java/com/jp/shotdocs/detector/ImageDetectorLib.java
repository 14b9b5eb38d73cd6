package com.jp.shotdocs.detector;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.jp.shotdocs.libs.CurveProcessingParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Finds a document's outline with OpenCV: on camera preview frames (NV21) for the live outline,
 * and on still bitmaps for the adjust screens. OpenCV must be loaded first (OpenCVLoader).
 */
public class ImageDetectorLib {
    // a document covers at least this part of the picture
    private static final double MIN_AREA_RATIO = 0.1;
    private static final double CANNY_LOW = 30;
    private static final double CANNY_HIGH = 90;
    // Hough segments this close in angle (degrees) and offset (working pixels) are one edge
    private static final double LINE_MERGE_ANGLE = 5;
    private static final double LINE_MERGE_DISTANCE = 10;
    private static final int MAX_LINES = 12;
    private static final int MAX_CANDIDATES = 3;
    // samples taken along the top edge, and the least Sobel response that counts as an edge
    private static final int TOPLINE_SAMPLES = 16;
    private static final int MIN_EDGE_STRENGTH = 60;

    private int mSourceWidth, mSourceHeight;
    // the view's size in the frame's orientation: the view shows the frame turned 90 degrees
    private int mLayoutWidth, mLayoutHeight;
    private int mDesHeight = 480;
    private final CurveProcessingParameters mParameters = new CurveProcessingParameters();

    public ImageDetectorLib() {
    }

    public ImageDetectorLib(int w, int h) {
        updateSourceSize(w, h);
        updateLayoutSize(w, h);
    }

    // size of the preview frames given to detectOnLastFrame
    public void updateSourceSize(int w, int h) {
        mSourceWidth = w;
        mSourceHeight = h;
    }

    public void updateLayoutSize(int w, int h) {
        mLayoutWidth = w;
        mLayoutHeight = h;
    }

    // height bitmaps are scaled to before detection on them
    public void setDesHeight(int h) {
        mDesHeight = h;
    }

    /**
     * The document's corners in the preview frame, in view coordinates (the frame turned 90
     * degrees clockwise and scaled to the layout), ordered top-left, top-right, bottom-right,
     * bottom-left. Empty when no document is found.
     */
    public Vector<PointF> detectOnLastFrame(byte[] nv21) {
        mParameters.setCaptureType();
        Vector<PointF> result = new Vector<PointF>();
        // NV21 starts with the full-size luminance plane, which is the grey image
        Mat grey = new Mat(mSourceHeight, mSourceWidth, CvType.CV_8UC1);
        grey.put(0, 0, nv21, 0, mSourceWidth * mSourceHeight);
        Point[] quad = findLargestQuad(grey);
        grey.release();
        if (quad == null) {
            return result;
        }
        float scaleX = (float) mLayoutWidth / mSourceWidth;
        float scaleY = (float) mLayoutHeight / mSourceHeight;
        for (Point p : quad) {
            result.add(new PointF(mLayoutHeight - (float) p.y * scaleY, (float) p.x * scaleX));
        }
        return orderCorners(result);
    }

    /**
     * Up to three candidate outlines built from Hough lines, best first, each ordered top-left,
     * top-right, bottom-right, bottom-left in bitmap pixels. Empty when none is found.
     */
    public Vector<Vector<PointF>> detectByHoughLine(Bitmap bitmap) {
        mParameters.setStillType();
        Vector<Vector<PointF>> result = new Vector<Vector<PointF>>();
        Mat grey = toGrey(bitmap);
        double scale = (double) bitmap.getHeight() / grey.rows();
        int w = grey.cols(), h = grey.rows();
        Mat edges = new Mat();
        Imgproc.GaussianBlur(grey, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, CANNY_LOW, CANNY_HIGH);
        Mat segments = new Mat();
        int minLength = Math.min(w, h) / 8;
        Imgproc.HoughLinesP(edges, segments, 1, Math.PI / 180, minLength, minLength, 10);
        grey.release();
        edges.release();

        List<EdgeLine> horizontals = new ArrayList<EdgeLine>();
        List<EdgeLine> verticals = new ArrayList<EdgeLine>();
        for (int i = 0; i < segments.rows(); i++) {
            double[] s = segments.get(i, 0);
            Point p1 = new Point(s[0], s[1]), p2 = new Point(s[2], s[3]);
            boolean horizontal = Math.abs(s[2] - s[0]) >= Math.abs(s[3] - s[1]);
            addSegment(horizontal ? horizontals : verticals, p1, p2, horizontal, w, h);
        }
        segments.release();
        horizontals = strongestLines(horizontals);
        verticals = strongestLines(verticals);

        // every pair of horizontal edges with every pair of vertical edges is a candidate
        List<Point[]> quads = new ArrayList<Point[]>();
        final List<Double> scores = new ArrayList<Double>();
        for (int i = 0; i < horizontals.size(); i++)
            for (int j = i + 1; j < horizontals.size(); j++)
                for (int k = 0; k < verticals.size(); k++)
                    for (int l = k + 1; l < verticals.size(); l++) {
                        EdgeLine top = horizontals.get(i), bot = horizontals.get(j);
                        EdgeLine left = verticals.get(k), right = verticals.get(l);
                        Point[] quad = { top.intersect(left), top.intersect(right), bot.intersect(right),
                                bot.intersect(left) };
                        double score = scoreQuad(quad, new EdgeLine[] { top, right, bot, left }, w, h);
                        if (score > 0) {
                            quads.add(quad);
                            scores.add(score);
                        }
                    }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < quads.size(); i++) order.add(i);
        Collections.sort(order, (a, b) -> Double.compare(scores.get(b), scores.get(a)));

        List<Point[]> chosen = new ArrayList<Point[]>();
        for (int index : order) {
            Point[] quad = quads.get(index);
            boolean distinct = true;
            for (Point[] other : chosen) {
                double move = 0;
                for (int c = 0; c < 4; c++) move = Math.max(move, DetectorUtilsLib.getDistance(quad[c], other[c]));
                if (move < Math.min(w, h) * 0.05) distinct = false;
            }
            if (!distinct) continue;
            chosen.add(quad);
            Vector<PointF> points = new Vector<PointF>();
            for (Point p : quad) {
                points.add(new PointF((float) (Math.min(Math.max(p.x, 0), w) * scale),
                        (float) (Math.min(Math.max(p.y, 0), h) * scale)));
            }
            result.add(points);
            if (result.size() == MAX_CANDIDATES) break;
        }
        return result;
    }

    /**
     * Points on the document's top edge between its top corners (bitmap pixels), left to right,
     * where the edge bends away from the straight line by more than
     * MIN_NEAR_CURVED_POINT_DISTANCE_TO_MERGE working pixels. Empty for a straight edge.
     */
    public Vector<PointF> detectPointsInTopline(Bitmap bitmap, PointF topleft, PointF topright) {
        mParameters.setStillType();
        Vector<PointF> result = new Vector<PointF>();
        Mat grey = toGrey(bitmap);
        double scale = (double) bitmap.getHeight() / grey.rows();
        Imgproc.GaussianBlur(grey, grey, new Size(5, 5), 0);
        Mat dy = new Mat();
        Imgproc.Sobel(grey, dy, CvType.CV_16S, 0, 1);
        grey.release();

        Point a = new Point(topleft.x / scale, topleft.y / scale);
        Point b = new Point(topright.x / scale, topright.y / scale);
        double stepX = (b.x - a.x) / TOPLINE_SAMPLES, stepY = (b.y - a.y) / TOPLINE_SAMPLES;
        int range = (int) Math.max(3, Math.abs(stepX));
        List<Point> edge = new ArrayList<Point>();
        edge.add(a);
        // follow the edge from the left corner: in each column take the strong edge nearest to
        // where the edge found so far leads
        double lastY = a.y;
        for (int i = 1; i < TOPLINE_SAMPLES; i++) {
            double x = a.x + stepX * i;
            double predicted = lastY + stepY;
            int col = (int) Math.round(x);
            int from = (int) Math.max(0, predicted - range), to = (int) Math.min(dy.rows(), predicted + range + 1);
            lastY = predicted;
            if (col < 0 || col >= dy.cols() || from >= to) continue;
            short[] column = new short[to - from];
            dy.submat(from, to, col, col + 1).get(0, 0, column);
            int max = MIN_EDGE_STRENGTH;
            for (short g : column) max = Math.max(max, Math.abs(g));
            int best = -1;
            for (int r = 0; r < column.length; r++) {
                if (Math.abs(column[r]) * 2 >= max && Math.abs(column[r]) >= MIN_EDGE_STRENGTH
                        && (best < 0 || Math.abs(from + r - predicted) < Math.abs(from + best - predicted))) {
                    best = r;
                }
            }
            if (best >= 0) {
                lastY = from + best;
                edge.add(new Point(x, lastY));
            }
        }
        dy.release();
        edge.add(b);

        MatOfPoint2f approx = new MatOfPoint2f();
        Imgproc.approxPolyDP(new MatOfPoint2f(edge.toArray(new Point[0])), approx,
                CurveProcessingParameters.MIN_NEAR_CURVED_POINT_DISTANCE_TO_MERGE, false);
        Point[] bends = approx.toArray();
        for (int i = 1; i < bends.length - 1; i++) {
            result.add(new PointF((float) (bends[i].x * scale), (float) (bends[i].y * scale)));
        }
        return result;
    }

    // a new bitmap turned by degree (clockwise for positive values), even for 0
    public Bitmap rotateBitmap(Bitmap source, int degree) {
        if (degree % 360 == 0) {
            return source.copy(source.getConfig(), true);
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(degree);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    // grey copy of the bitmap, scaled to mDesHeight rows
    private Mat toGrey(Bitmap bitmap) {
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        Mat grey = new Mat();
        Imgproc.cvtColor(rgba, grey, Imgproc.COLOR_RGBA2GRAY);
        rgba.release();
        Imgproc.resize(grey, grey, new Size(Math.max(1, Math.round(
                (double) bitmap.getWidth() * mDesHeight / bitmap.getHeight())), mDesHeight), 0, 0, Imgproc.INTER_AREA);
        return grey;
    }

    /**
     * The largest convex four-cornered outline, or null: edges, their contours, and each contour
     * simplified with approxPolyDP, after which corners nearer than
     * MINIMUM_MERGE_DISTANCE_AFTER_APPROX_POLY are merged.
     */
    private static Point[] findLargestQuad(Mat grey) {
        Mat edges = new Mat();
        Imgproc.GaussianBlur(grey, edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, CANNY_LOW, CANNY_HIGH);
        // closes small gaps in the outline
        Imgproc.dilate(edges, edges, new Mat());
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        edges.release();

        Point[] best = null;
        double bestArea = grey.cols() * grey.rows() * MIN_AREA_RATIO;
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f approx = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, approx, 0.02 * Imgproc.arcLength(curve, true), true);
            Point[] corners = mergeNearPoints(approx.toArray(),
                    CurveProcessingParameters.MINIMUM_MERGE_DISTANCE_AFTER_APPROX_POLY);
            if (corners.length != 4) continue;
            MatOfPoint quad = new MatOfPoint(corners);
            double area = Imgproc.contourArea(quad);
            // an outline along the frame's border is texture filling the frame, not a sheet
            Rect box = Imgproc.boundingRect(quad);
            boolean onBorder = box.x <= 2 || box.y <= 2 || box.x + box.width >= grey.cols() - 2
                    || box.y + box.height >= grey.rows() - 2;
            if (area > bestArea && !onBorder && Imgproc.isContourConvex(quad)) {
                best = corners;
                bestArea = area;
            }
        }
        return best;
    }

    // drops each polygon point nearer than minDistance to the point kept before it
    private static Point[] mergeNearPoints(Point[] points, double minDistance) {
        List<Point> kept = new ArrayList<Point>();
        for (Point p : points) {
            if (kept.isEmpty() || DetectorUtilsLib.getDistance(kept.get(kept.size() - 1), p) >= minDistance) {
                kept.add(p);
            }
        }
        if (kept.size() > 1 && DetectorUtilsLib.getDistance(kept.get(0), kept.get(kept.size() - 1)) < minDistance) {
            kept.remove(kept.size() - 1);
        }
        return kept.toArray(new Point[0]);
    }

    // clockwise on screen, starting from the top-left corner (smallest x + y)
    private static Vector<PointF> orderCorners(Vector<PointF> points) {
        final PointF centre = DetectorUtilsLib.getMidPoint(points);
        Vector<PointF> sorted = new Vector<PointF>(points);
        Collections.sort(sorted, (p1, p2) -> Double.compare(Math.atan2(p1.y - centre.y, p1.x - centre.x),
                Math.atan2(p2.y - centre.y, p2.x - centre.x)));
        int first = 0;
        for (int i = 1; i < sorted.size(); i++) {
            if (sorted.get(i).x + sorted.get(i).y < sorted.get(first).x + sorted.get(first).y) first = i;
        }
        Collections.rotate(sorted, -first);
        return sorted;
    }

    /**
     * Joins the segment to a line of the list with nearly the same angle and offset, or starts
     * a new line. The offset is taken at the middle of the picture.
     */
    private static void addSegment(List<EdgeLine> lines, Point p1, Point p2, boolean horizontal, int w, int h) {
        double angle = Math.toDegrees(Math.atan2(p2.y - p1.y, p2.x - p1.x));
        angle = (angle + 180) % 180;
        double offset = horizontal ? p1.y + (w / 2.0 - p1.x) * (p2.y - p1.y) / (p2.x - p1.x)
                : p1.x + (h / 2.0 - p1.y) * (p2.x - p1.x) / (p2.y - p1.y);
        for (EdgeLine line : lines) {
            double turn = Math.abs(line.angle - angle);
            if (Math.min(turn, 180 - turn) < LINE_MERGE_ANGLE && Math.abs(line.offset - offset) < LINE_MERGE_DISTANCE) {
                line.add(p1, p2);
                return;
            }
        }
        EdgeLine line = new EdgeLine(angle, offset);
        line.add(p1, p2);
        lines.add(line);
    }

    // the MAX_LINES longest lines, fitted and sorted by offset (top to bottom, left to right)
    private static List<EdgeLine> strongestLines(List<EdgeLine> lines) {
        Collections.sort(lines, (l1, l2) -> Double.compare(l2.length, l1.length));
        List<EdgeLine> result = new ArrayList<EdgeLine>(lines.subList(0, Math.min(MAX_LINES, lines.size())));
        for (EdgeLine line : result) line.fit();
        Collections.sort(result, (l1, l2) -> Double.compare(l1.offset, l2.offset));
        return result;
    }

    /**
     * Length of the outline that the edges' segments cover, or 0 when the outline is not a
     * convex quad of enough area inside the picture, or a side is less than half covered.
     */
    private static double scoreQuad(Point[] quad, EdgeLine[] sides, int w, int h) {
        double margin = 0.02 * Math.max(w, h);
        for (Point p : quad) {
            if (p == null || p.x < -margin || p.y < -margin || p.x > w + margin || p.y > h + margin) return 0;
        }
        MatOfPoint outline = new MatOfPoint(quad);
        if (!Imgproc.isContourConvex(outline) || Imgproc.contourArea(outline) < w * h * MIN_AREA_RATIO) return 0;
        double covered = 0;
        for (int i = 0; i < 4; i++) {
            Point from = quad[i], to = quad[(i + 1) % 4];
            double length = DetectorUtilsLib.getDistance(from, to);
            double ux = (to.x - from.x) / length, uy = (to.y - from.y) / length;
            double side = 0;
            List<Point> ends = sides[i].ends;
            for (int s = 0; s < ends.size(); s += 2) {
                double t1 = (ends.get(s).x - from.x) * ux + (ends.get(s).y - from.y) * uy;
                double t2 = (ends.get(s + 1).x - from.x) * ux + (ends.get(s + 1).y - from.y) * uy;
                side += Math.max(0, Math.min(Math.max(t1, t2), length) - Math.max(Math.min(t1, t2), 0));
            }
            if (side * 2 < length) return 0;
            covered += side;
        }
        return covered;
    }

    /** One straight edge made of Hough segments; after fit() it is the line through (x0, y0) along (vx, vy). */
    private static class EdgeLine {
        double angle, offset, length;
        double vx, vy, x0, y0;
        final List<Point> ends = new ArrayList<Point>();

        EdgeLine(double angle, double offset) {
            this.angle = angle;
            this.offset = offset;
        }

        void add(Point p1, Point p2) {
            ends.add(p1);
            ends.add(p2);
            length += DetectorUtilsLib.getDistance(p1, p2);
        }

        void fit() {
            Mat line = new Mat();
            Imgproc.fitLine(new MatOfPoint2f(ends.toArray(new Point[0])), line, Imgproc.DIST_L2, 0, 0.01, 0.01);
            vx = line.get(0, 0)[0];
            vy = line.get(1, 0)[0];
            x0 = line.get(2, 0)[0];
            y0 = line.get(3, 0)[0];
        }

        // null for parallel lines
        Point intersect(EdgeLine other) {
            double cross = vx * other.vy - vy * other.vx;
            if (Math.abs(cross) < 1e-9) return null;
            double t = ((other.x0 - x0) * other.vy - (other.y0 - y0) * other.vx) / cross;
            return new Point(x0 + t * vx, y0 + t * vy);
        }
    }
}
