/*
 * Shoots documents through the camera screen, with ShadowDeviceCamera showing a picture made by
 * scene: a dark table, bare or with a tilted light sheet. openCamera opens the camera, raises the
 * preview surface through surfaceUp and closes the first-time manual; tap brings a hidden bar back
 * before clicking. Tests follow auto and shutter shots through adjust and save to the home list,
 * where assertCroppedToSheet checks that only the sheet was kept. Others cover lost storage, a
 * turn during the save, timer threads over pause and resume, and the camera's state as the surface
 * comes or goes.
 */
package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;

import com.jp.shotdocs.shadows.ShadowDeviceCamera;
import com.jp.shotdocs.views.AdjustView;
import com.jp.shotdocs.views.CameraView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Set;

/** Shooting a document through MainAct: the camera sees a scene made here (ShadowDeviceCamera). */
@Config(shadows = ShadowDeviceCamera.class)
public class ShootTest extends AppTestBase {
    /** A portrait picture of a dark table, with a slightly tilted light sheet on it, or bare. */
    private String scene(String name, boolean sheet) throws Exception {
        Bitmap bm = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.rgb(40, 35, 30));
        if (sheet) {
            // The corners 130,140 / 470,120 / 490,660 / 110,680 tilt the sheet a little; it is 340
            // to 380 wide and 540 tall, near 370 x 540.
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
            // PNG is lossless, so the camera sees exactly 40 and 230 red.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** Home's camera button, then a tap closes the first-time manual (with a sheet in view, the auto shot may already have moved on). */
    private Activity openCamera() {
        click(R.id.btn_camera);
        surfaceUp();
        click(R.id.dialog_manual);
        return current();
    }

    /** The preview surface comes up as the system gives it: at the view's size, and again once laid out. */
    private void surfaceUp() {
        SurfaceView view = ((CameraViewAct) current()).mCameraView;
        // surfaceChanged is sent twice at the view's current size, settling after each, like a
        // surface reported again once laid out.
        for (int i = 0; i < 2; i++) {
            shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            settle();
        }
    }

    /** A user's tap: a bar that hid itself is brought back by tapping the picture first. */
    private void tap(int id) {
        View view = current().findViewById(id);
        // A hidden target is brought back by tapping image_adjust_save; it must then be shown and
        // enabled before the click.
        if (!view.isShown()) {
            current().findViewById(R.id.image_adjust_save).performClick();
        }
        assertTrue(view.isShown() && view.isEnabled());
        click(id);
    }

    /** The sheet alone was kept, whole (about 370 x 540): the picture's corners are light, not the dark table. */
    private void assertCroppedToSheet(Bitmap picture) {
        // Height over width must be 1.47 within 0.06, e.g. 540 / 370 = 1.46, while the whole 600 x
        // 800 picture would give 1.33 and fail.
        assertEquals(1.47, (double) picture.getHeight() / picture.getWidth(), 0.06);
        int w = picture.getWidth() - 1, h = picture.getHeight() - 1;
        // Points a tenth in from each corner must have red above 150: the sheet's 230, not the
        // table's 40.
        for (int[] p : new int[][]{{w / 10, h / 10}, {w * 9 / 10, h / 10}, {w * 9 / 10, h * 9 / 10}, {w / 10, h * 9 / 10}}) {
            assertTrue(Color.red(picture.getPixel(p[0], p[1])) > 150);
        }
    }

    @Test
    public void aSheetInViewIsShotByItselfAdjustedAndSaved() throws Exception {
        ShadowDeviceCamera.setScene(scene("sheet", true));
        startApp();
        openCamera();
        // With a sheet in view the camera shoots by itself and opens the auto save screen.
        waitFor(SaveImageCameraAutoAct.class);
        // Retake returns to the camera, whose surface must be raised again before the next auto
        // shot.
        tap(R.id.btn_retake);
        assertTrue(current() instanceof CameraViewAct);

        surfaceUp();
        waitFor(SaveImageCameraAutoAct.class);
        tap(R.id.btn_adjust_right);
        // Each adjust button shows its own indicator image.
        assertEquals(View.VISIBLE, current().findViewById(R.id.image_adjust_right).getVisibility());
        tap(R.id.btn_adjust_left);
        assertEquals(View.VISIBLE, current().findViewById(R.id.image_adjust_left).getVisibility());
        tap(R.id.btn_readjust);
        assertTrue(current() instanceof AdjustImageCameraAutoAct);
        click(R.id.btn_adjust);
        // The current activity's name is the failure message.
        assertTrue(String.valueOf(current()), current() instanceof SaveImageCameraAutoAct);
        tap(R.id.btn_save_camera);
        waitFor(HomeListAct.class);
        assertCroppedToSheet(topDocument());
    }

    @Test
    public void theShutterShootsAndTheDraggedOutlineIsCroppedAndSaved() throws Exception {
        ShadowDeviceCamera.setScene(scene("table", false));
        startApp();
        openCamera();
        // The bare table keeps the camera from shooting by itself; the sheet is placed in view
        // only before the shutter.
        assertTrue(current().findViewById(R.id.camera_btn_take).isEnabled());
        ShadowDeviceCamera.setScene(scene("sheet", true));
        click(R.id.camera_btn_take);
        waitFor(AdjustImageAct.class);

        AdjustView outline = (AdjustView) current().findViewById(R.id.adjustView);
        // The found outline's first corner lies more than 10 pixels right of the default outline,
        // showing the sheet was detected.
        assertTrue(outline.getPointListRed().get(0).x > outline.getListNotDetect().get(0).x + 10);
        PointF corner = new PointF(outline.getPointListRed().get(0).x, outline.getPointListRed().get(0).y);
        long t = SystemClock.uptimeMillis();
        // Down on the corner, then move and up 6 pixels right and down, drags it; the corner must
        // follow within half a pixel.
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
        startApp();
        Activity camera = openCamera();
        // Settled twice so any auto shot would have happened; the camera must still be current,
        // with the shutter enabled.
        settle();
        settle();
        assertTrue(current() == camera);
        assertTrue(camera.findViewById(R.id.camera_btn_take).isEnabled());
        GridView gauge = (GridView) camera.findViewById(R.id.camera_pro_green_gridview);
        // Gauge cells from 1 on stay hidden, so the bar never filled.
        for (int i = 1; i < gauge.getChildCount(); i++) {
            assertEquals(View.INVISIBLE, gauge.getChildAt(i).getVisibility());
        }
        assertFalse(new File(dataFolder(), "image_temp.JPGG").exists());
    }

    @Test
    public void pausingAndResumingTheCameraLeavesOneTimerRunning() throws Exception {
        ShadowDeviceCamera.setScene(scene("table", false));
        startApp();
        openCamera();
        // Threads present before three pause and resume cycles are removed from those after; at
        // most one new timer thread may remain.
        Set<Thread> before = timerThreads();
        for (int i = 0; i < 3; i++) {
            controller.pause();
            controller.resume();
            settle();
        }
        Set<Thread> started = timerThreads();
        started.removeAll(before);
        assertTrue(String.valueOf(started), started.size() <= 1);
    }

    /** The camera shoots a sheet in view by itself and shows the shot's save screen. */
    private void autoShot() throws Exception {
        ShadowDeviceCamera.setScene(scene("sheet", true));
        startApp();
        openCamera();
        waitFor(SaveImageCameraAutoAct.class);
    }

    @Test
    public void saveTappedAgainOnceTheStorageIsBackSaves() throws Exception {
        autoShot();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        tap(R.id.btn_save_camera);
        // With storage unmounted, the save only shows the sdcard_not_avaiable toast; a tap after
        // remounting saves.
        assertEquals(context().getString(R.string.sdcard_not_avaiable), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(R.id.btn_save_camera);
        waitFor(HomeListAct.class);
        assertCroppedToSheet(topDocument());
    }

    @Test
    public void theShotStillDrawsWhileItIsSaved() throws Exception {
        autoShot();
        Activity save = current();
        if (!save.findViewById(R.id.btn_save_camera).isShown()) {
            click(R.id.image_adjust_save);
        }
        // Clicked without settling, so the save is still under way.
        save.findViewById(R.id.btn_save_camera).performClick();
        // The saving thread is done once the document's row is in: the screen is drawn before
        // the main thread hears of it.
        awaitSaved();
        // Drawing the save screen at this point must not throw.
        screenshot(save, new File(context().getCacheDir(), "saving.png"));
        waitFor(HomeListAct.class);
        assertCroppedToSheet(topDocument());
    }

    /** Save is tapped and the phone turned while the save runs: the saved sheet heads the home list. */
    private void saveAndTurn() throws Exception {
        if (!current().findViewById(R.id.btn_save_camera).isShown()) {
            current().findViewById(R.id.image_adjust_save).performClick();
        }
        // Clicked directly and turned at once, so the rotation comes while the save runs.
        current().findViewById(R.id.btn_save_camera).performClick();
        turn();
        awaitSaved();
        waitFor(HomeListAct.class);
        assertCroppedToSheet(topDocument());
    }

    @Test
    public void aTurnDuringTheShotsSaveKeepsTheDocument() throws Exception {
        ShadowDeviceCamera.setScene(scene("table", false));
        startApp();
        openCamera();
        ShadowDeviceCamera.setScene(scene("sheet", true));
        click(R.id.camera_btn_take);
        waitFor(AdjustImageAct.class);
        click(R.id.btn_adjust);
        waitFor(SaveImageCameraAct.class);
        saveAndTurn();
    }

    @Test
    public void aTurnDuringTheAutoShotsSaveKeepsTheDocument() throws Exception {
        autoShot();
        saveAndTurn();
    }

    /** Home's camera button with a bare table in view, then the preview surface comes up once. */
    private CameraView cameraWithItsFirstSurface() throws Exception {
        ShadowDeviceCamera.setScene(scene("table", false));
        startApp();
        click(R.id.btn_camera);
        CameraView view = ((CameraViewAct) current()).mCameraView;
        // The surface comes up once, without settling, leaving the camera's start pending for the
        // test that follows.
        shadowOf(view).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        return view;
    }

    @Test
    public void thePreviewRunsOnceTheSurfaceFirstComesUp() throws Exception {
        CameraView view = cameraWithItsFirstSurface();
        settle();
        settle();
        // After settling, the camera is previewing.
        assertTrue(shadowOf(view.mCamera).isPreviewing());
    }

    @Test
    public void leavingBeforeTheCameraOpensLeavesItClosed() throws Exception {
        CameraView view = cameraWithItsFirstSurface();
        ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(view).getFakeSurfaceHolder();
        // The user leaves at once: the screen pauses and its surface goes.
        controller.pause();
        for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
            callback.surfaceDestroyed(surface);
        }
        settle();
        settle();
        assertNull(view.mCamera);
    }
}
