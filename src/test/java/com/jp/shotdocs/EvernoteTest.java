/*
 * Drives the app's Evernote sign-in, sign-out and export flows under Robolectric, against a local
 * cloud and a note store kept in a temporary folder. setUp points the LocalStore directory
 * property into that folder and starts LocalCloud before each test, and tearDown clears the
 * property again. The sign-in tests walk the Settings row to the login WebView and hand the
 * callback URL back to the page's client by hand. The other tests preload the preferences with
 * signIn and then export from multi-select or view mode. They check the reported message, the
 * notes the store holds and the Evernote column of the document's database row. Two tests run code
 * while the test holds the LocalStore class lock, to see the upload survive a screen restart or a
 * former upload's timeout.
 */
package com.jp.shotdocs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evernote.edam.local.LocalStore;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.util.EDAMUtil;
import com.jp.shotdocs.cloud.LocalCloud;
import com.jp.shotdocs.libs.AppPreferencesLib;
import com.jp.shotdocs.libs.DataSQLLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Settings' Evernote row signs in (OAuth through the local cloud) and out; exports make notes. */
public class EvernoteTest extends AppTestBase {
    /**
     * Username the local cloud signs in as, which the Settings row and the user store must report
     * back.
     */
    private static final String USER = "alice";
    /**
     * Note store URL that signIn saves; the sign-in test checks that the app saves this same
     * value.
     */
    private static final String NOTE_STORE = "https://www.evernote.com/shard/s1/notestore";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Each test gets its own store directory inside the temporary folder, so tokens and notes
        // from one test are not visible to the next.
        System.setProperty(LocalStore.DIR_PROPERTY, new File(tmp.getRoot(), "evernote").getPath());
        LocalCloud.start(new File(tmp.getRoot(), "cloud"));
    }

    @After
    public void tearDown() {
        // Clearing the property keeps this test's temporary path from reaching later tests in the
        // same JVM.
        System.clearProperty(LocalStore.DIR_PROPERTY);
    }

    /** Stores what a completed sign-in stores, with this token. */
    private void signIn(String token) {
        // Writes all five values a finished sign-in saves, so export and sign-out tests can skip
        // the OAuth page.
        AppPreferencesLib prefs = new AppPreferencesLib(context());
        prefs.saveEvernoteAuthToken(token);
        prefs.saveEvernoteNoteStoreUrl(NOTE_STORE);
        prefs.saveEvernoteWebApiUrlPrefix("https://www.evernote.com/shard/s1/");
        prefs.saveEvernoteUserID(1);
        prefs.saveEvernoteUsername(USER);
    }

    private TextView settingsName() {
        // Settings' Evernote info text: the username when signed in, the btn_no_setting string
        // when signed out.
        return (TextView) current().findViewById(R.id.txt_info_evernote);
    }

    private WebView pageAskedFor(int id) {
        // Polls up to 40 times, settling before each try, until the WebView with this id has been
        // asked to load a URL, and returns it. fail throws, so the null return below is never
        // reached.
        for (int i = 0; i < 40; i++) {
            settle();
            WebView web = (WebView) current().findViewById(id);
            if (shadowOf(web).getLastLoadedUrl() != null) {
                return web;
            }
        }
        fail("no page asked for");
        return null;
    }

    /** Settings' Evernote row; its sign-in page calls back, with no verifier when the user declines. */
    private void passSignInPage(boolean declined) throws Exception {
        startApp();
        click(R.id.btn_setting);
        click(R.id.btn_setting_evernote);
        // The Settings row opens the login screen when no one is signed in.
        assertTrue(current() instanceof EvernoteLoginAct);
        WebView web = pageAskedFor(R.id.webview_evernote);
        // LocalCloud answers the authorization URL the page loaded with the callback URL for USER.
        String callback = LocalCloud.evernoteSignIn(shadowOf(web).getLastLoadedUrl(), USER);
        if (declined) {
            // Cutting at "&oauth_verifier" drops the verifier and everything after it, which is
            // how a decline is sent.
            callback = callback.substring(0, callback.indexOf("&oauth_verifier"));
        }
        // Calling onPageFinished directly hands the callback to the app's WebViewClient as if the
        // page had gone there.
        shadowOf(web).getWebViewClient().onPageFinished(web, callback);
        // Settles up to 20 times until Settings is back on top. The loop ends quietly either way,
        // so the callers' assertions catch a screen that never returns.
        for (int i = 0; i < 20 && !(current() instanceof SettingAct); i++) {
            settle();
        }
    }

    @Test
    public void settingsEvernoteRowSignsIn() throws Exception {
        passSignInPage(false);
        assertEquals(USER, settingsName().getText().toString());
        AppPreferencesLib prefs = new AppPreferencesLib(context());
        assertEquals(NOTE_STORE, prefs.getEvernoteNoteStoreUrl());
        // Asking the user store who owns the saved token shows that the app kept a token the store
        // really issued to USER, not just some string.
        assertEquals(USER, new com.evernote.edam.userstore.UserStore.Client(null).getUser(prefs.getEvernoteAuthToken()).getUsername());
    }

    @Test
    public void aDeclinedSignInGoesBackToSettingsSignedOut() throws Exception {
        passSignInPage(true);
        assertTrue(current() instanceof SettingAct);
        assertEquals(context().getString(R.string.btn_no_setting), settingsName().getText().toString());
    }

    @Test
    public void settingsEvernoteRowSignsOut() throws Exception {
        // issueToken registers the token with the local store, so later store calls accept it.
        signIn(LocalStore.issueToken(USER));
        startApp();
        click(R.id.btn_setting);
        click(R.id.btn_setting_evernote);
        // When someone is already signed in, the row opens an account screen showing the username
        // instead of the login page.
        assertEquals(USER, ((TextView) current().findViewById(R.id.editUserName)).getText().toString());
        click(R.id.logout_cancel);
        // Signing out loads a page in R.id.webview; finishing that page by hand completes the
        // sign-out.
        WebView web = pageAskedFor(R.id.webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        settle();
        assertEquals(context().getString(R.string.btn_no_setting), settingsName().getText().toString());
        // Signed out, the token reads back as an empty string and the user ID as 0.
        assertEquals("", new AppPreferencesLib(context()).getEvernoteAuthToken());
        assertEquals(0, new AppPreferencesLib(context()).getEvernoteUserID());
    }

    private String evernote(String file) {
        DataSQLLib data = new DataSQLLib(context());
        // Column 4 of the document's row, found through the event ID of its display file; the
        // tests expect it non-null after an Evernote upload and null after a failed one.
        String value = data.getItemByKey(data.getEventId(file)).get(4);
        data.close();
        return value;
    }

    /** The user's notes whose title has the word, each checked to be in the app's notebook with its image. */
    private List<Note> notes(String token, String word) throws Exception {
        NoteStore.Client store = new NoteStore.Client(null);
        // Only the first notebook is checked, and it must carry the app's notebook name.
        Notebook notebook = store.listNotebooks(token).get(0);
        assertEquals("SHOT DOCS_Android", notebook.getName());
        NoteFilter filter = new NoteFilter();
        filter.setWords(word);
        List<Note> notes = new ArrayList<Note>();
        // Finds up to 100 notes matching the word; each note is fetched with its content and
        // resource data, the two true flags.
        for (NoteMetadata found : store.findNotesMetadata(token, filter, 0, 100, null).getNotes()) {
            Note note = store.getNote(token, found.getGuid(), true, true, false, false);
            assertEquals(notebook.getGuid(), note.getNotebookGuid());
            Resource image = note.getResources().get(0);
            assertEquals("image/jpeg", image.getMime());
            // The stored body hash must equal the hash recomputed from the image bytes.
            assertArrayEquals(image.getData().getBodyHash(), EDAMUtil.hash(new ByteArrayInputStream(image.getData().getBody())));
            // The note's content must reference the image by that hash in hex, which is how a note
            // body embeds an attached resource.
            assertTrue(note.getContent().contains(EDAMUtil.bytesToHex(image.getData().getBodyHash())));
            notes.add(note);
        }
        return notes;
    }

    @Test
    public void multiSelectExportsOneNotePerDocument() throws Exception {
        // Two documents with different times and colours, so the two exported notes cannot be
        // mistaken for one another.
        putDocument(1000L, "26/12/01  09:00", 0xFF3366CC);
        putDocument(2000L, "26/12/02  09:00", 0xFFCC6633);
        String token = LocalStore.issueToken(USER);
        signIn(token);
        startApp();
        openMultiSelectExport();

        assertEquals(context().getString(R.string.upload_evernote_success), exportTo(R.string.upload_to_evernote, "Trip"));
        List<Note> notes = notes(token, "Trip");
        assertEquals(2, notes.size());
        for (Note note : notes) {
            // Each title is the entered title, an underscore and more text, ending in .JPG.
            assertTrue(note.getTitle(), note.getTitle().matches("Trip_.*\\.JPG"));
        }
        // Both rows get their Evernote column set, one per exported document.
        assertNotNull(evernote("1000_display.JPGG"));
        assertNotNull(evernote("2000_display.JPGG"));
    }

    private void openMultiSelectSignedIn() throws Exception {
        putDocument(1000L, "26/12/01  09:00", 0xFF3366CC);
        signIn(LocalStore.issueToken(USER));
        startApp();
        openMultiSelectExport();
    }

    /** Picks Evernote in the export menu and enters the title; the upload waits at the store while meanwhile runs. */
    private void exportHeldAtTheStore(String title, Runnable meanwhile) {
        // The export menu is the latest dialog; choosing Evernote there opens the title dialog
        // read below.
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context().getString(R.string.upload_to_evernote)).performClick();
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtUploadTitle)).setText(title);
        // meanwhile runs inside this synchronized block, so everything it does happens before the
        // LocalStore class lock is released.
        synchronized (LocalStore.class) {
            ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
            meanwhile.run();
        }
    }

    /** The message the screen reports next. */
    private String report() {
        // Settles up to 20 times until the latest dialog holds an error_message view, then returns
        // its text. Success messages arrive in the same view, as the tests compare it with
        // upload_evernote_success.
        for (int i = 0; i < 20 && ShadowDialog.getLatestDialog().findViewById(R.id.error_message) == null; i++) {
            settle();
        }
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message);
        assertNotNull("no report", message);
        return message.getText().toString();
    }

    @Test
    public void aListUploadStillReportsAfterTheScreenStopsAndStartsAgain() throws Exception {
        openMultiSelectSignedIn();
        // The screen goes off and on again during the upload.
        exportHeldAtTheStore("Trip", () -> {
            // The activity is paused, stopped, restarted and resumed while the upload is still
            // held.
            controller.pause().stop();
            controller.restart().resume();
            settle();
        });
        assertEquals(context().getString(R.string.upload_evernote_success), report());
    }

    @Test
    public void aFormerListUploadsTimeoutLeavesTheNextOneAlone() throws Exception {
        openMultiSelectSignedIn();
        assertEquals(context().getString(R.string.upload_evernote_success), exportTo(R.string.upload_to_evernote, "One"));
        // The first upload's timeout, a minute for one document, falls during the second one.
        long timeout = System.currentTimeMillis() + 60 * 1000;
        // Dismisses the first report, then reopens the export menu for a second upload.
        press(R.id.btnOk);
        click(R.id.btnExport);
        exportHeldAtTheStore("Two", () -> {
            // Settles until half a second past that deadline, e.g. from now T until T + 60500 ms,
            // so any timer the first upload left behind fires while the second is held.
            while (System.currentTimeMillis() < timeout + 500) {
                settle();
            }
        });
        assertEquals(context().getString(R.string.upload_evernote_success), report());
    }

    private void openViewModeSignedIn(String token) throws Exception {
        String path = putDocument(1000L, "26/12/01  09:00", 0xFF3366CC);
        signIn(token);
        startApp();
        openViewModeExport(path);
    }

    @Test
    public void viewModeExportsTheDocumentAsANote() throws Exception {
        String token = LocalStore.issueToken(USER);
        openViewModeSignedIn(token);
        assertEquals(context().getString(R.string.upload_evernote_success), exportTo(R.string.upload_to_evernote, "Note"));
        List<Note> notes = notes(token, "Note_");
        assertEquals(1, notes.size());
        assertTrue(notes.get(0).getTitle(), notes.get(0).getTitle().matches("Note_.*\\.JPG"));
        assertNotNull(evernote("1000_display.JPGG"));
    }

    @Test
    public void aTokenTheServiceDoesNotKnowReportsTheErrorAndLeavesTheRow() throws Exception {
        // A token the local store never issued; the export must report fail_upload_evernote and
        // leave column 4 null.
        openViewModeSignedIn("S=s1:U=1:H=revoked");
        assertEquals(context().getString(R.string.fail_upload_evernote), exportTo(R.string.upload_to_evernote, "Note"));
        assertNull(evernote("1000_display.JPGG"));
    }
}
