/*
 * Drives Google sign-in, sign-out and Drive export flows under Robolectric. setUp sets system
 * properties for the account email that sign-in yields and for the directory DriveApi writes into
 * under a temporary folder, and tearDown clears both. Settings' Google row has MainAct start
 * GoogleActivity; openGoogle builds that activity from the started intent, and backFrom tears it
 * down and resumes MainAct. Export tests check the reported message, the files in the app folder,
 * column 5 of the document's database row and the Google marks on screen. Failure cases make the
 * app folder or the drive directory unusable, or give the document no parseable date.
 */
package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.drive.DriveApi;
import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.libs.GoogleDriveHelper;
import com.jp.shotdocs.utils.GenerateCodeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

/** Settings' Google row signs in and out; exports upload to the Drive stand-in's folder. */
public class GoogleTest extends AppTestBase {
    private static final String EMAIL = "ann@mail.jp";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty(SignInHubActivity.EMAIL_PROPERTY, EMAIL);
        System.setProperty(DriveApi.DIR_PROPERTY, new File(tmp.getRoot(), "drive").getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty(SignInHubActivity.EMAIL_PROPERTY);
        System.clearProperty(DriveApi.DIR_PROPERTY);
    }

    /**
     * Folder under the drive directory where exported files land, named like the Evernote
     * notebook.
     */
    private File appFolder() {
        return new File(tmp.getRoot(), "drive/SHOT DOCS_Android");
    }

    /** Taps Settings' Google row and runs the GoogleActivity that MainAct starts. */
    private ActivityController<GoogleActivity> openGoogle() {
        click(R.id.btn_setting_google);
        // Robolectric does not launch started activities itself, so the intent is taken from
        // MainAct and built by hand. MainAct is paused and stopped first, as it would be behind
        // the new screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(GoogleActivity.class.getName(), started.getComponent().getClassName());
        controller.pause().stop();
        ActivityController<GoogleActivity> google = Robolectric.buildActivity(GoogleActivity.class, started).setup();
        settle();
        return google;
    }

    /** Finishes the Google screen and returns to MainAct, which resumes the settings screen. */
    private void backFrom(ActivityController<GoogleActivity> google) {
        // GoogleActivity must have finished itself before it is destroyed and MainAct is brought
        // back.
        assertTrue(google.get().isFinishing());
        google.pause().stop().destroy();
        controller.restart().resume();
        settle();
    }

    private String drive(String file) {
        DataSQLLib data = new DataSQLLib(context());
        // Column 5 of the document's row, the Drive counterpart of Evernote's column 4.
        String value = data.getItemByKey(data.getEventId(file)).get(5);
        data.close();
        return value;
    }

    private void signIn() {
        // A saved mail address alone is what these tests treat as signed in.
        GoogleDriveHelper.saveMailAddress(context(), EMAIL);
    }

    @Test
    public void settingsGoogleRowSignsInThenOut() {
        startApp();
        click(R.id.btn_setting);
        ActivityController<GoogleActivity> google = openGoogle();
        // GoogleActivity asks for a result from SignInHubActivity. The test runs that activity and
        // passes its result code and intent back through receiveResult.
        IntentForResult signIn = shadowOf(google.get()).getNextStartedActivityForResult();
        SignInHubActivity hub = Robolectric.buildActivity(SignInHubActivity.class, signIn.intent).setup().get();
        shadowOf(google.get()).receiveResult(signIn.intent, shadowOf(hub).getResultCode(), shadowOf(hub).getResultIntent());
        backFrom(google);
        assertEquals(EMAIL, GoogleDriveHelper.getEmail(context()));
        assertEquals(EMAIL, ((TextView) current().findViewById(R.id.txt_info_google)).getText().toString());

        google = openGoogle();
        assertEquals(EMAIL, ((TextView) google.get().findViewById(R.id.editUserName)).getText().toString());
        google.get().findViewById(R.id.logout_cancel).performClick();
        settle();
        backFrom(google);
        // Signed out, getEmail returns null and the row shows btn_no_setting again.
        assertNull(GoogleDriveHelper.getEmail(context()));
        assertEquals(context().getString(R.string.btn_no_setting),
                ((TextView) current().findViewById(R.id.txt_info_google)).getText().toString());
    }

    @Test
    public void leavingRightAfterSigningOutKeepsTheAppRunning() {
        signIn();
        startApp();
        click(R.id.btn_setting);
        ActivityController<GoogleActivity> google = openGoogle();
        google.get().findViewById(R.id.logout_cancel).performClick();
        // Only the main looper is idled before the activity is destroyed, so work queued elsewhere
        // by sign-out may still be pending. The app must keep running and the email must still end
        // up cleared.
        shadowOf(Looper.getMainLooper()).idle();
        google.pause().stop().destroy();
        settle();
        assertNull(GoogleDriveHelper.getEmail(context()));
    }

    @Test
    public void theDriveSignInScreenShowsItsPageAndBindsItsService() {
        // Makes GenerateCodeService bindable with its own binder; the screen must then hold
        // exactly one bound connection.
        bindable(GenerateCodeService.class, Robolectric.setupService(GenerateCodeService.class).onBind(null));
        startApp();
        open("GoogleDriveLogInAct", null);
        assertNotNull(current().findViewById(R.id.googleWebview));
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void multiSelectExportsTheSelectedDocumentsToDrive() throws Exception {
        putDocument(1000L, "26/12/01  09:00", 0xFF3366CC);
        putDocument(2000L, "26/12/02  09:00", 0xFFCC6633);
        signIn();
        startApp();
        openMultiSelectExport();

        assertEquals(context().getString(R.string.upload_google_drive_success), exportTo(R.string.upload_to_googledrive, "Trip"));
        String[] names = appFolder().list();
        assertEquals(2, names.length);
        for (String name : names) {
            // Names are title, date and time with slashes and colons as dashes, two more
            // characters and .JPG. For example, "26/12/01  09:00" gives
            // Trip_26-12-01_09-00-xx.JPG.
            assertTrue(name, name.matches("Trip_26-12-0[12]_09-00-..\\.JPG"));
        }
        assertNotNull(drive("1000_display.JPGG"));
        assertNotNull(drive("2000_display.JPGG"));
        // After layout, the grid's first row holds both documents in its left and mid cells, and
        // each must show the Google icon.
        ListView grid = (ListView) current().findViewById(R.id.gridImages);
        grid.layout(0, 0, 480, 2000);
        for (int cell : new int[]{R.id.left, R.id.mid}) {
            assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(cell).findViewById(R.id.icon_google).getVisibility());
        }
    }

    private void openViewModeSignedIn() throws Exception {
        String displayPath = putDocument(1000L, "26/12/01  12:00", 0xFF3366CC);
        signIn();
        startApp();
        openViewModeExport(displayPath);
    }

    @Test
    public void viewModeExportsTheDocumentToDrive() throws Exception {
        openViewModeSignedIn();
        assertEquals(context().getString(R.string.upload_google_drive_success), exportTo(R.string.upload_to_googledrive, "Note"));
        String[] names = appFolder().list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].matches("Note_26-12-01_12-00-..\\.JPG"));
        // The uploaded file must decode as an image of 300 by 400 pixels.
        Bitmap uploaded = BitmapFactory.decodeFile(new File(appFolder(), names[0]).getPath());
        assertEquals(300, uploaded.getWidth());
        assertEquals(400, uploaded.getHeight());
        assertNotNull(drive("1000_display.JPGG"));
        // In view mode, the yellow dot marks the document as uploaded to Drive.
        assertEquals(View.VISIBLE, current().findViewById(R.id.viewmode_dot_yellow).getVisibility());
    }

    @Test
    public void anUnwritableDriveReportsTheErrorAndLeavesTheRow() throws Exception {
        // A plain file is created and the drive directory set beneath it, so no directory can be
        // made on that path.
        File plain = tmp.newFile("plain");
        System.setProperty(DriveApi.DIR_PROPERTY, new File(plain, "drive").getPath());
        openViewModeSignedIn();
        assertEquals(context().getString(R.string.fail_upload_googledrive), exportTo(R.string.upload_to_googledrive, "Note"));
        assertNull(drive("1000_display.JPGG"));
    }

    @Test
    public void aDocumentWithoutADriveNameReportsTheError() throws Exception {
        // A date of "older" gives no date to build a Drive file name from, so the export must fail
        // and column 5 stays null.
        String displayPath = putDocument(1000L, "older", 0xFF3366CC);
        signIn();
        startApp();
        openViewModeExport(displayPath);
        assertEquals(context().getString(R.string.fail_upload_googledrive), exportTo(R.string.upload_to_googledrive, "Note"));
        assertNull(drive("1000_display.JPGG"));
    }

    @Test
    public void aListWhoseFilesCannotBeCreatedReportsTheError() throws Exception {
        // An item titled like the app folder that is no folder: files cannot go into it.
        appFolder().getParentFile().mkdirs();
        // Creating a plain file at the app folder's path makes every upload into that folder fail.
        appFolder().createNewFile();
        putDocument(1000L, "26/12/01  09:00", 0xFF3366CC);
        signIn();
        startApp();
        openMultiSelectExport();

        assertEquals(context().getString(R.string.fail_upload_googledrive), exportTo(R.string.upload_to_googledrive, "Trip"));
        assertNull(drive("1000_display.JPGG"));
    }
}
