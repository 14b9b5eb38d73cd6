// Stands in for the device's camera (android.hardware.Camera) in tests: Robolectric's ShadowCamera
// keeps the camera's state; this adds what the lens and sensor give, both made from one image file
// (the scene the phone, held upright, is pointed at): preview frames (NV21, in the sensor's
// landscape orientation, a frame every 100 ms on the main looper while the preview runs) and the
// JPEG of a picture at the chosen picture size.
package com.jp.shotdocs.shadows;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static String scene;

    @RealObject private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean streaming;

    /** The image file the camera sees from now on; null: the lens sees nothing (no frames). */
    public static void setScene(String imageFile) {
        scene = imageFile;
    }

    @Resetter
    public static void reset() {
        scene = null;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (!streaming) {
            streaming = true;
            handler.postDelayed(this::frame, 100);
        }
    }

    private void frame() {
        if (!isPreviewing() || isReleased()) {
            streaming = false;
            return;
        }
        if (scene != null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            invokePreviewCallback(nv21(sensorImage(size.width, size.height)));
        }
        handler.postDelayed(this::frame, 100);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
            Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPictureSize();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sensorImage(size.width, size.height).compress(Bitmap.CompressFormat.JPEG, 95, out);
        handler.post(() -> {
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(out.toByteArray(), camera);
            }
        });
    }

    /** The scene as the sensor (turned a quarter left of the upright phone) sees it. */
    private static Bitmap sensorImage(int width, int height) {
        Bitmap source = BitmapFactory.decodeFile(scene);
        Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        matrix.postScale((float) width / source.getHeight(), (float) height / source.getWidth());
        Bitmap image = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return image.getWidth() == width && image.getHeight() == height ? image
                : Bitmap.createScaledBitmap(image, width, height, true);
    }

    /** YCrCb 4:2:0, a Y plane then interleaved V/U for each 2x2 block (JFIF coefficients). */
    private static byte[] nv21(Bitmap image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[w * h];
        image.getPixels(argb, 0, w, 0, 0, w, h);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * w + x] = (byte) clamp(0.299 * r + 0.587 * g + 0.114 * b);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) clamp(0.5 * r - 0.4187 * g - 0.0813 * b + 128);
                    out[i + 1] = (byte) clamp(-0.1687 * r - 0.3313 * g + 0.5 * b + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }
}
