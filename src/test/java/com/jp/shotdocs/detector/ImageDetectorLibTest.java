/*
 * Checks the document detector and the crop helpers against pictures drawn here: picture() paints
 * a light sheet on a dark table, frame() turns such a picture into a camera preview frame, and
 * each test compares the corners, edge points or crops that come back with the drawn geometry.
 * Native graphics mode makes the drawing and pixel reads real, and OpenCV is loaded before every
 * test because the perspective code works on its Mats.
 */
package com.jp.shotdocs.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.jp.shotdocs.models.Line;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

/** The detector's rules, on pictures of a light sheet on a dark table drawn here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDetectorLibTest {
    // a tilted sheet, corners clockwise from the top-left
    private static final float[][] SHEET = { { 200, 80 }, { 500, 130 }, { 450, 420 }, { 150, 370 } };

    @Before
    public void loadOpenCV() {
        // initDebug loads OpenCV's native library and returns false if it could not.
        assertTrue(OpenCVLoader.initDebug());
    }

    private static Bitmap picture(int w, int h, Path sheet) {
        // The table is rgb(40, 35, 30) and the sheet rgb(225, 225, 220), far apart in every
        // channel; a null sheet leaves the bare table.
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.rgb(40, 35, 30));
        if (sheet != null) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(225, 225, 220));
            canvas.drawPath(sheet, paint);
        }
        return bm;
    }

    private static Path tiltedSheet() {
        Path path = new Path();
        path.moveTo(SHEET[0][0], SHEET[0][1]);
        for (int i = 1; i < 4; i++) path.lineTo(SHEET[i][0], SHEET[i][1]);
        path.close();
        return path;
    }

    /** A 640x480 preview frame in NV21: the picture's green as luminance, neutral colour. */
    private static byte[] frame(Path sheet) {
        Bitmap bm = picture(640, 480, sheet);
        int[] pixels = new int[640 * 480];
        bm.getPixels(pixels, 0, 640, 0, 0, 640, 480);
        // NV21 is a full-size luminance plane followed by an interleaved chroma plane half its
        // size: 307200 + 153600 = 460800 bytes. The first 307200 take each pixel's green, 35 on
        // the table and 225 on the sheet, and the rest are 128, the chroma's zero point, so the
        // frame carries no colour.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i < pixels.length ? Color.green(pixels[i]) : 128);
        return nv21;
    }

    /** As CameraView sets it up on a 720x1280 portrait view. */
    private static ImageDetectorLib cameraDetector() {
        // The view's 720 over the frame's 480 gives the 1.5 scale, and 1280 over 640 gives the 2.
        ImageDetectorLib detector = new ImageDetectorLib(720, 1280);
        detector.updateSourceSize(640, 480);
        detector.updateLayoutSize(1280, 720);
        return detector;
    }

    private static void assertNear(float x, float y, PointF p, float tolerance) {
        assertTrue("expected about (" + x + ", " + y + ") but was " + p,
                Math.abs(p.x - x) <= tolerance && Math.abs(p.y - y) <= tolerance);
    }

    @Test
    public void tiltedSheetOnFrameGivesItsCornersInViewCoordinatesClockwiseFromTopLeft() {
        Vector<PointF> corners = cameraDetector().detectOnLastFrame(frame(tiltedSheet()));

        // the view shows the frame turned 90 degrees clockwise: (x, y) -> (480 - y, x), scaled
        // by 1.5 and 2. The frame's bottom-left corner is the view's top-left.
        assertEquals(4, corners.size());
        // Worked: SHEET[3] at (150, 370) maps to ((480 - 370) * 1.5, 150 * 2) = (165, 300), the
        // top-left; SHEET[0], [1] and [2] map to (600, 400), (525, 1000) and (90, 900), which run
        // clockwise from there.
        int[] order = { 3, 0, 1, 2 };
        for (int i = 0; i < 4; i++) {
            float[] c = SHEET[order[i]];
            assertNear((480 - c[1]) * 1.5f, c[0] * 2, corners.get(i), 4);
        }
    }

    @Test
    public void frameWithoutDocumentGivesEmptyResult() {
        Vector<PointF> corners = cameraDetector().detectOnLastFrame(frame(null));

        // Bare table: the result must be an empty vector rather than null.
        assertEquals(0, corners.size());
    }

    @Test
    public void houghLinesFindTheSheetInBitmapPixels() {
        ImageDetectorLib detector = new ImageDetectorLib(640, 480);
        detector.setDesHeight(480);

        Vector<Vector<PointF>> outlines = detector.detectByHoughLine(picture(640, 480, tiltedSheet()));

        // Bitmap and result share one coordinate space here, so the first outline's corners must
        // match SHEET within 3 px in the same order; up to three outlines may come back.
        assertTrue(outlines.size() >= 1 && outlines.size() <= 3);
        for (int i = 0; i < 4; i++) {
            assertNear(SHEET[i][0], SHEET[i][1], outlines.get(0).get(i), 3);
        }
    }

    @Test
    public void curvedTopEdgeGivesPointsOnItLeftToRight() {
        // the top edge sags 40 px in the middle, like an open book's page
        Path page = new Path();
        page.moveTo(100, 100);
        page.quadTo(320, 180, 540, 100);
        page.lineTo(540, 440);
        page.lineTo(100, 440);
        page.close();
        ImageDetectorLib detector = new ImageDetectorLib(640, 480);
        detector.setDesHeight(480);

        // The two points given are the ends of the top edge; each point found must lie strictly
        // between them, with x increasing.
        Vector<PointF> points = detector.detectPointsInTopline(picture(640, 480, page),
                new PointF(100, 100), new PointF(540, 100));

        assertTrue(points.size() >= 1);
        float lastX = 100;
        for (PointF p : points) {
            assertTrue(p.x > lastX && p.x < 540);
            // the curve: x = 100 + 440 t, y = 100 + 160 t (1 - t)
            float t = (p.x - 100) / 440;
            // Worked: a point at x = 320 has t = 0.5, so it must lie within 4 px of y = 100 + 160
            // * 0.25 = 140, the lowest point of the sag.
            assertNear(p.x, 100 + 160 * t * (1 - t), p, 4);
            lastX = p.x;
        }
    }

    @Test
    public void straightTopEdgeGivesNoPoints() {
        ImageDetectorLib detector = new ImageDetectorLib(640, 480);
        detector.setDesHeight(480);

        // The tilted sheet's top edge is a straight line from SHEET[0] to SHEET[1], so nothing
        // bends off it.
        Vector<PointF> points = detector.detectPointsInTopline(picture(640, 480, tiltedSheet()),
                new PointF(SHEET[0][0], SHEET[0][1]), new PointF(SHEET[1][0], SHEET[1][1]));

        assertEquals(0, points.size());
    }

    @Test
    public void rotateBitmapAlwaysGivesANewBitmap() {
        Bitmap source = picture(40, 20, null);
        ImageDetectorLib detector = new ImageDetectorLib();

        // Even an angle of 0 must give a fresh bitmap of the same size, while 90 must swap 40 x 20
        // to 20 x 40.
        Bitmap same = detector.rotateBitmap(source, 0);
        Bitmap turned = detector.rotateBitmap(source, 90);

        assertNotSame(source, same);
        assertEquals(40, same.getWidth());
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
    }

    private static Line line(Point... points) {
        Line line = new Line();
        line.arrPoint = points;
        // numberOfPoint is kept equal to the array's length.
        line.numberOfPoint = points.length;
        return line;
    }

    @Test
    public void slidesOfACurvedPageFillEveryColumnOfTheCombinedImage() {
        // three slides about 257.7, 256.6 and 256.6 wide, whose fractions add up to over a column
        Mat page = new Mat(600, 1000, CvType.CV_8UC1, new Scalar(255));
        // Four points per edge mark out three slides; the page is all 255, so a minimum of 255
        // means no pixel of the combined image holds anything but page white.
        Line top = line(new Point(100, 100), new Point(350.5, 112), new Point(600.3, 108), new Point(850, 100));
        Line bottom = line(new Point(80, 500), new Point(345, 521), new Point(605, 517), new Point(870, 500));

        Mat combined = CropPersectiveLib2.correctPerspectiveImageByPartitionAndCombine(page, top, bottom);

        assertEquals(255, Core.minMaxLoc(combined).minVal, 0);
    }

    /** A 300x200 photo of a plain 200x120 sheet, its top edge's curve point 10 px low. */
    private static CropPerspectiveCurveLib rectangleCrop() {
        Path sheet = new Path();
        sheet.addRect(50, 40, 250, 160, Path.Direction.CW);
        // Corners run top-left, top-right, bottom-left, bottom-right, then the curve point, and
        // the photo's 300 x 200 size is passed too.
        PointF[] corners = { new PointF(50, 40), new PointF(250, 40), new PointF(50, 160), new PointF(250, 160),
                new PointF(150, 50) };
        return new CropPerspectiveCurveLib(picture(300, 200, sheet), corners, 300, 200);
    }

    @Test
    public void curveCropOfARectangleInALargePhotoGivesTheWarpedPhoto() {
        Bitmap crop = rectangleCrop().getBitmapCrop();

        // The crop keeps the photo's 300 px width, and (100, 100), inside the sheet, keeps the
        // sheet's colour.
        assertEquals(300, crop.getWidth());
        assertEquals(Color.rgb(225, 225, 220), crop.getPixel(100, 100));
    }

    @Test
    public void tempCurveCropOfAPhotoGivesTheWarpedPhoto() {
        Bitmap crop = rectangleCrop().getBitmapCropTemp();

        assertEquals(300, crop.getWidth());
        assertEquals(Color.rgb(225, 225, 220), crop.getPixel(100, 100));
    }

    @Test
    public void cornerPickingTakesAnArrayList() {
        // Passes as long as the constructor takes the two-point list and the 100 x 100 size
        // without throwing.
        new CheckIntoEdgeLib(new ArrayList<>(Arrays.asList(new PointF(10, 10), new PointF(90, 90))), 100, 100);
    }
}
