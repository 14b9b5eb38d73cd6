/*
 * Drives the gallery-import flow under Robolectric, from the home screen's gallery button to a
 * saved document. galleryPhoto writes a JPEG of a light rectangle on a dark background into the
 * cache and registers MediaStoreProvider under the MediaStore authority, whose query returns that
 * file's path. pick checks that an ACTION_PICK was started for result, takes main through pause,
 * stop and restart, and delivers the picker's answer by reflection. The tests then use menu to
 * choose an import option and follow the screens to the home list, checking the saved document's
 * pixels or ratio, or that the list stayed empty.
 */
package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;



import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;

/** Importing a picture through MainAct: the system's picker is played here, answering as Android does. */
public class ImportTest extends AppTestBase {
    /**
     * MediaStoreProvider ignores the URI it is queried with, so only the authority of this picked
     * image has to match.
     */
    private static final Uri PICKED = Uri.parse("content://media/internal/images/media/7");

    /** The system's MediaStore, as far as the picker's answer needs it: the picked image's path. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; galleryPhoto sets it
         * before registering, and until then a query returns a row holding null.
         */
        static String path;

        @Override public boolean onCreate() { return true; }
        /**
         * Ignores uri, projection, selection and order: each query gets a one-row cursor with a
         * single DATA column, so a lookup of the picked image's file path yields the gallery
         * photo.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A photo in the gallery: a light sheet on a dark table. */
    private void galleryPhoto() throws Exception {
        // A 600 x 800 photo: the rectangle spans 120,130 to 480,670, so a point such as 5,5 or a
        // tenth in from a corner (60,80) is dark table, while the middle is light sheet.
        Bitmap bm = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.rgb(40, 35, 30));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(230, 230, 225));
        canvas.drawRect(120, 130, 480, 670, paint);
        // FileOutputStream does not create folders, hence mkdirs on the DCIM parent first.
        File file = new File(context().getCacheDir(), "DCIM/photo.jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps the red channel close to 40 and 230, well clear of the thresholds
            // 80 and 150 the tests compare with.
            bm.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        MediaStoreProvider.path = file.getPath();
        // With the provider under MediaStore.AUTHORITY, content resolver queries for PICKED reach
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Home's gallery button opens the picker over the app; the user picks (or cancels) and is back. */
    private void pick(boolean cancel) {
        click(R.id.btn_galery);
        Activity importer = current();
        // Taking the next activity started for result from main both proves the gallery button
        // asked for a picker and lets its action be checked.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // main goes behind the picker and comes back before the result arrives, in the order a
        // device uses.
        controller.pause().stop();
        controller.restart();
        // delivered as ActivityThread does, to the child that asked (its id is the result's "who")
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
                ClassParameter.from(String.class, currentId()), ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, cancel ? Activity.RESULT_CANCELED : Activity.RESULT_OK),
                ClassParameter.from(Intent.class, cancel ? null : new Intent().setData(PICKED)),
                ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        // Resumed only after the result has been dispatched, so the result is handled before
        // onResume.
        controller.resume();
        settle();
    }

    /** The import menu's button with this caption. */
    private void menu(int caption) {
        // Every window's root view is searched, since the menu may sit in a window other than the
        // activity's; only a shown button with the caption's text is clicked.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            Button button = button(root, current().getString(caption));
            if (button != null && button.isShown()) {
                button.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no menu item " + current().getString(caption));
    }

    private int documents() {
        ListView list = (ListView) current().findViewById(R.id.main_list_view);
        // Counts only document rows: e.g. an adapter of 3 items with one header and one footer
        // gives 1.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void aPickedPhotoIsAdjustedAndSaved() throws Exception {
        galleryPhoto();
        startApp();
        pick(false);
        // The picked image opens the import screen before any menu choice.
        assertTrue(current() instanceof ImportImageAct);
        menu(R.string.menu_adj);
        waitFor(AdjustImageAct.class);
        click(R.id.btn_adjust);
        waitFor(SaveImageAct.class);
        click(R.id.btn_Save);
        waitFor(HomeListAct.class);
        Bitmap saved = topDocument();
        // A tenth in from the top-left is dark in the gallery photo, so a red value above 150
        // there shows the adjust step cropped to the light sheet.
        assertTrue(Color.red(saved.getPixel(saved.getWidth() / 10, saved.getHeight() / 10)) > 150);
    }

    @Test
    public void aPickedPhotoIsSavedAsItIs() throws Exception {
        galleryPhoto();
        startApp();
        pick(false);
        menu(R.string.menu_save);
        waitFor(HomeListAct.class);
        Bitmap saved = topDocument();
        // Saved as is, the 600:800 ratio (0.75) holds within 0.02 and pixel 5,5 stays dark, so
        // nothing was cropped.
        assertEquals(600f / 800, (float) saved.getWidth() / saved.getHeight(), 0.02f);
        assertTrue(Color.red(saved.getPixel(5, 5)) < 80);
    }

    @Test
    public void aCancelledPickGoesBackWithoutADocument() throws Exception {
        galleryPhoto();
        startApp();
        pick(true);
        waitFor(HomeListAct.class);
        assertEquals(0, documents());
    }

    /** The gallery's photo picked and opened in the adjust screen. */
    private void openAdjust() throws Exception {
        galleryPhoto();
        startApp();
        pick(false);
        menu(R.string.menu_adj);
        waitFor(AdjustImageAct.class);
    }

    @Test
    public void aSaveWithoutStorageCanBeTriedAgain() throws Exception {
        openAdjust();
        click(R.id.btn_adjust);
        waitFor(SaveImageAct.class);
        // With external storage unmounted, the first save tap cannot complete.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        click(R.id.btn_Save);
        // After the failed save, MainAct.mCanCLoseApp must be true and Save still enabled, so a
        // second tap once storage is mounted again can save the document.
        assertTrue(MainAct.mCanCLoseApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(current().findViewById(R.id.btn_Save).isEnabled());
        click(R.id.btn_Save);
        waitFor(HomeListAct.class);
        topDocument();
    }

    @Test
    public void aTurnDuringTheSaveKeepsTheDocument() throws Exception {
        openAdjust();
        click(R.id.btn_adjust);
        waitFor(SaveImageAct.class);
        // performClick is called directly and the screen turned at once, so the rotation happens
        // while the save is under way.
        current().findViewById(R.id.btn_Save).performClick();
        turn();
        awaitSaved();
        waitFor(HomeListAct.class);
        topDocument();
    }
}
