/*
 * Exercises the home list screen: the screen the app starts on, row order and count, the info view
 * and how-to dialog, preview by tap, delete by long press, a refused picked image, the gallery
 * button, and how the list bounces back after an overscroll pull. Tests add documents with
 * putDocument, start the app and drive views with touch events built by hand. Row counts leave out
 * the list's header and footer views. The pull tests also check that the list's height and any
 * timer threads return to how they were.
 */
package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.views.HorizontalPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class HomeTest extends AppTestBase {

    private ListView list() {
        return (ListView) current().findViewById(R.id.main_list_view);
    }

    /** The list's row views hold the adapter's rows after a header. */
    private View row(int position) {
        ListView list = list();
        // Laying out at 480 by 2000 makes the row views exist. The index skips headers and
        // scrolled-off rows: with one header and nothing scrolled, position 1 is child 2.
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    private void press(View row, boolean hold) {
        long down = SystemClock.uptimeMillis();
        // With hold true only ACTION_DOWN is sent, leaving the finger down through settle;
        // otherwise ACTION_UP follows 50 ms later as a tap.
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        if (!hold) {
            row.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        settle();
    }

    @Test
    public void startsOnTheHomeListWithInfoAndHowToAndLeavesOnBack() throws Exception {
        putDocument(1000L, "older", 0xFF3366CC);
        putDocument(2000L, "newer", 0xFFCC6633);
        startApp();

        assertTrue(current() instanceof HomeListAct);
        // Adapter count minus headers and footers gives the two documents.
        assertEquals(2, list().getAdapter().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount());
        // Rows are newest first, so the first row after the header is the 2000 document's
        // thumbnail.
        assertTrue(((String) list().getItemAtPosition(list().getHeaderViewsCount())).contains("2000_thump"));

        click(R.id.btn_info);
        assertEquals(View.VISIBLE, current().findViewById(R.id.layout_webview_info).getVisibility());
        Dialog howTo = ShadowDialog.getLatestDialog();
        assertTrue(howTo.isShowing());
        ((HorizontalPager) howTo.findViewById(R.id.horizontalpager)).setCurrentScreen(3, false);
        settle();
        ImageView dot3 = (ImageView) howTo.findViewById(R.id.im_page3);
        assertEquals(R.drawable.paging_on, shadowOf(dot3.getBackground()).getCreatedFromResId());
        howTo.findViewById(R.id.imclose).performClick();
        settle();
        assertFalse(howTo.isShowing());

        // The first back hides the info view; the second finishes MainAct.
        back();
        assertEquals(View.INVISIBLE, current().findViewById(R.id.layout_webview_info).getVisibility());
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void tapPreviewsAndLongPressDeletesADocument() throws Exception {
        String older = putDocument(1000L, "older", 0xFF3366CC);
        putDocument(2000L, "newer", 0xFFCC6633);
        startApp();

        // Since rows are newest first, row 1 is the older document.
        press(row(1), false);
        assertEquals(older, HomeListAct.selectedImagePath);

        press(row(1), true);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btnOk).performClick();
        settle();

        // Deleting removes the full, display and thumbnail files of document 1000 only.
        for (String kind : new String[]{"full", "display", "thump"}) {
            assertFalse(new File(dataFolder(), "1000_" + kind + ".JPGG").exists());
        }
        assertTrue(new File(dataFolder(), "2000_display.JPGG").exists());
        DataSQLLib data = new DataSQLLib(context());
        // getEventId returns 0 for a file name with no database row.
        assertEquals(0, data.getEventId("1000_display.JPGG"));
        assertTrue(data.getEventId("2000_display.JPGG") > 0);
        assertEquals(1, list().getAdapter().getCount() - list().getHeaderViewsCount() - list().getFooterViewsCount());
    }

    @Test
    public void aPickedImageWithoutAPathIsRefused() throws Exception {
        startApp();
        ((HomeListAct) current()).onActivityResult(HomeListAct.SELECT_PICTURE, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        assertEquals(context().getString(R.string.file_not_exit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theGalleryButtonWorksAfterATapOnTheEmptyMainImage() throws Exception {
        startApp();
        // Tapping the main image while no document is shown leaves the app on HomeListAct.
        click(R.id.main_img_view);
        assertEquals("HomeListAct", currentId());
        click(R.id.btn_galery);
        assertEquals("ImportImageAct", currentId());
    }

    /** A finger pulls the list down 90 px below its rows and lets go; the list bounces back. */
    private void pullAndRelease(View list) {
        long down = SystemClock.uptimeMillis();
        // Down at y 300, move to y 390, up at y 390: a 90 px downward drag within 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, 10, 390, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, 10, 390, 0));
        settle();
    }

    @Test
    public void aPulledListBouncesBackToItsHeightAndEndsItsTimers() throws Exception {
        putDocument(1000L, "older", 0xFF3366CC);
        startApp();
        // Timer threads present before the pull. Any new one still alive afterwards is printed in
        // the failure message.
        Set<Thread> before = timerThreads();
        pullAndRelease(list());
        // The bounce must restore the height to MATCH_PARENT.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, list().getLayoutParams().height);
        Set<Thread> left = timerThreads();
        left.removeAll(before);
        assertTrue(String.valueOf(left), left.isEmpty());
    }

    @Test
    public void onSonyPhonesAPulledListBouncesBackToItsHeight() throws Exception {
        // With this build model the screen uses main_list_view_over, so that view is the one
        // pulled.
        ShadowBuild.setModel("SO-03D");
        putDocument(1000L, "older", 0xFF3366CC);
        startApp();
        View list = current().findViewById(R.id.main_list_view_over);
        pullAndRelease(list);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, list.getLayoutParams().height);
    }
}
