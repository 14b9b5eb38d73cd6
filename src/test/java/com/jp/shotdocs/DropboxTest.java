/*
 * Checks the Dropbox sign-in, sign-out and upload paths against LocalCloud, which setUp starts
 * over a fresh temporary folder before each test. setUp also clears DropboxHelper's static
 * instance, so no test sees a helper built with an earlier test's token. A sign-in is either
 * driven through the SDK's AuthActivity and the local sign-in page, or faked by writing the
 * preferences a finished sign-in writes. Uploads go through the export dialogs of multi-select and
 * view mode. They are checked as files in the cloud folder and as the date column of each
 * document's row.
 */
package com.jp.shotdocs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.jp.shotdocs.cloud.LocalCloud;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.DropboxHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Settings' Dropbox row signs in (the SDK's OAuth) and out; exports upload to the local cloud. */
public class DropboxTest extends AppTestBase {
    /**
     * The same name is given to the sign-in page and stored with the token, and the settings row
     * is expected to show it.
     */
    private static final String NAME = "Taro Yamada";
    /**
     * Cloud folder the app's uploads land in, checked by uploads().
     */
    private static final String FOLDER = "/Apps/SHOT DOCS_Android/";
    /** The shooting date the app keeps in a document's row; uploads are named from it. */
    private static final String SHOT = "26/12/17 09:30";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        LocalCloud.start(tmp.getRoot());
        // A new process starts without the helper a former run made.
        Field instance = DropboxHelper.class.getDeclaredField("instance");
        // The field is private and static, so reflection is the only way to reset it.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Stores what a completed sign-in stores, with this token. */
    private void signIn(String token) {
        // commit writes synchronously, so startApp already sees the signed-in state.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(DropboxHelper.KEY_ACCESS_TOKEN_DROPBOX, token)
                .putString(DropboxHelper.KEY_USERNAME_DROPBOX, NAME).commit();
    }

    /** A token the server knows, as its sign-in page gives it. */
    private String knownToken() {
        // The redirect carries the token in its oauth_token_secret parameter, the same one the
        // sign-in test expects to find stored.
        String redirect = LocalCloud.dropboxSignIn("https://www.dropbox.com/1/connect?k=KEY&state=s", NAME);
        return Uri.parse(redirect).getQueryParameter("oauth_token_secret");
    }

    private String settingsName() {
        return ((TextView) current().findViewById(R.id.txt_info_dropbox)).getText().toString();
    }

    private String token() {
        return PreferenceManager.getDefaultSharedPreferences(context())
                .getString(DropboxHelper.KEY_ACCESS_TOKEN_DROPBOX, null);
    }

    @Test
    public void settingsDropboxRowSignsIn() throws Exception {
        startApp();
        click(R.id.btn_setting);
        click(R.id.btn_setting_dropbox);
        // The SDK's AuthActivity opens the sign-in page; the user signs in there and the page
        // redirects back to the app's db-<key> scheme.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Robolectric only records started intents, so the test builds AuthActivity itself from
        // the recorded one.
        assertEquals(AuthActivity.class.getName(), start.getComponent().getClassName());
        // MainAct is paused while AuthActivity is in front, and resumed after it finishes, when
        // the settings row is expected to refresh.
        controller.pause();
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, start).setup();
        settle();
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The browser intent's data is the sign-in URL, and the local cloud answers it with the
        // redirect that comes back to the app.
        Uri redirect = Uri.parse(LocalCloud.dropboxSignIn(page.getDataString(), NAME));
        auth.newIntent(new Intent(Intent.ACTION_VIEW, redirect));
        assertTrue(auth.get().isFinishing());
        controller.resume();
        // The name may appear only after background work, so the loop settles up to ten times.
        for (int i = 0; i < 10 && !NAME.equals(settingsName()); i++) {
            settle();
        }
        assertEquals(NAME, settingsName());
        assertEquals(NAME, DropboxHelper.getInstance(context()).getUserName());
        assertEquals(redirect.getQueryParameter("oauth_token_secret"), token());
    }

    @Test
    public void settingsDropboxRowSignsOutAndTheAppStillNavigates() throws Exception {
        signIn(knownToken());
        startApp();
        click(R.id.btn_setting);
        click(R.id.btn_setting_dropbox);
        // With a token stored, the row opens the log-out screen instead of AuthActivity, showing
        // the stored name with no progress bar.
        assertTrue(current() instanceof WebViewDropBoxAct);
        assertEquals(NAME, ((TextView) current().findViewById(R.id.dropbox_logout_username)).getText().toString());
        assertFalse(current().findViewById(R.id.progBar).isShown());
        click(R.id.dropbox_logout_cancel);
        // The log-out page finishes loading.
        WebView web = (WebView) current().findViewById(R.id.webview_dropbox);
        // The shadow WebView loads no pages, so the test calls onPageFinished itself, which is
        // what completes the log-out.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        settle();
        assertTrue(current() instanceof SettingAct);
        // Afterwards settings shows its placeholder text, and both the stored token and the
        // helper's user name are cleared.
        assertEquals(context().getString(R.string.btn_no_setting), settingsName());
        assertNull(token());
        assertNull(DropboxHelper.getInstance(context()).getUserName());
        back();
        assertTrue(current() instanceof HomeListAct);
    }

    @Test
    public void theLogOutViewLetsTheUserGoBack() throws Exception {
        signIn(knownToken());
        // flg set to true opens the screen in its log-out form.
        Intent logout = new Intent(context(), WebViewDropBoxAct.class).putExtra("flg", true);
        WebViewDropBoxAct screen = Robolectric.buildActivity(WebViewDropBoxAct.class, logout).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    private String dropboxDate(String file) {
        DataSQLLib data = new DataSQLLib(context());
        // Index 3 of the row holds the upload date; the last test expects it to stay null when the
        // upload fails.
        String value = data.getItemByKey(data.getEventId(file)).get(3);
        data.close();
        return value;
    }

    /** The uploaded files whose name starts with the title, each the app's upload of a display image. */
    private String[] uploads(String title) {
        // list returns null when the folder does not exist, for example when nothing was ever
        // uploaded.
        String[] names = LocalCloud.dropboxFile(FOLDER).list((dir, name) -> name.startsWith(title + "_"));
        return names == null ? new String[0] : names;
    }

    @Test
    public void multiSelectUploadsTheSelectedDocuments() throws Exception {
        // Both documents share SHOT, so their uploaded names can differ only in the two final
        // digits the pattern leaves open.
        putDocument(1000L, SHOT, 0xFF3366CC);
        putDocument(2000L, SHOT, 0xFFCC6633);
        signIn(knownToken());
        startApp();
        openMultiSelectExport();

        assertEquals(context().getString(R.string.upload_dropbox_success), exportTo(R.string.upload_to_dropbox, "Trip"));
        String[] names = uploads("Trip");
        assertEquals(2, names.length);
        for (String name : names) {
            // The shooting date becomes dashes and an underscore: "26/12/17 09:30" turns into
            // "26-12-17_09-30-", followed by two digits and .JPG.
            assertTrue(name, name.matches("Trip_26-12-17_09-30-\\d\\d\\.JPG"));
            byte[] jpeg = Files.readAllBytes(new File(LocalCloud.dropboxFile(FOLDER), name).toPath());
            // FF D8 is the JPEG start-of-image marker, so each upload is a JPEG file.
            assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
        }
        // After an upload, the row keeps a date and a time separated by two spaces.
        assertTrue(dropboxDate("1000_display.JPGG").matches("\\d\\d/\\d\\d/\\d\\d  \\d\\d:\\d\\d"));
        assertTrue(dropboxDate("2000_display.JPGG").matches("\\d\\d/\\d\\d/\\d\\d  \\d\\d:\\d\\d"));
        ListView grid = (ListView) current().findViewById(R.id.gridImages);
        // Multi-select shows one of two lists, and the test checks whichever is visible.
        if (grid.getVisibility() != View.VISIBLE) {
            grid = (ListView) current().findViewById(R.id.gridImagesOver);
        }
        // The test lays the list out by hand so that row views exist; the first row holds both
        // documents, in its left and mid cells.
        grid.layout(0, 0, 480, 2000);
        View row = grid.getChildAt(0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.left).findViewById(R.id.icon_dropbox).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.mid).findViewById(R.id.icon_dropbox).getVisibility());
    }

    private void openViewModeSignedIn(String token) throws Exception {
        String path = putDocument(1000L, SHOT, 0xFF3366CC);
        signIn(token);
        startApp();
        openViewModeExport(path);
    }

    @Test
    public void viewModeUploadsTheDocument() throws Exception {
        openViewModeSignedIn(knownToken());
        assertEquals(context().getString(R.string.upload_dropbox_success), exportTo(R.string.upload_to_dropbox, "Doc"));
        String[] names = uploads("Doc");
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches("Doc_26-12-17_09-30-\\d\\d\\.JPG"));
        assertTrue(dropboxDate("1000_display.JPGG").matches("\\d\\d/\\d\\d/\\d\\d  \\d\\d:\\d\\d"));
    }

    @Test
    public void anUploadTheServerRefusesReportsTheErrorAndLeavesTheRow() throws Exception {
        // The local cloud never issued this token, so it refuses the upload.
        openViewModeSignedIn("revoked");
        assertEquals(context().getString(R.string.fail_upload_dropbox), exportTo(R.string.upload_to_dropbox, "Doc"));
        assertEquals(0, uploads("Doc").length);
        // After a refused upload the date column stays empty.
        assertNull(dropboxDate("1000_display.JPGG"));
    }
}
