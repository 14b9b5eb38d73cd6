package com.jp.shotdocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jp.shotdocs.libs.DataSQLLib;
import com.jp.shotdocs.utils.ServiceAudio;
import com.jp.shotdocs.utils.UploadService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app as Android would (the launcher activity MainAct), and drives it as a user does:
 * the screens it hosts, the broadcasts they send, the back key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected ActivityController<MainAct> controller;
    protected MainAct main;

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The folder MainAct gives ConfigLib.SDCARD_FOLDER. */
    protected File dataFolder() {
        return new File(context().getFilesDir(), "shotdocs");
    }

    /** The system runs the app's services for the screens that bind them. */
    @Before
    public void runServices() {
        for (Class<? extends Service> kind : new Class[]{UploadService.class, ServiceAudio.class}) {
            bindable(kind, Robolectric.setupService(kind).onBind(null));
        }
    }

    /** What binding this service of the app's gets. */
    protected void bindable(Class<? extends Service> kind, IBinder binder) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(context(), kind), new ComponentName(context(), kind), binder);
    }

    /** Launches MainAct from the launcher and lets it settle on its first screen. */
    protected MainAct startApp() {
        // LocalActivityManager's launches ask the SDK sandbox, which this host lacks, once this
        // SDK's sandbox-activity flag is on: the flags read off, as on a phone without it.
        for (String flags : new String[]{"android.app.sdksandbox.flags", "com.android.sdksandbox.flags"}) {
            ClassLoader loader = getClass().getClassLoader();
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(loader, flags + ".Flags"), "FEATURE_FLAGS",
                    Proxy.newProxyInstance(loader, new Class<?>[]{ReflectionHelpers.loadClass(loader, flags + ".FeatureFlags")},
                            (proxy, method, args) -> false));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // On a phone a broadcast crosses to the system and back, so its receivers get copies of
        // its strings; this host hands on the sender's own objects. Copying them first keeps
        // MainAct's receiver seeing what it sees on a phone.
        IntentFilter screens = new IntentFilter("com.jp.shotdots.MainAct");
        context().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Bundle extras = intent.getExtras();
                for (String key : extras.keySet()) {
                    if (extras.get(key) instanceof String) {
                        extras.putString(key, new String(extras.getString(key)));
                    }
                }
                intent.replaceExtras(extras);
            }
        }, screens, Context.RECEIVER_NOT_EXPORTED);
        HomeListAct.selectedImagePath = null;
        HomeListAct.mAccessHomeListAcntCount = 0;
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        controller = Robolectric.buildActivity(MainAct.class, launch).setup();
        main = controller.get();
        settle();
        return main;
    }

    /** Runs the main looper, its timers, animations and background work until they are done. */
    protected void settle() {
        for (int i = 0; i < 12; i++) {
            withMovingClock(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)));
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        withMovingClock(() -> shadowOf(Looper.getMainLooper()).idle());
    }

    /**
     * The host's clock stands still while the looper works, so a task that reposts itself until
     * time has passed (a Gallery's fling whose frames don't come) would spin for ever: a step that
     * runs for seconds of real time sees the clock move on, as a phone's does.
     */
    private static void withMovingClock(Runnable step) {
        Thread clock = new Thread(() -> {
            try {
                Thread.sleep(5000);
                while (true) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(16));
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                // the step is done
            }
        }, "settle-clock");
        clock.setDaemon(true);
        clock.start();
        try {
            step.run();
        } finally {
            clock.interrupt();
        }
    }

    /** The screen MainAct shows now. */
    protected Activity current() {
        return main.getLocalActivityManager().getCurrentActivity();
    }

    protected String currentId() {
        return main.getLocalActivityManager().getCurrentId();
    }

    /** Settles until the screen shown is of this kind. */
    protected void waitFor(Class<?> screen) {
        for (int i = 0; i < 10 && !screen.isInstance(current()); i++) {
            settle();
        }
        assertTrue(String.valueOf(current()), screen.isInstance(current()));
        settle();
    }

    /**
     * Waits, without running the main looper, until a save thread has put the document's row in
     * (a turned group shows its own home list before that).
     */
    protected void awaitSaved() throws InterruptedException {
        for (int i = 0; i < 200 && !saved(); i++) {
            Thread.sleep(50);
        }
        assertTrue(saved());
    }

    private boolean saved() {
        String[] thumbs = dataFolder().list((dir, name) -> name.endsWith("_thump.JPGG"));
        if (thumbs == null || thumbs.length == 0) {
            return false;
        }
        DataSQLLib data = new DataSQLLib(context());
        boolean saved = data.getEventId(thumbs[0].replace("_thump", "_display")) > 0;
        data.close();
        return saved;
    }

    /** The threads of the java.util.Timers alive now. */
    protected static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && thread.isAlive()) {
                timers.add(thread);
            }
        }
        return timers;
    }

    /** The home list's first document, with its three files and its row; returns its full picture. */
    protected Bitmap topDocument() {
        assertTrue(String.valueOf(current()), current() instanceof HomeListAct);
        ListView list = (ListView) current().findViewById(R.id.main_list_view);
        String name = new File((String) list.getItemAtPosition(list.getHeaderViewsCount())).getName().replace("_thump.JPGG", "");
        for (String kind : new String[]{"full", "display", "thump"}) {
            assertTrue(kind, new File(dataFolder(), name + "_" + kind + ".JPGG").exists());
        }
        assertTrue(new DataSQLLib(context()).getEventId(name + "_display.JPGG") > 0);
        return BitmapFactory.decodeFile(new File(dataFolder(), name + "_full.JPGG").getPath());
    }

    /** The button in this view tree whose text is caption, or null. */
    protected static Button button(View view, String caption) {
        if (view instanceof Button && caption.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), caption);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the button of the menu or dialog on top whose text is caption. */
    protected void choose(String caption) {
        ArrayList<View> found = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        settle();
    }

    /** Taps a button of the dialog on top. */
    protected void press(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        settle();
    }

    /** Picks a service in the export menu on top, enters the title and waits for the report. */
    protected String exportTo(int service, String title) {
        button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), context().getString(service)).performClick();
        settle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.txtUploadTitle)).setText(title);
        press(R.id.btnOk);
        for (int i = 0; i < 40; i++) {
            settle();
            TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message);
            if (message != null && ShadowDialog.getLatestDialog().isShowing()) {
                return message.getText().toString();
            }
        }
        throw new AssertionError("no report");
    }

    /** A mail app the chooser can offer. */
    protected void installMailApp() {
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        try {
            filter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException(e);
        }
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** The intent the mail app gets from the chooser the app started last. */
    protected Intent mailChooserTarget() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Asks MainAct for a screen the way the screens do, then settles. */
    protected void open(String screen, Bundle extras) {
        Intent intent = new Intent("com.jp.shotdots.MainAct");
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("SCREEN", screen);
        context().sendBroadcast(intent);
        settle();
    }

    /** Multi-select opened from the home list, all documents selected, then its export dialog. */
    protected void openMultiSelectExport() {
        click(R.id.btn_check);
        click(R.id.btnSelectAll);
        click(R.id.btnExport);
    }

    /** ViewModeAct opened on one document as the home list opens it, then its export dialog. */
    protected void openViewModeExport(String displayPath) {
        Bundle extras = new Bundle();
        extras.putSerializable("image_home", displayPath);
        ArrayList<String> files = new ArrayList<String>();
        files.add(displayPath.replaceFirst("_display.JPGG", "_thump.JPGG"));
        extras.putStringArrayList("image_list_file", files);
        open("ViewModeAct", extras);
        click(R.id.viewmod_btn_export);
    }

    protected void click(int id) {
        View view = current().findViewById(id);
        view.performClick();
        settle();
    }

    protected void back() {
        main.onBackPressed();
        settle();
    }

    /** The phone is turned: Android makes MainAct again, as it handles no such change itself. */
    protected void turn() {
        Configuration turned = new Configuration(main.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(turned);
        main = controller.get();
    }

    /**
     * Puts a document in place as the app stores it: three JPEG files under the data folder and
     * its row in table events. Returns the display file's path.
     */
    protected String putDocument(long millis, String title, int color) throws Exception {
        context().getSharedPreferences("HomeListAct", Context.MODE_PRIVATE).edit()
                .putBoolean(HomeListAct.DELETE_SDCARD_FOLDER_FLAG, true).commit();
        File folder = dataFolder();
        folder.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        new Canvas(bitmap).drawColor(Color.argb(60, 0, 0, 0));
        String path = null;
        for (String kind : new String[]{"full", "display", "thump"}) {
            File file = new File(folder, millis + "_" + kind + ".JPGG");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            if (kind.equals("display")) {
                path = file.getAbsolutePath();
            }
        }
        DataSQLLib data = new DataSQLLib(context());
        data.addEvent(millis + "_display.JPGG", 0, 0, title, null, null, null, null, false);
        data.close();
        return path;
    }

    /** Writes what the window shows to a PNG file. */
    protected void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
