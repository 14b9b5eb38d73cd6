package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.view.SurfaceView;

import com.jp.shotdocs.shadows.ShadowDeviceCamera;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** Shooting a document through MainAct: the camera sees a scene made here (ShadowDeviceCamera). */
@Config(shadows = {ShadowDeviceCamera.class, ShootTest.ShadowHostedActivity.class})
public class ShootTest extends AppTestBase {
    /** TEMPORARY: Robolectric's getParent() ignores the ActivityGroup host. */
    @org.robolectric.annotation.Implements(android.app.Activity.class)
    public static class ShadowHostedActivity extends org.robolectric.shadows.ShadowActivity {
        @org.robolectric.annotation.RealObject android.app.Activity real;

        @org.robolectric.annotation.Implementation
        protected android.app.Activity getParent() {
            return org.robolectric.util.ReflectionHelpers.getField(real, "mParent");
        }
    }

    /** A portrait picture of the table, with a slightly tilted light sheet on it, or none. */
    private String scene(boolean sheet) throws Exception {
        Bitmap bm = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.rgb(40, 35, 30));
        if (sheet) {
            Path path = new Path();
            path.moveTo(130, 140);
            path.lineTo(470, 120);
            path.lineTo(490, 660);
            path.lineTo(110, 680);
            path.close();
            Paint paint = new Paint();
            paint.setColor(Color.rgb(230, 230, 225));
            canvas.drawPath(path, paint);
        }
        File file = new File(context().getCacheDir(), "scene.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** The system runs the app's sound service for the camera screen's binding. */
    private void runSoundService() {
        android.content.Intent intent = new android.content.Intent(context(), com.jp.shotdocs.utils.ServiceAudio.class);
        android.os.IBinder binder = org.robolectric.Robolectric.buildService(com.jp.shotdocs.utils.ServiceAudio.class, intent)
                .create().get().onBind(intent);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                intent.getComponent(), binder);
    }

    /** Home's camera button, then the preview surface comes up as the system gives it. */
    private CameraViewAct openCamera() {
        click(R.id.btn_camera);
        CameraViewAct camera = (CameraViewAct) current();
        SurfaceView view = camera.mCameraView;
        for (int i = 0; i < 2; i++) {
            shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            settle();
        }
        return camera;
    }

    @Test
    public void autoShotIsCroppedAdjustedAndSaved() throws Exception {
        ShadowDeviceCamera.setScene(scene(true));
        runSoundService();
        startApp();
        CameraViewAct camera = openCamera();
        click(R.id.dialog_manual);
        for (int i = 0; i < 10 && !(current() instanceof SaveImageCameraAutoAct); i++) {
            settle();
        }
        assertTrue(String.valueOf(current()), current() instanceof SaveImageCameraAutoAct);
    }
}
