// Stand-in for org.opencv.android.Utils of the OpenCV Android SDK (not served for a desktop JVM):
// real pixel copies between android.graphics.Bitmap and an RGBA Mat through getPixels/setPixels.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /** Fills dst with the bitmap's pixels as an 8-bit, 4-channel RGBA Mat of the same size. */
    public static void bitmapToMat(Bitmap bmp, Mat dst) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] argb = new int[w * h];
        bmp.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0, k = 0; i < argb.length; i++) {
            int c = argb[i];
            rgba[k++] = (byte) (c >> 16);
            rgba[k++] = (byte) (c >> 8);
            rgba[k++] = (byte) c;
            rgba[k++] = (byte) (c >>> 24);
        }
        dst.create(h, w, CvType.CV_8UC4);
        dst.put(0, 0, rgba);
    }

    /**
     * Writes an 8-bit Mat of 1 (grey), 3 (RGB) or 4 (RGBA) channels into bmp, which must have the
     * Mat's size.
     */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int w = mat.cols(), h = mat.rows();
        if (w != bmp.getWidth() || h != bmp.getHeight() || mat.depth() != CvType.CV_8U) {
            throw new IllegalArgumentException("Mat " + mat + " does not fit bitmap " + bmp.getWidth() + "x" + bmp.getHeight());
        }
        Mat rgba = mat;
        if (mat.channels() == 1) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
        }
        byte[] data = new byte[w * h * 4];
        rgba.get(0, 0, data);
        if (rgba != mat) rgba.release();
        int[] argb = new int[w * h];
        for (int i = 0, k = 0; i < argb.length; i++, k += 4) {
            argb[i] = ((data[k + 3] & 0xff) << 24) | ((data[k] & 0xff) << 16)
                    | ((data[k + 1] & 0xff) << 8) | (data[k + 2] & 0xff);
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
    }
}
