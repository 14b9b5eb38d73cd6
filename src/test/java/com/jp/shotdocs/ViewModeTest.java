/*
 * Drives view mode through the app's screens: each test stores documents with putDocument, starts
 * the app, opens the newest one from the home list, and then works the view-mode buttons with
 * click, press, choose and back. The checks read back the image files in dataFolder(), named
 * millis_kind.JPGG, and the rows DataSQLLib keeps under each display file's name. Touches are
 * built by hand as MotionEvents and sent straight to a view, so gallery swipes, pinch zoom, taps
 * and crop-frame drags run through the views' own touch handling.
 */
package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.gi.GestureImageView;
import com.jp.shotdocs.presenter.ZipPresenter;
import com.jp.shotdocs.views.CropImageViewer;
import com.jp.shotdocs.views.CustomGallery;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** View mode (issue 5): a document opened from the home list, and what its buttons do. */
public class ViewModeTest extends AppTestBase {
    /** Two documents; the home list's preview (the newest) opens view mode. */
    private ViewModeAct openNewest() throws Exception {
        // The millis become the files' name prefix (see file()) and the date text is what the info
        // line shows; 2000 is the later of the two, so it is the newest, the one the preview
        // opens.
        putDocument(1000L, "26/12/01  09:00", 0xFF3366CC);
        putDocument(2000L, "26/12/02  10:30", 0xFFCC6633);
        startApp();
        click(R.id.main_img_view);
        assertEquals("ViewModeAct", currentId());
        return (ViewModeAct) current();
    }

    /**
     * Names one stored image of a document: kind is full, display or thump, as in
     * 2000_display.JPGG.
     */
    private File file(long millis, String kind) {
        return new File(dataFolder(), millis + "_" + kind + ".JPGG");
    }

    /** Feeds view one gesture: actions[i] with the fingers at points[i] (x, y pairs), 20 ms apart. */
    private void gesture(View view, int[] actions, float[][] points) {
        // Every event of the gesture shares this down time and event i is stamped 20 ms after it,
        // so the first event, the DOWN, carries the down time itself.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // Each row of points holds one x, y pair per finger, so {140, 200, 180, 200} is two
            // fingers; pointer ids run 0 to n-1, so a finger keeps its id from event to event.
            int n = points[i].length / 2;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int p = 0; p < n; p++) {
                props[p] = new MotionEvent.PointerProperties();
                props[p].id = p;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = points[i][2 * p];
                coords[p].y = points[i][2 * p + 1];
            }
            // The trailing arguments give no meta or button state, precision 1, and zero device,
            // edge flags, source and flags; dispatchTouchEvent hands the event to the view as a
            // touch on it would.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * i, actions[i], n, props, coords,
                    0, 0, 1, 1, 0, 0, 0, 0));
        }
        settle();
    }

    /** Two fingers spread apart on view: zooms in. */
    private void spread(View view) {
        // Or-ing 1 shifted by ACTION_POINTER_INDEX_SHIFT into POINTER_DOWN and POINTER_UP marks
        // the second finger, index 1, as the one going down or up. The fingers start 40 px apart,
        // then 120, then 200, always centred on x = 160, so their distance grows five times.
        int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        gesture(view, new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << second),
                        MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                        MotionEvent.ACTION_POINTER_UP | (1 << second), MotionEvent.ACTION_UP},
                new float[][]{{140, 200}, {140, 200, 180, 200}, {100, 200, 220, 200}, {60, 200, 260, 200},
                        {60, 200, 260, 200}, {60, 200}});
    }

    private void tap(View view) {
        // Down and up at one spot 20 ms apart with no move in between, which the gallery takes as
        // a tap.
        gesture(view, new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP},
                new float[][]{{160, 200}, {160, 200}});
    }

    @Test
    public void showsFullScreenSwipesZoomsAndTapTogglesTheBars() throws Exception {
        ViewModeAct vm = openNewest();
        CustomGallery gallery = (CustomGallery) vm.findViewById(R.id.galaryviewmode);
        View header = vm.findViewById(R.id.viewmod_header);
        View footer = vm.findViewById(R.id.viewmode_booter);
        // The preview opened the newest document, so the gallery starts on 2000's display image
        // and the info line shows 2000's date.
        assertTrue(((String) gallery.getSelectedItem()).endsWith("2000_display.JPGG"));
        assertEquals("26/12/02  10:30", ((TextView) vm.findViewById(R.id.viewmode_text_info)).getText().toString());

        // The bars also hide themselves after 4 s of real time: a tap turns them whichever way
        // they are.
        int shown = header.getVisibility();
        tap(gallery);
        assertEquals(shown == View.VISIBLE ? View.INVISIBLE : View.VISIBLE, header.getVisibility());
        assertEquals(header.getVisibility(), footer.getVisibility());
        tap(gallery);
        assertEquals(shown, header.getVisibility());

        // A drag from right to left, 280 px over three events, moves the gallery on to the older
        // document, 1000, and the info line follows it.
        gesture(gallery, new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP}, new float[][]{{300, 200}, {200, 200}, {100, 200}, {20, 200}});
        assertTrue(((String) gallery.getSelectedItem()).endsWith("1000_display.JPGG"));
        assertEquals("26/12/01  09:00", ((TextView) vm.findViewById(R.id.viewmode_text_info)).getText().toString());

        // The selected view is the image being shown; it starts fitted to the screen, and after
        // the spread it is zoomed, so isFixScreen turns false.
        GestureImageView image = (GestureImageView) gallery.getSelectedView();
        assertTrue(image.isFixScreen());
        spread(gallery);
        assertFalse(image.isFixScreen());
    }

    @Test
    public void brightnessAndRotateRewriteTheImagesAndKeepTheValues() throws Exception {
        openNewest();
        // The bytes are read before the change so the test can tell that choosing a brightness
        // rewrote both the display and the thump file.
        byte[] display = Files.readAllBytes(file(2000, "display").toPath());
        byte[] thumb = Files.readAllBytes(file(2000, "thump").toPath());

        click(R.id.viewmod_btn_brightnes);
        assertEquals(View.VISIBLE, current().findViewById(R.id.viewmode_layout_bright_adjust).getVisibility());
        click(R.id.adjust6);
        DataSQLLib data = new DataSQLLib(context());
        assertEquals(6, data.getEventBrightness("2000_display.JPGG"));
        assertFalse(Arrays.equals(display, Files.readAllBytes(file(2000, "display").toPath())));
        assertFalse(Arrays.equals(thumb, Files.readAllBytes(file(2000, "thump").toPath())));

        // Rotating stores 90 degrees next to the brightness, which must stay 6, and rewrites the
        // display image a quarter turn, so the portrait picture comes back wider than tall.
        click(R.id.viewmodt_btn_rotate);
        assertEquals(90f, data.getEventRotate("2000_display.JPGG"), 0f);
        assertEquals(6, data.getEventBrightness("2000_display.JPGG"));
        Bitmap rotated = BitmapFactory.decodeFile(file(2000, "display").getPath());
        assertTrue(rotated.getWidth() > rotated.getHeight());
        data.close();
    }

    @Test
    public void infoShowsTheCreationAndExportDates() throws Exception {
        putDocument(3000L, "26/12/03  08:15", 0xFF33CC66);
        DataSQLLib data = new DataSQLLib(context());
        // A row for 3000 with only two export dates given and the others null; the info panel
        // below must show two export rows and hide the other two.
        data.addEvent("3000_display.JPGG", 0, 0, null, "26/12/04  11:00", null, null, "26/12/05  12:00", false);
        data.close();
        // The app starts only after the row is written, and 3000 is now the newest document, so it
        // is the one the preview opens.
        startApp();
        click(R.id.main_img_view);

        click(R.id.viewmode_info);
        ViewModeAct vm = (ViewModeAct) current();
        assertEquals(View.VISIBLE, vm.findViewById(R.id.viewmode_header_info).getVisibility());
        assertEquals("26/12/03  08:15", ((TextView) vm.findViewById(R.id.info_date_create_date)).getText().toString());
        assertEquals(View.VISIBLE, vm.findViewById(R.id.info_export_dropbox_layout).getVisibility());
        assertEquals("26/12/04  11:00", ((TextView) vm.findViewById(R.id.info_export_dropbox_date)).getText().toString());
        assertEquals(View.VISIBLE, vm.findViewById(R.id.info_export_da_layout).getVisibility());
        assertEquals(View.GONE, vm.findViewById(R.id.info_export_evernote_layout).getVisibility());
        assertEquals(View.GONE, vm.findViewById(R.id.info_export_drive_layout).getVisibility());

        click(R.id.viewmode_btn_info_ok);
        assertEquals(View.INVISIBLE, vm.findViewById(R.id.viewmode_header_info).getVisibility());
    }

    @Test
    public void infoResetsTheZoomedImageShown() throws Exception {
        ViewModeAct vm = openNewest();
        CustomGallery gallery = (CustomGallery) vm.findViewById(R.id.galaryviewmode);
        GestureImageView image = (GestureImageView) gallery.getSelectedView();
        spread(gallery);
        assertFalse(image.isFixScreen());
        click(R.id.viewmode_info);
        assertTrue(image.isFixScreen());
    }

    /** Crops off the top left and saves through the crop menu. */
    private void crop(int option) {
        click(R.id.viewmod_btn_crop);
        View cropper = current().findViewById(R.id.cropImageView);
        assertEquals(View.VISIBLE, cropper.getVisibility());
        // 300x400 shown 240x320 at (40, 75) on the 320x470 screen: the corner moves 60 px in.
        gesture(cropper, new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP}, new float[][]{{40, 75}, {42, 77}, {100, 135}, {100, 135}});
        // After the drag, crop OK ends the frame editing and the save button opens a menu; option
        // picks its item, save as new or overwrite, by its text.
        click(R.id.viewmode_btn_crop_ok);
        click(R.id.viewmode_btn_croped_save);
        choose(context().getString(option));
    }

    @Test
    public void cropSavesAsANewDocumentOrOverwrites() throws Exception {
        openNewest();
        // The export menu closed with Back leaves the crop menu its own items.
        click(R.id.viewmod_btn_export);
        // The export dialog that was just opened is dismissed with Back, so nothing is chosen from
        // it.
        ShadowDialog.getLatestDialog().onBackPressed();
        settle();
        crop(R.string.crop_photo_save_as);
        assertEquals("HomeListAct", currentId());
        assertTrue(file(2000, "display").exists());
        // Save as kept 2000's files, and the copy gets a name of its own; newDocument finds it,
        // and it has a row.
        String copy = newDocument();
        Bitmap cropped = BitmapFactory.decodeFile(new File(dataFolder(), copy + "_full.JPGG").getPath());
        // The corner moved 60 screen px, which is 75 picture px at the 0.8 scale of 240 over 300,
        // so the copy is about 225 x 325.
        assertTrue(cropped.getWidth() < 300 && cropped.getHeight() < 400);
        DataSQLLib data = new DataSQLLib(context());
        assertTrue(data.getEventId(copy + "_display.JPGG") > 0);

        // The copy is now the newest, so the preview opens it and the overwrite acts on it: its
        // display file and row go away, and exactly one other new document takes their place.
        click(R.id.main_img_view);
        crop(R.string.crop_photo_save_overwrite);
        assertEquals("HomeListAct", currentId());
        assertFalse(new File(dataFolder(), copy + "_display.JPGG").exists());
        assertEquals(0, data.getEventId(copy + "_display.JPGG"));
        String overwritten = newDocument();
        assertTrue(data.getEventId(overwritten + "_display.JPGG") > 0);
        data.close();
    }

    @Test
    public void backLeavesCropModeForTheGallery() throws Exception {
        ViewModeAct vm = openNewest();
        click(R.id.viewmod_btn_crop);
        // Back in crop mode keeps the activity: the gallery shows again and the crop view hides.
        back();
        assertEquals("ViewModeAct", currentId());
        assertEquals(View.VISIBLE, vm.findViewById(R.id.galaryviewmode).getVisibility());
        assertEquals(View.INVISIBLE, vm.findViewById(R.id.cropImageView).getVisibility());
    }

    /** The crop frame pulled by its middle past the picture's right edge stops there, keeping its size. */
    @Test
    public void theCropFrameDraggedPastTheEdgeKeepsItsSize() throws Exception {
        openNewest();
        click(R.id.viewmod_btn_crop);
        CropImageViewer cropper = (CropImageViewer) current().findViewById(R.id.cropImageView);
        int[] drag = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // The same drag as in crop puts the frame's top-left at (100, 135) on screen, so the frame
        // runs to the picture's bottom-right corner at (280, 395).
        gesture(cropper, drag, new float[][]{{40, 75}, {42, 77}, {100, 135}, {100, 135}});
        float width = cropper.crop().width();
        // (190, 265) is the frame's middle, and a 102 px move right would put its right side at
        // 382, past the picture's edge at 280, so the frame must stop with its right at 300
        // picture px and its width unchanged.
        gesture(cropper, drag, new float[][]{{190, 265}, {192, 265}, {292, 265}, {292, 265}});
        assertEquals(width, cropper.crop().width(), 0.5f);
        assertEquals(300, cropper.crop().right, 0.5f);
    }

    /** The one document besides the two put in place. */
    private String newDocument() {
        // There is one display file per document, so this lists every document except the two put
        // in place; exactly one must remain, and stripping the suffix gives its millis prefix.
        String[] displays = dataFolder().list((dir, name) -> name.endsWith("_display.JPGG")
                && !name.startsWith("1000_") && !name.startsWith("2000_"));
        assertEquals(1, displays.length);
        return displays[0].replace("_display.JPGG", "");
    }

    @Test
    public void deleteRemovesTheFilesAndTheRow() throws Exception {
        openNewest();
        click(R.id.viewmode_btn_delete);
        // Delete asks first, and btnOk confirms.
        press(R.id.btnOk);
        assertEquals("HomeListAct", currentId());
        // All three images of 2000 go while 1000's stay, and getEventId answers 0 once the row is
        // gone.
        for (String kind : new String[]{"full", "display", "thump"}) {
            assertFalse(file(2000, kind).exists());
        }
        assertTrue(file(1000, "display").exists());
        DataSQLLib data = new DataSQLLib(context());
        assertEquals(0, data.getEventId("2000_display.JPGG"));
        data.close();
    }

    @Test
    public void exportsAZipAMailAndToTheCameraRoll() throws Exception {
        installMailApp();
        openNewest();

        click(R.id.viewmod_btn_export);
        choose(context().getString(R.string.send_da1));
        press(R.id.btnOk);
        // The zip reaches the mail intent as a file Uri whose path names a .sdn file in ZIP_PATH.
        File zip = new File(((Uri) mailChooserTarget().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(zip.getName().endsWith(".sdn"));
        assertEquals(new File(ConfigLib.ZIP_PATH), zip.getParentFile());
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // The file starts with s and d where a zip has its PK signature; writing a copy with PK
        // put back lets zip4j open it as an ordinary zip, encrypted and holding one entry.
        assertEquals('s', bytes[0]);
        assertEquals('d', bytes[1]);
        File plain = new File(context().getCacheDir(), "plain.zip");
        bytes[0] = 'P';
        bytes[1] = 'K';
        Files.write(plain.toPath(), bytes);
        ZipFile opened = new ZipFile(plain);
        assertTrue(opened.isEncrypted());
        opened.setPassword(ZipPresenter.ZIP_PASSWORD);
        assertEquals(1, opened.getFileHeaders().size());
        opened.extractAll(context().getCacheDir().getPath());
        DataSQLLib data = new DataSQLLib(context());
        assertTrue(data.getItemByKey(data.getEventId("2000_display.JPGG")).get(8) != null);
        data.close();

        click(R.id.viewmod_btn_export);
        choose(context().getString(R.string.export_send_mail));
        // The mail send attaches the picture as a one-item Uri list in EXTRA_STREAM, and that file
        // exists.
        ArrayList<Uri> attached = mailChooserTarget().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attached.size());
        assertTrue(new File(attached.get(0).getPath()).exists());

        click(R.id.viewmod_btn_export);
        choose(context().getString(R.string.export_save_camera_roll));
        // Robolectric's content resolver records each insert; the first one is taken as the
        // camera-roll entry, and its DATA column gives where the picture was written.
        ContentValues row = shadowOf(context().getContentResolver()).getInsertStatements().get(0).getContentValues();
        File saved = new File(row.getAsString(MediaStore.Images.ImageColumns.DATA));
        assertEquals(new File(ConfigLib.SDCARD_FOLDER_SAVE), saved.getParentFile());
        assertTrue(saved.getPath().contains("/DCIM/SHOTDOCS/") && saved.length() > 0);
    }
}
