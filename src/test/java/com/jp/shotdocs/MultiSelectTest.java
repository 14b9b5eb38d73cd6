/*
 * Covers the multi-select grid reached from the home screen's check button. openGrid stores
 * documents with increasing ids and distinct colours, then opens the grid. cell maps a document
 * index to its row and column view, selected reads a cell's check image, and counter parses the
 * number after the selection label. Tests select and filter cells, delete, export as a password
 * zip, mail and save to the gallery, checking files, database rows, started intents and dialog
 * messages. Grid order is newest first, so index 0 is the document with the highest id.
 */
package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.presenter.ZipPresenter;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** Multi-select (issue 6): the home screen's check button, the grid and what its buttons do. */
public class MultiSelectTest extends AppTestBase {
    /** Documents 1000, 2000, ... (count of them), then the grid from the home screen. */
    private void openGrid(int count) throws Exception {
        for (int i = 1; i <= count; i++) {
            // Document i gets id i*1000 and a colour of opaque black plus i*0x203040, e.g. i=2
            // gives 0xFF406080, so each document looks different.
            putDocument(i * 1000L, "26/12/0" + i + "  09:00", 0xFF000000 | (i * 0x203040));
        }
        startApp();
        click(R.id.btn_check);
        // The grid screen is recognised by the id of the current child.
        assertEquals("ImagesSelectionAct", currentId());
    }

    /** The grid cell of document n (newest first, three to a row): "left", "mid" or "right". */
    private View cell(int index) {
        ListView grid = (ListView) current().findViewById(R.id.gridImages);
        // The list is laid out by hand at 480 x 2000 so it creates its row views; without a layout
        // it has no children to return.
        grid.layout(0, 0, 480, 2000);
        // Three cells per row: index 5 is row 1 with column 2, "right"; the first visible position
        // is subtracted because getChildAt counts only visible rows.
        View row = grid.getChildAt(index / 3 - grid.getFirstVisiblePosition());
        int[] ids = {R.id.left, R.id.mid, R.id.right};
        return row.findViewById(ids[index % 3]);
    }

    /** The count the counter shows after its label. */
    private int counter() {
        String text = ((TextView) current().findViewById(R.id.textSelection)).getText().toString();
        assertTrue(text.startsWith(context().getString(R.string.Selection)));
        // The count is whatever follows the label, e.g. the label then "2" gives 2; the assert
        // before fails first if the label changed.
        return Integer.parseInt(text.substring(context().getString(R.string.Selection).length()));
    }

    private void tapCell(int index) {
        cell(index).performClick();
        settle();
    }

    private boolean selected(int index) {
        // A cell counts as selected when its check image is visible.
        return cell(index).findViewById(R.id.imgThumb).getVisibility() == View.VISIBLE;
    }

    private String dialogMessage() {
        // Reads the message view of the most recent dialog, which the app's error dialogs share.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message)).getText().toString();
    }

    @Test
    public void selectsAndUnselectsCellsAndAll() throws Exception {
        openGrid(4);
        assertEquals(0, counter());
        tapCell(0);
        // Indexes 0 and 3 are the newest and the oldest of the four documents.
        tapCell(3);
        assertEquals(2, counter());
        assertTrue(selected(0));
        assertFalse(selected(1));
        tapCell(0);
        assertEquals(1, counter());
        assertFalse(selected(0));
        // Select all covers every cell, four here, whatever was toggled before; unselect all
        // clears them again.
        click(R.id.btnSelectAll);
        assertEquals(4, counter());
        assertTrue(selected(2));
        click(R.id.btnUnSelectAll);
        assertEquals(0, counter());
        assertFalse(selected(3));
    }

    @Test
    public void filtersBySentOrUnsentForEachService() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("namedropbox", "dropper")
                .putString("email", "user@example.com").putString("evernote_user_name", "noter").commit();
        DataSQLLib data = new DataSQLLib(context());
        putDocument(1000L, "26/12/01  09:00", 0xFF3366CC);
        putDocument(2000L, "26/12/02  09:00", 0xFF33CC66);
        putDocument(3000L, "26/12/03  09:00", 0xFFCC6633);
        putDocument(4000L, "26/12/04  09:00", 0xFF6633CC);
        // Each document is marked sent to one service by which date slot is filled: 4000 the
        // first, 3000 the second, 2000 the third, 1000 the fourth.
        data.addEvent("4000_display.JPGG", 0, 0, null, "26/12/05  10:00", null, null, null, false);
        data.addEvent("3000_display.JPGG", 0, 0, null, null, "26/12/05  10:00", null, null, false);
        data.addEvent("2000_display.JPGG", 0, 0, null, null, null, "26/12/05  10:00", null, false);
        data.addEvent("1000_display.JPGG", 0, 0, null, null, null, null, "26/12/05  10:00", false);
        data.close();
        startApp();
        click(R.id.btn_check);

        // Sent to Dropbox (4000, cell 0), Evernote (3000), Drive (2000), zip mail (1000).
        int[] sent = {R.id.btnSent2, R.id.btnSent1, R.id.btnSent3, R.id.btnSent4};
        int[] unsent = {R.id.btnUnSent2, R.id.btnUnSent1, R.id.btnUnSent3, R.id.btnUnSent4};
        // For each service, the sent filter selects only the document sent there, which sits at
        // grid index service since 4000 is newest; the unsent filter then selects the other three.
        for (int service = 0; service < 4; service++) {
            // The condition panel is reopened before each filter is pressed.
            click(R.id.btnCondition);
            press(sent[service]);
            assertEquals(1, counter());
            for (int i = 0; i < 4; i++) {
                assertEquals(i == service, selected(i));
            }
            click(R.id.btnCondition);
            press(unsent[service]);
            assertEquals(3, counter());
            assertFalse(selected(service));
        }
    }

    @Test
    public void deletesTheSelectedDocuments() throws Exception {
        openGrid(3);
        // With three documents newest first, cells 0 and 2 are documents 3000 and 1000.
        tapCell(0);
        tapCell(2);
        click(R.id.btnDelete);
        choose(context().getString(R.string.delete_selected_document));
        assertEquals(0, counter());
        DataSQLLib data = new DataSQLLib(context());
        // Each deleted id loses its full, thumbnail and display files and its row (getEventId
        // returns 0), while 2000 keeps a positive id.
        for (long gone : new long[]{3000, 1000}) {
            assertFalse(new File(dataFolder(), gone + "_full.JPGG").exists());
            assertFalse(new File(dataFolder(), gone + "_thump.JPGG").exists());
            assertFalse(new File(dataFolder(), gone + "_display.JPGG").exists());
            assertEquals(0, data.getEventId(gone + "_display.JPGG"));
        }
        assertTrue(data.getEventId("2000_display.JPGG") > 0);
        data.close();
        // Only one document remains at cell 0, so cell 1 is hidden.
        assertEquals(View.INVISIBLE, cell(1).getVisibility());

        back();
        assertEquals("HomeListAct", currentId());
        ListView list = (ListView) current().findViewById(R.id.main_list_view);
        // Home's list counts data rows only, without its headers and footers.
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
    }

    @Test
    public void exportsTheSelectionAsAPasswordZipAndWarnsPastTheSizeLimit() throws Exception {
        installMailApp();
        openGrid(3);
        tapCell(0);
        tapCell(1);
        click(R.id.btnExport);
        choose(context().getString(R.string.send_da1));
        press(R.id.btnOk);
        File zip = new File(((Uri) mailChooserTarget().getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(zip.getName().endsWith(".sdn"));
        byte[] bytes = Files.readAllBytes(zip.toPath());
        // The exported file begins with 's' where a zip begins with "PK", so a copy with those two
        // bytes restored is opened with ZIP_PASSWORD; it must hold two entries, one per selected
        // cell, and extract.
        assertEquals('s', bytes[0]);
        bytes[0] = 'P';
        bytes[1] = 'K';
        File plain = new File(context().getCacheDir(), "plain.zip");
        Files.write(plain.toPath(), bytes);
        ZipFile opened = new ZipFile(plain);
        opened.setPassword(ZipPresenter.ZIP_PASSWORD);
        assertEquals(2, opened.getFileHeaders().size());
        opened.extractAll(context().getCacheDir().getPath());

        // A full image far past the limit once compressed.
        Bitmap noise = Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[2000 * 2000];
        Random random = new Random(1);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        noise.setPixels(pixels, 0, 2000, 0, 0, 2000, 2000);
        try (FileOutputStream out = new FileOutputStream(new File(dataFolder(), "2000_full.JPGG"))) {
            noise.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        click(R.id.btnExport);
        choose(context().getString(R.string.send_da1));
        // Settles up to 30 times while a progress dialog is still the latest, so the export can
        // finish before the error message is read.
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            settle();
        }
        assertEquals(context().getString(R.string.limit_error_content), dialogMessage());
        // Past the limit, no mail intent is started.
        assertTrue(shadowOf((Application) context()).getNextStartedActivity() == null);
    }

    @Test
    public void mailsAtMostFiveAndSavesToTheCameraRoll() throws Exception {
        installMailApp();
        openGrid(6);
        click(R.id.btnSelectAll);
        click(R.id.btnExport);
        choose(context().getString(R.string.send_mail));
        // Six selected documents are over the mail limit, so an error dialog shows instead of a
        // mail.
        assertEquals(context().getString(R.string.error_send_item_limit), dialogMessage());
        press(R.id.btnOk);

        // Tapping cell 5 unselects one, leaving five, all attached as existing files.
        tapCell(5);
        click(R.id.btnExport);
        choose(context().getString(R.string.send_mail));
        ArrayList<Uri> attached = mailChooserTarget().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(5, attached.size());
        for (Uri uri : attached) {
            assertTrue(new File(uri.getPath()).exists());
        }

        click(R.id.btnUnSelectAll);
        tapCell(0);
        tapCell(1);
        click(R.id.btnExport);
        choose(context().getString(R.string.save_in_gallery));
        // Gallery saves show up as inserts in the shadow content resolver: one per selected cell,
        // each on EXTERNAL_CONTENT_URI with a non-empty file directly in SDCARD_FOLDER_SAVE.
        List<ShadowContentResolver.InsertStatement> rows = shadowOf(context().getContentResolver()).getInsertStatements();
        assertEquals(2, rows.size());
        for (ShadowContentResolver.InsertStatement row : rows) {
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getUri());
            File saved = new File(row.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
            assertEquals(new File(ConfigLib.SDCARD_FOLDER_SAVE), saved.getParentFile());
            assertTrue(saved.length() > 0);
        }
    }

    @Test
    public void saysSoWhenNothingIsSelected() throws Exception {
        openGrid(2);
        // With nothing selected, export and delete each show please_select, the documents' files
        // stay and no activity is started.
        click(R.id.btnExport);
        assertEquals(context().getString(R.string.please_select), dialogMessage());
        press(R.id.btnOk);
        click(R.id.btnDelete);
        assertEquals(context().getString(R.string.please_select), dialogMessage());
        press(R.id.btnOk);
        assertTrue(new File(dataFolder(), "1000_display.JPGG").exists());
        assertTrue(shadowOf((Application) context()).getNextStartedActivity() == null);
    }
}
