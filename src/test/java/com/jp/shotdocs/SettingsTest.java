package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jp.shotdocs.utils.ServiceAudio;
import com.quaravan.showlog.LogUtils;
import com.quaravan.showlog.lib.TinyDB;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Settings as the home screen's settings button opens them. */
public class SettingsTest extends AppTestBase {
    private SettingAct openSettings() {
        startApp();
        click(R.id.btn_setting);
        return (SettingAct) current();
    }

    private Intent nextStarted() {
        // Returns null when nothing was started, which shows a cancelled dialog opened nothing.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The camera screen's sound service, as a recorder of the messages it gets. */
    private List<Integer> audioService() {
        List<Integer> sent = new ArrayList<>();
        // The handler is on the main looper, so messages are recorded only as that looper runs;
        // the caller reads the shared list afterwards.
        Messenger audio = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(msg.what);
            }
        });
        bindable(ServiceAudio.class, audio.getBinder());
        return sent;
    }

    @Test
    public void soundOffSilencesTheCamera() {
        SettingAct settings = openSettings();
        ToggleButton sound = (ToggleButton) settings.findViewById(R.id.toggleButton);
        // Sound is on before any change.
        assertTrue(sound.isChecked());

        click(R.id.toggleButton);
        // Toggling stores false under "sound" in the default preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("sound", true));
        back();
        List<Integer> sent = audioService();
        click(R.id.btn_camera);
        // The green bar fills to the point where the camera beeps.
        for (int i = 0; i < 8; i++) {
            ((CameraViewAct) current()).ProcessGreen(true);
        }
        // After eight green steps the camera has registered with the sound service but never sent
        // MSG_PLAY_SOUND, because sound is off.
        settle();
        assertTrue(sent.contains(ServiceAudio.MSG_REGISTER_CLIENT));
        assertFalse(sent.contains(ServiceAudio.MSG_PLAY_SOUND));
    }

    @Test
    public void noteModeIsStoredAndOpensTheCameraInIt() {
        // cameraMode is static, so it is set to 1 first; reading 2 after the camera opens proves
        // the stored note mode was applied.
        CameraViewAct.cameraMode = 1;
        openSettings();
        click(R.id.btn_setting_shooting);
        assertTrue(current() instanceof ShootingModeAct);
        click(R.id.shot_docs_note_mode);
        // The note mode's check shows and normal mode's hides.
        assertEquals(View.VISIBLE, current().findViewById(R.id.check_shot_docs_note).getVisibility());
        assertEquals(View.INVISIBLE, current().findViewById(R.id.check_normal_mode).getVisibility());

        back();
        assertEquals(context().getString(R.string.btn_shot_docs_note_setting),
                ((TextView) current().findViewById(R.id.txt_info_shooting)).getText().toString());
        back();
        audioService();
        click(R.id.btn_camera);
        assertTrue(current() instanceof CameraViewAct);
        assertEquals(2, CameraViewAct.cameraMode);
    }

    @Test
    public void copyrightLinksPolicyAndVersion() {
        SettingAct settings = openSettings();
        assertEquals("Version 1.0", ((TextView) settings.findViewById(R.id.title_setting_version)).getText().toString());

        click(R.id.btn_setting_copyright);
        assertTrue(current() instanceof CopyRightAct);
        click(R.id.copy_right_text1);
        Dialog ask = ShadowDialog.getLatestDialog();
        // Cancel closes the dialog and starts no activity.
        ask.findViewById(R.id.btnCancel).performClick();
        assertFalse(ask.isShowing());
        assertNull(nextStarted());

        click(R.id.copy_right_text4);
        ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // OK starts an ACTION_VIEW intent on the license address.
        ask.findViewById(R.id.btnOk).performClick();
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.apache.org/licenses/LICENSE-2.0", view.getDataString());

        back();
        click(R.id.btn_setting_policy);
        // The policy button views the policy_url string.
        assertEquals(context().getString(R.string.policy_url), nextStarted().getDataString());
    }

    @Test
    public void logViewerListsSavesAndClearsEntries() throws Exception {
        openSettings();
        Bundle extras = new Bundle();
        extras.putBoolean("flg", true);
        extras.putString("url", "http://127.0.0.1/login");
        // Opening this screen with these extras logs an entry of the screen's name, " : " and the
        // url, which the viewer lists first.
        open("WebViewDropBoxAct", extras);
        back();

        click(R.id.btn_showlog);
        Dialog log = ShadowDialog.getLatestDialog();
        // Inside the dialog's content, child 0 of the layout is the button bar and child 1 the
        // list; the test depends on that order.
        ViewGroup layout = (ViewGroup) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup buttons = (ViewGroup) layout.getChildAt(0);
        ListView list = (ListView) layout.getChildAt(1);
        assertEquals("WebViewDropBoxAct : http://127.0.0.1/login", list.getAdapter().getItem(0));

        ((Button) buttons.getChildAt(0)).performClick();
        // The first button writes a single file under LogFile on external storage, starting with
        // the entry and a newline.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "LogFile").listFiles();
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath())).startsWith("WebViewDropBoxAct : http://127.0.0.1/login\n"));

        ((Button) buttons.getChildAt(1)).performClick();
        // The second button empties both the shown list and the TinyDB list under KEY_LOG.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(new TinyDB(context()).getList(LogUtils.KEY_LOG).isEmpty());
    }
}
