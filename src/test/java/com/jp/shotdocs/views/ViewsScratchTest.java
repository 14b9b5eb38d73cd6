package com.jp.shotdocs.views;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jp.shotdocs.libs.gi.GestureImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ViewsScratchTest {
    private static MotionEvent ev(long down, long t, int action, float x, float y) {
        return MotionEvent.obtain(down, t, action, x, y, 0);
    }

    private static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    @Test
    public void pagerSwipe() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        HorizontalPager p = new HorizontalPager(a);
        for (int i = 0; i < 4; i++) p.addView(new ImageView(a));
        a.setContentView(p);
        layout(p, 400, 600);
        final int[] got = {0};
        p.setOnScreenSwitchListener(s -> got[0] = s);
        p.setCurrentScreen(1, false);
        long d = SystemClock.uptimeMillis();
        p.dispatchTouchEvent(ev(d, d, MotionEvent.ACTION_DOWN, 300, 100));
        for (int i = 1; i <= 10; i++) p.dispatchTouchEvent(ev(d, d + i * 30, MotionEvent.ACTION_MOVE, 300 - i * 25, 100));
        p.dispatchTouchEvent(ev(d, d + 330, MotionEvent.ACTION_UP, 50, 100));
        assertEquals(2, got[0]);
        assertEquals(2, p.getCurrentScreen());
        // short slow drag back: stays
        d = SystemClock.uptimeMillis() + 1000;
        p.dispatchTouchEvent(ev(d, d, MotionEvent.ACTION_DOWN, 100, 100));
        for (int i = 1; i <= 10; i++) p.dispatchTouchEvent(ev(d, d + i * 100, MotionEvent.ACTION_MOVE, 100 + i * 5, 100));
        p.dispatchTouchEvent(ev(d, d + 1100, MotionEvent.ACTION_UP, 150, 100));
        assertEquals(2, p.getCurrentScreen());
        // fast flick right: back to 1
        d += 5000;
        p.dispatchTouchEvent(ev(d, d, MotionEvent.ACTION_DOWN, 100, 100));
        for (int i = 1; i <= 5; i++) p.dispatchTouchEvent(ev(d, d + i * 10, MotionEvent.ACTION_MOVE, 100 + i * 20, 100));
        p.dispatchTouchEvent(ev(d, d + 60, MotionEvent.ACTION_UP, 200, 100));
        assertEquals(1, got[0]);
    }

    @Test
    public void adjustDrag() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AdjustView v = new AdjustView(a);
        a.setContentView(v);
        v.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        layout(v, 400, 400);
        ArrayList<PointF> pi = v.getPointImage();
        assertEquals(new PointF(0, 100), pi.get(0));
        assertEquals(new PointF(400, 300), pi.get(2));
        ArrayList<PointF> red = v.getListNotDetect();
        v.setPoint(red, new ArrayList<>(), new ArrayList<>());
        long d = SystemClock.uptimeMillis();
        assertTrue(v.dispatchTouchEvent(ev(d, d, MotionEvent.ACTION_DOWN, 45, 125)));
        v.dispatchTouchEvent(ev(d, d + 20, MotionEvent.ACTION_MOVE, 100, 150));
        v.dispatchTouchEvent(ev(d, d + 40, MotionEvent.ACTION_MOVE, -30, 150));
        v.dispatchTouchEvent(ev(d, d + 60, MotionEvent.ACTION_UP, -30, 150));
        assertEquals(new PointF(0, 150), v.getPointListRed().get(0));
        assertEquals(new PointF(360, 120), v.getPointListRed().get(1));
        v.draw(new android.graphics.Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void gestureImage() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        GestureImageView v = new GestureImageView(a);
        a.setContentView(v);
        v.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        layout(v, 400, 400);
        v.enableProcessTouch();
        GestureImageView.setIsProcessTouch(true);
        final int[] clicks = {0};
        v.setOnClickListener(x -> clicks[0]++);
        assertTrue(v.isFixScreen());
        assertEquals(200, v.getNextPoint().x, 0.01);
        long d = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(ev(d, d, MotionEvent.ACTION_DOWN, 100, 100));
        v.dispatchTouchEvent(ev(d, d + 50, MotionEvent.ACTION_UP, 100, 100));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, clicks[0]);
        // pinch out 2x about (200,200)
        d += 1000;
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        pp[0].id = 0; pp[1].id = 1;
        v.dispatchTouchEvent(ev(d, d, MotionEvent.ACTION_DOWN, 150, 200));
        v.dispatchTouchEvent(two(d, d + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), pp, 150, 250));
        v.dispatchTouchEvent(two(d, d + 20, MotionEvent.ACTION_MOVE, pp, 100, 300));
        assertFalse(v.isFixScreen());
        assertEquals(200, v.getNextPoint().x, 0.5);
        assertEquals(400, v.getBoundingRect().right, 0.5);
        v.dispatchTouchEvent(two(d, d + 30, MotionEvent.ACTION_POINTER_UP | (1 << 8), pp, 100, 300));
        v.dispatchTouchEvent(ev(d, d + 40, MotionEvent.ACTION_MOVE, 150, 200));
        assertEquals(250, v.getNextPoint().x, 0.5);
        v.dispatchTouchEvent(ev(d, d + 60, MotionEvent.ACTION_MOVE, 600, 200));
        assertEquals(400, v.getNextPoint().x, 0.5);
        v.dispatchTouchEvent(ev(d, d + 1000, MotionEvent.ACTION_UP, 600, 200));
        assertEquals(1, clicks[0]);
        v.hardReset();
        assertTrue(v.isFixScreen());
    }

    private static MotionEvent two(long d, long t, int action, MotionEvent.PointerProperties[] pp, float x0, float x1) {
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = x0; pc[0].y = 200; pc[1].x = x1; pc[1].y = 200;
        return MotionEvent.obtain(d, t, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
