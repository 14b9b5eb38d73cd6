package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.shadows.ShadowDeviceCamera;
import com.jp.shotdocs.shadows.ShadowYuvImageJpeg;
import com.jp.shotdocs.utils.ServiceAudio;
import com.jp.shotdocs.views.AdjustView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** Shooting a document through MainAct: the camera sees a scene made here (ShadowDeviceCamera). */
@Config(shadows = {ShadowDeviceCamera.class, ShadowYuvImageJpeg.class, ShootTest.ShadowHostedActivity.class})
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

    /** A portrait picture of a dark table, with a slightly tilted light sheet on it, or bare. */
    private String scene(String name, boolean sheet) throws Exception {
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
        File file = new File(context().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Starts the app with the system running its sound service for the camera screen to bind. */
    private void start() {
        Intent intent = new Intent(context(), ServiceAudio.class);
        ServiceAudio service = Robolectric.buildService(ServiceAudio.class, intent).create().get();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        startApp();
    }

    /** Home's camera button; the preview surface comes up, as the system gives it, at the view's size. */
    private CameraViewAct openCamera() {
        click(R.id.btn_camera);
        CameraViewAct camera = (CameraViewAct) current();
        SurfaceView view = camera.mCameraView;
        for (int i = 0; i < 2; i++) {
            shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            settle();
        }
        click(R.id.dialog_manual);
        return camera;
    }

    private void waitFor(Class<?> screen) {
        for (int i = 0; i < 10 && !screen.isInstance(current()); i++) {
            settle();
        }
        assertTrue(String.valueOf(current()), screen.isInstance(current()));
        settle();
    }

    /** A user's tap: a bar that hid itself is brought back by tapping the picture first. */
    private void tap(int id) {
        View view = current().findViewById(id);
        if (!view.isShown()) {
            current().findViewById(R.id.image_adjust_save).performClick();
        }
        assertTrue(view.isShown() && view.isEnabled());
        click(id);
    }

    /** The home list's first document, with its three files and its row; returns its full picture. */
    private Bitmap topDocument() {
        assertTrue(String.valueOf(current()), current() instanceof HomeListAct);
        ListView list = (ListView) current().findViewById(R.id.main_list_view);
        String name = new File((String) list.getItemAtPosition(list.getHeaderViewsCount())).getName().replace("_thump.JPGG", "");
        for (String kind : new String[]{"full", "display", "thump"}) {
            assertTrue(kind, new File(dataFolder(), name + "_" + kind + ".JPGG").exists());
        }
        assertTrue(new DataSQLLib(context()).getEventId(name + "_display.JPGG") > 0);
        return BitmapFactory.decodeFile(new File(dataFolder(), name + "_full.JPGG").getPath());
    }

    /** The sheet alone was kept: the picture's corners are light, not the dark table. */
    private void assertCroppedToSheet(Bitmap picture) {
        int w = picture.getWidth() - 1, h = picture.getHeight() - 1;
        for (int[] p : new int[][]{{w / 10, h / 10}, {w * 9 / 10, h / 10}, {w * 9 / 10, h * 9 / 10}, {w / 10, h * 9 / 10}}) {
            assertTrue(Color.red(picture.getPixel(p[0], p[1])) > 150);
        }
    }

    @Test
    public void aSheetInViewIsShotByItselfAdjustedAndSaved() throws Exception {
        ShadowDeviceCamera.setScene(scene("sheet", true));
        start();
        openCamera();
        waitFor(SaveImageCameraAutoAct.class);
        tap(R.id.btn_retake);
        assertTrue(current() instanceof CameraViewAct);

        openCameraAgain();
        waitFor(SaveImageCameraAutoAct.class);
        tap(R.id.btn_adjust_right);
        assertEquals(View.VISIBLE, current().findViewById(R.id.image_adjust_right).getVisibility());
        tap(R.id.btn_adjust_left);
        assertEquals(View.VISIBLE, current().findViewById(R.id.image_adjust_left).getVisibility());
        tap(R.id.btn_readjust);
        assertTrue(current() instanceof AdjustImageCameraAutoAct);
        click(R.id.btn_adjust);
        assertTrue(String.valueOf(current()), current() instanceof SaveImageCameraAutoAct);
        tap(R.id.btn_save_camera);
        waitFor(HomeListAct.class);
        assertCroppedToSheet(topDocument());
    }

    @Test
    public void theShutterShootsAndTheDraggedOutlineIsCroppedAndSaved() throws Exception {
        ShadowDeviceCamera.setScene(scene("table", false));
        start();
        openCamera();
        assertTrue(current().findViewById(R.id.camera_btn_take).isEnabled());
        ShadowDeviceCamera.setScene(scene("sheet", true));
        click(R.id.camera_btn_take);
        waitFor(AdjustImageAct.class);

        AdjustView outline = (AdjustView) current().findViewById(R.id.adjustView);
        PointF corner = new PointF(outline.getPointListRed().get(0).x, outline.getPointListRed().get(0).y);
        long t = SystemClock.uptimeMillis();
        outline.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, corner.x, corner.y, 0));
        outline.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, corner.x + 6, corner.y + 6, 0));
        outline.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, corner.x + 6, corner.y + 6, 0));
        assertEquals(corner.x + 6, outline.getPointListRed().get(0).x, 0.5f);
        click(R.id.btn_adjust);
        waitFor(SaveImageCameraAct.class);
        tap(R.id.btn_save_camera);
        waitFor(HomeListAct.class);
        assertCroppedToSheet(topDocument());
    }

    @Test
    public void framesWithoutADocumentTakeNothing() throws Exception {
        ShadowDeviceCamera.setScene(scene("table", false));
        start();
        CameraViewAct camera = openCamera();
        settle();
        settle();
        assertTrue(current() == camera);
        assertTrue(camera.findViewById(R.id.camera_btn_take).isEnabled());
        android.widget.GridView gauge = (android.widget.GridView) camera.findViewById(R.id.camera_pro_green_gridview);
        for (int i = 1; i < gauge.getChildCount(); i++) {
            assertEquals(View.INVISIBLE, gauge.getChildAt(i).getVisibility());
        }
        assertFalse(new File(dataFolder(), "image_temp.JPGG").exists());
    }

    private void openCameraAgain() {
        SurfaceView view = ((CameraViewAct) current()).mCameraView;
        for (int i = 0; i < 2; i++) {
            shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            settle();
        }
    }
}
