/*
 * Hosts the app's screens as child activities of one ActivityGroup, showing one child's decor view
 * at a time inside the FrameLayout lnMain. Screen changes arrive as ConfigLib.ACTION_CHANGE_MAIN
 * broadcasts whose "SCREEN" or "BACK" extra names a class. ReceiveData chooses between
 * proccessOpenScreen and proccessBackPress. Both snapshot the current view into
 * imgViewCachOldScreen, destroy the current child and call StartScreen, which picks the animations
 * and starts the target through the LocalActivityManager. mHistoryView is the stack of class
 * names, and mFlgEndProccess is a gate that drops further requests until the transition's
 * animation ends. The back key, onBackPressed and onPause turn key presses and Home presses into
 * these broadcasts, or into closing the app.
 */
package com.jp.shotdocs;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.AppPreferencesLib;
import com.jp.shotdocs.libs.DropboxHelper;
import com.jp.shotdocs.libs.GoogleDriveHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class MainAct extends ActivityGroup implements Animation.AnimationListener {
    /**
     * Duration in milliseconds used by all six fade and slide helpers below.
     */
    public static final int TIME_RUN_ANIMATION = 400;
    /**
     * Set in onCreate to the most recently created group, so other classes can reach it
     * statically.
     */
    public static MainAct instance;

    /**
     * Registered in onCreate. It is unregistered when the history is empty on back, when the
     * receiver finishes the group, and again in onDestroy, where a repeated unregister's exception
     * is swallowed.
     */
    private ReceiveData mRecevieData;

    /**
     * Shows a bitmap of the outgoing screen, so something is still visible after
     * lnMain.removeAllViews() drops the real view.
     */
    private ImageView imgViewCachOldScreen;

    private LocalActivityManager mActivityManager;
    /**
     * Recycled in onAnimationEnd, or at once when no old-view animation runs. It is not reset to
     * null, so after the first snapshot proccessAnimationOldView always animates
     * imgViewCachOldScreen instead of the last child.
     */
    private Bitmap mBitmapCachOldScreen;

    /**
     * Intent extra key set to true when a screen is opened forward and to false when it is
     * returned to through back.
     */
    public static String FLAG_NEW_SCREEN = "FLAG_NEW_SCREEN";
    /**
     * Static gate read by the back-key path and by the Home handling in onPause; onResume sets it
     * to true again.
     */
    public static boolean mCanCLoseApp = true;
    /**
     * On API levels below 11, a set flag makes the next onBackPressed do nothing except clear the
     * flag.
     */
    public static boolean mSendMail = false;
    /**
     * StartScreen sets this back to true on every screen change.
     */
    public static boolean mCanBackPress = true;
    /**
     * When true, onPause returns before any Home detection or closing.
     */
    public static boolean hasNewFlow = false;
    private FrameLayout lnMain;

    /**
     * Stack of class names; the last entry is the screen currently shown and the first is
     * HomeListAct, pushed in onCreate.
     */
    public ArrayList<String> mHistoryView;
    /**
     * Display width in pixels, read once in onCreate and used as the slide distance for every
     * translate animation.
     */
    private int mWidth = 0;
    /**
     * Cleared by ReceiveData before it handles a request. It is set again by onAnimationEnd 100 ms
     * after an animation finishes, directly when no new-view animation runs, or on an early return
     * in proccessBackPress.
     */
    public boolean mFlgEndProccess = true;
    /**
     * Copied from mCanCLoseApp in onUserLeaveHint and cleared in onResume; onPause closes the app
     * only when it is true.
     */
    public boolean mHomePressed = false;
    /**
     * Time of the last back key-up that passed the debounce, in milliseconds since the epoch; the
     * next one within 500 ms is dropped while the gate is open.
     */
    private long mBeforeBackPress = 0;

    /**
     * Three point lists plus two flags; copy() gives this holder its own PointF objects, so later
     * edits to the source's points do not reach it.
     */
    public class HolderLine {
        public boolean isSave;
        public boolean isSaveCurve;

        public List<PointF> mLine = new ArrayList<PointF>();
        List<PointF> mLineCurve = new ArrayList<PointF>();
        public List<PointF> mLastFrame = new ArrayList<PointF>();

        /**
         * Empties all three lists but leaves isSave and isSaveCurve unchanged.
         */
        public void clear() {
            mLine.clear();
            mLineCurve.clear();
            mLastFrame.clear();
        }

        public void copy(HolderLine holder) {
            // Clearing first makes copy a replacement rather than an append, even when this holder
            // already has points.
            clear();
            isSave = holder.isSave;
            isSaveCurve = holder.isSaveCurve;
            // Each point is rebuilt with new PointF so the two holders share no mutable points.
            for (PointF point : holder.mLine) {
                mLine.add(new PointF(point.x, point.y));
            }
            for (PointF point : holder.mLineCurve) {
                mLineCurve.add(new PointF(point.x, point.y));
            }
            for (PointF point : holder.mLastFrame) {
                mLastFrame.add(new PointF(point.x, point.y));
            }
        }
    }

    public List<PointF> mRectFrame_red = new ArrayList<PointF>();
    public List<PointF> mCurveFrame_red = new ArrayList<PointF>();
    public List<PointF> mRectFrame_blue = new ArrayList<PointF>();
    public List<PointF> mCurveFrame_blue = new ArrayList<PointF>();
    public List<PointF> mRectFrame_green = new ArrayList<PointF>();
    public List<PointF> mCurveFrame_green = new ArrayList<PointF>();

    /**
     * One holder per colour, kept on the group object so it can be reached through the static
     * instance.
     */
    public HolderLine mLineRed = new HolderLine();
    public HolderLine mLineGreen = new HolderLine();
    public HolderLine mLineBlue = new HolderLine();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Published before any child screen starts, so children created by StartScreen below can
        // already reach the group through instance.
        instance = this;
        AppPreferencesLib mReferent = new AppPreferencesLib(this);

        // All three paths sit under the app-private files directory and are rebuilt on every
        // create.
        ConfigLib.SDCARD_FOLDER = getApplicationContext().getFilesDir().getAbsolutePath() + "/shotdocs/";
        ConfigLib.pathImageAdjust = getApplicationContext().getFilesDir().getAbsolutePath() + "/shotdocs/adjust";
        ConfigLib.pathImageAdjustCurve = getApplicationContext().getFilesDir().getAbsolutePath()
                + "/shotdocs/adjust_curve";

        // When the saving flag is set, the UI thread is blocked for 3 s before the layout is
        // shown. The flag is then cleared, so the wait happens only once per set.
        if (mReferent.getFlagCheckSaving()) {
            try {
                Thread.sleep(3000);
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
            mReferent.saveFlagCheckSaving(false);
        }

        setContentView(R.layout.main);

        imgViewCachOldScreen = (ImageView) findViewById(R.id.imgMain);

        final Display mDisplay = getWindowManager().getDefaultDisplay();
        // Display.getWidth() is deprecated but still returns the width in pixels used for the
        // slide offsets.
        mWidth = mDisplay.getWidth();

        // Khoi tao
        mActivityManager = getLocalActivityManager();
        mHistoryView = new ArrayList<String>();
        lnMain = (FrameLayout) findViewById(R.id.lnMain);

        // make sure focus
        lnMain.setFocusable(true);

        // Nhan tin hieu
        mRecevieData = new ReceiveData();
        final IntentFilter intentFilter = new IntentFilter(
                ConfigLib.ACTION_CHANGE_MAIN);
        // From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED limits delivery to this
        // app's own broadcasts; below it the manifest's signature permission does.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mRecevieData, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mRecevieData, intentFilter, "com.jp.shotdocs.permission.SCREEN", null);
        }

        // Mo man hinh dau tien
        final Bundle mBundle = new Bundle();
        // The first screen fades in; no earlier view exists, so only the new-view fade runs.
        mBundle.putInt("TYPE_ANIMATION", ConfigLib.KEY_FADE_ANIMATION);
        StartScreen("HomeListAct", true, mBundle);
        // The history is pushed after StartScreen, unlike the ReceiveData path, where
        // proccessOpenScreen pushes only after starting the screen.
        mHistoryView.add("HomeListAct");
        // Opens the gate even though the fade's onAnimationEnd will set it again later.
        mFlgEndProccess = true;

        checkUpgradeVersion();
    }

    /**
     * Runs only when the installed versionCode equals 9 and the hasResetCloud preference is not
     * yet set. It clears the stored Google Drive mail address and the Dropbox user name and keys,
     * then sets the preference so this runs once. Any exception, such as a failed package lookup,
     * is printed and ignored.
     */
    private void checkUpgradeVersion() {
        try {

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (packageInfo.versionCode == 9) {
                AppPreferencesLib mReferent = new AppPreferencesLib(this);
                // Update

                if (!mReferent.hasResetCloud()) {
                    // Clear Google Drive mail address

                    GoogleDriveHelper.clearMailAddress(MainAct.this);

                    // Clear Dropbox
                    DropboxHelper.getInstance(MainAct.this).clearUserName();
                    DropboxHelper.getInstance(MainAct.this).clearKeys();
                    mReferent.setResetCloud(true);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // /////////////////////////
    // Phan tich animation //
    // /////////////////////////
    private void StartScreen(final String className, final boolean newScreen,
                             final Bundle mBundle) {
        // The class is resolved by reflection as "com.jp.shotdocs." plus className; a
        // ClassNotFoundException lands in the catch below and no screen changes.
        try {
            mCanBackPress = true; // cho phep bam nut back
            // File.delete removes a directory only when it is empty, so this succeeds only on an
            // empty cache folder.
            getApplication().getCacheDir().delete(); // xoa cache

            final Intent intent = new Intent(this,
                    Class.forName("com.jp.shotdocs." + className));

            // Codes are 0 for slide, 1 for fade and 2 for none. Both stay 0 (slide) when no bundle
            // is given.
            int mTypeAnimationOld = 0; // 0 la move out, 1 la Fade out, 2 la
            // khong co
            int mTypeAnimationNew = 0; // 0 la move out, 1 la Fade out, 2 la
            // khong co

            if (newScreen) {
                intent.putExtra(MainAct.FLAG_NEW_SCREEN, true);
            } else {
                intent.putExtra(MainAct.FLAG_NEW_SCREEN, false);
            }

            // Kiem tra bundle de chuyen du lieu
            if (mBundle != null) {
                // Run animation
                final int[] mCheckAnim = checkAnimationRun(mBundle);
                mTypeAnimationNew = mCheckAnim[0];
                mTypeAnimationOld = mCheckAnim[1];

                // Put values from Old screen to new screen
                intent.putExtras(mBundle);
            }

            // Xu ly animation cho view cu
            proccessAnimationOldView(mTypeAnimationOld, newScreen);

            // Xu ly animation cho view moi
            proccessAnimationNewView(className, intent, mTypeAnimationNew,
                    newScreen);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Kiem tra va lay animation tuong ung
    private int[] checkAnimationRun(final Bundle mBundle) {
        // Run animation
        int mTypeAnimationOld = 0; // 0 la move out, 1 la Fade out
        // Maps the TYPE_ANIMATION extra to {new, old} animation codes. For example, type 1 gives
        // old 2 and new 0, so the old view vanishes and the new one slides in. A missing key reads
        // as -1, hits the default and leaves both at 0 (slide). Java requires distinct case
        // labels, so KEY_FADE_ANIMATION and KEY_DONT_ANIMATION cannot equal 1 to 4.
        int mTypeAnimationNew = 0; // 0 la move out, 1 la Fade out

        final int mType = mBundle.getInt("TYPE_ANIMATION", -1);
        switch (mType) {
            case 1:
                mTypeAnimationOld = 2;
                break;

            case 2:
                mTypeAnimationOld = 2;
                mTypeAnimationNew = 2;
                break;

            case 3:
                mTypeAnimationOld = 2;
                mTypeAnimationNew = 2;
                break;

            case 4:
                mTypeAnimationOld = 2;
                break;

            case ConfigLib.KEY_FADE_ANIMATION: // Fade In
                mTypeAnimationOld = 1;
                mTypeAnimationNew = 1;
                break;

            case ConfigLib.KEY_DONT_ANIMATION:
                mTypeAnimationOld = 2;
                mTypeAnimationNew = 2;
                break;

            default:
        }

        return new int[]{mTypeAnimationNew, mTypeAnimationOld};
    }

    // xu ly animation cho view cu
    private void proccessAnimationOldView(final int mTypeAnimationOld,
                                          final boolean newScreen) {
        // getChildAt returns null for an out-of-range index, so with an empty container mViewOld
        // is null and the helpers below skip it.
        View mViewOld = lnMain.getChildAt(lnMain.getChildCount() - 1);
        if (mBitmapCachOldScreen != null) {
            mViewOld = imgViewCachOldScreen;
        }
        // Only the fade helpers register this as listener; the slide-out helpers do not, so for
        // slides only the new view's animation reopens the gate.
        if (lnMain.getChildCount() > 0 && mTypeAnimationOld == 0) {
            if (newScreen) {
                animationCloseCurrentScreenNew(mViewOld);
            } else {
                animationCloseCurrentScreenBack(mViewOld);
            }
        } else if (lnMain.getChildCount() > 0 && mTypeAnimationOld == 1) {
            if (newScreen) {
                animationFadeIn(mViewOld);
            } else {
                animationFadeOut(mViewOld);
            }
        } else if (mBitmapCachOldScreen != null) {
            imgViewCachOldScreen.setVisibility(View.GONE);
            imgViewCachOldScreen.setImageBitmap(null);
            imgViewCachOldScreen.postInvalidate();
            mBitmapCachOldScreen.recycle();
        }

        // Every child is removed before the new decor view is added, so lnMain holds at most the
        // one screen being shown.
        lnMain.removeAllViews();
        // Explicit garbage collection is skipped on devices whose model string equals "SC-06D".
        if (!android.os.Build.MODEL.equals("SC-06D")) {
            System.gc();
        }
    }

    // Xu ly animation cho view moi
    private void proccessAnimationNewView(final String className,
                                          final Intent intent, final int mTypeAnimationNew,
                                          final boolean newScreen) {
        // The window comes from the LocalActivityManager under className as its id; when that
        // returns null, the start is retried once with FLAG_ACTIVITY_CLEAR_TOP.
        Window mCurrentAct = mActivityManager.startActivity(className, intent);
        if (mCurrentAct == null) { // Activity has existed
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mCurrentAct = mActivityManager.startActivity(className, intent);
        }
        final View mViewNew = mCurrentAct.getDecorView();

        // The child's decor view becomes the only child of lnMain.
        lnMain.addView(mViewNew);

        if (mTypeAnimationNew == 0) {
            if (newScreen) {
                animationOpenNewScreen(mViewNew);
            } else {
                animationOpenOldScreen(mViewNew);
            }
        } else if (mTypeAnimationNew == 1) {
            if (newScreen) {
                animationFadeIn(mViewNew);
            } else {
                animationFadeOut(mViewNew);
            }
        } else {
            // With no new-view animation, onAnimationEnd will not fire for this view, so the gate
            // is reopened here.
            mFlgEndProccess = true;
        }
    }

    // Fade in
    private void animationFadeIn(final View mView) {
        if (mView != null) {
            // Alpha goes from fully transparent to opaque over 400 ms, and onAnimationEnd runs
            // when it finishes.
            final Animation mAnimation = new AlphaAnimation(0.00f, 1.00f);
            mAnimation.setDuration(TIME_RUN_ANIMATION);
            mAnimation.setAnimationListener(this);
            mView.startAnimation(mAnimation);
        }
    }

    // Fade out
    private void animationFadeOut(final View mView) {
        if (mView != null) {
            // Alpha goes from opaque to transparent over 400 ms, with this group as listener.
            final Animation mAnimation = new AlphaAnimation(1.00f, 0.00f);
            mAnimation.setDuration(TIME_RUN_ANIMATION);
            mAnimation.setAnimationListener(this);
            mView.startAnimation(mAnimation);
        }
    }

    // Animation mo view moi
    private void animationOpenNewScreen(final View mView) {
        if (mView != null) {
            // The view starts mWidth pixels to the right and slides to x 0. With a 720 px display,
            // it enters from x 720.
            final Animation mAnimation = new TranslateAnimation(mWidth, 0, 0, 0);
            mAnimation.setDuration(TIME_RUN_ANIMATION);
            mAnimation.setAnimationListener(this);
            mView.startAnimation(mAnimation);
        }
    }

    // Animation dong view hien tai
    private void animationCloseCurrentScreenNew(final View mView) {
        if (mView != null) {
            // The outgoing view moves from x 0 to -mWidth, leaving to the left; there is no
            // listener, so it does not touch the gate.
            final Animation mAnimation = new TranslateAnimation(0, -mWidth, 0,
                    0);
            mAnimation.setDuration(TIME_RUN_ANIMATION);
            mView.startAnimation(mAnimation);
        }
    }

    // Animation mo view cu
    private void animationOpenOldScreen(final View mView) {
        if (mView != null) {
            // The returning view starts one screen width to the left, at -mWidth, and slides right
            // to 0, the reverse of animationOpenNewScreen.
            final Animation mAnimation = new TranslateAnimation(-mWidth, 0, 0,
                    0);
            mAnimation.setDuration(TIME_RUN_ANIMATION);
            mAnimation.setAnimationListener(this);
            mView.startAnimation(mAnimation);
        }
    }

    // Animation dong view hien tai
    private void animationCloseCurrentScreenBack(final View mView) {
        if (mView != null) {
            // On back, the outgoing view moves right to +mWidth, with no listener attached.
            final Animation mAnimation = new TranslateAnimation(0, mWidth, 0, 0);
            mAnimation.setDuration(TIME_RUN_ANIMATION);
            mView.startAnimation(mAnimation);
        }
    }

    // /////////////////////////
    // Stack màn hình //
    // /////////////////////////
    private void proccessBackPress(final Bundle mBundle, String mClassname) {
        // Kiem tra history view
        final int mIndex = equalHistory(mClassname);
        // The caller only calls this when history has more than one entry, so size() - 2 is a
        // valid index. An empty name (the "BACK" "" from onBackPressed) is not found and means the
        // previous screen; a non-empty unknown name aborts and reopens the gate.
        if ((mIndex == mHistoryView.size() - 2) || (mIndex < 0)) {
            if ((mIndex == -1) && (mClassname.trim().length() > 0)) {
                mFlgEndProccess = true;
                return;
            }

            mClassname = mHistoryView.get(mHistoryView.size() - 2);
        } else {
            // Drops every entry between the target and the current screen. For example, [Home, A,
            // B, C] with target Home (index 0) removes A then B, leaving [Home, C]; the remove
            // below then leaves [Home].
            while (mIndex + 2 < mHistoryView.size()) {
                mHistoryView.remove(mIndex + 1);
            }
        }

        mHistoryView.remove(mHistoryView.size() - 1);

        final View mViewOld = lnMain.getChildAt(lnMain.getChildCount() - 1);
        if (mViewOld != null) {
            // Cach current screen in place
            try {
                mViewOld.setDrawingCacheEnabled(true);
                // The drawing cache is copied so the bitmap survives destroyDrawingCache. If
                // getDrawingCache returns null, the exception is caught and no snapshot is shown.
                mBitmapCachOldScreen = mViewOld.getDrawingCache().copy(
                        Bitmap.Config.ARGB_8888, false);
                mViewOld.destroyDrawingCache();
                imgViewCachOldScreen.setImageBitmap(mBitmapCachOldScreen);
                imgViewCachOldScreen.setVisibility(View.VISIBLE);
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        // The current child is destroyed before the target starts; newScreen false selects the
        // slide-back or fade-out variants.
        mActivityManager
                .destroyActivity(mActivityManager.getCurrentId(), true);
        StartScreen(mClassname, false, mBundle);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Back while CameraViewAct is animating or disallows back returns false without
        // dispatching. MENU is consumed without reaching any child. The back path below acts only
        // on key-up.
        boolean flg;

        if ((getLocalActivityManager().getCurrentActivity() instanceof CameraViewAct)
                && (KeyEvent.KEYCODE_BACK == event.getKeyCode())
                && ((((CameraViewAct) getLocalActivityManager()
                .getCurrentActivity()).isAnimation) || (!((CameraViewAct) getLocalActivityManager()
                .getCurrentActivity()).isAllowBack))) {
            flg = false;
        } else if (KeyEvent.KEYCODE_MENU == event.getKeyCode()) {
            flg = true;
        } else {
            if ((KeyEvent.KEYCODE_BACK == event.getKeyCode())
                    || (KeyEvent.KEYCODE_MENU == event.getKeyCode())) {
                // Key-down always returns false here, so only key-up continues; a key-up within
                // 500 ms of the last handled one is also dropped when the gate is open.
                if (((System.currentTimeMillis() - mBeforeBackPress) < 500
                        && mFlgEndProccess)
                        || event.getAction() == KeyEvent.ACTION_DOWN) {
                    return false;
                }

                mBeforeBackPress = System.currentTimeMillis();

                // ImportImageAct gets the key first, and a true from its onKeyDown ends handling.
                if (mActivityManager.getCurrentId().equals("ImportImageAct")) {
                    final ImportImageAct mImport = (ImportImageAct) mActivityManager
                            .getCurrentActivity();
                    if (mImport != null) {
                        if (mImport.onKeyDown(event.getKeyCode(), event)) {
                            return true;
                        }
                    }
                }

                // When mCanCLoseApp is false, back falls through to the default dispatch instead
                // of onBackPressed.
                if ((KeyEvent.KEYCODE_BACK == event.getKeyCode()) && mCanCLoseApp) {
                    onBackPressed();
                    return true;
                }
            }

            flg = super.dispatchKeyEvent(event);
        }

        return flg;
    }

    // OpenScreen
    private void proccessOpenScreen(final Bundle mBundle) {
        // Cach current screen in place
        final View mViewOld = lnMain.getChildAt(lnMain.getChildCount() - 1);
        // This assumes lnMain has a child; mViewOld is used without a null check, unlike in
        // proccessBackPress.
        mViewOld.setDrawingCacheEnabled(true);
        mBitmapCachOldScreen = mViewOld.getDrawingCache().copy(
                Bitmap.Config.ARGB_8888, false);
        mViewOld.destroyDrawingCache();
        imgViewCachOldScreen.setImageBitmap(mBitmapCachOldScreen);
        imgViewCachOldScreen.setVisibility(View.VISIBLE);

        // Open new screen
        mActivityManager
                .destroyActivity(mActivityManager.getCurrentId(), true);
        // SCREEN takes priority over BACK when both are present, and both open forward (newScreen
        // true).
        if (mBundle.getString("SCREEN") != null) {
            StartScreen(mBundle.getString("SCREEN"), true, mBundle);
        } else if (mBundle.getString("BACK") != null) {
            StartScreen(mBundle.getString("BACK"), true, mBundle);
        }

        // Kiem tra xem su duoc luu hay ko
        if (!mBundle.getBoolean("NO_HISTORY")) {
            mHistoryView.add(mBundle.getString("SCREEN"));
        }
    }

    // kiem tra history view
    private int equalHistory(final String className) {
        // Returns the first index whose entry equals className, skipping null entries, or -1 when
        // there is none.
        int mIndex = -1;

        for (int i = 0; i < mHistoryView.size(); i++) {
            if ((mHistoryView.get(i) != null)
                    && mHistoryView.get(i).equals(className)) {
                mIndex = i;
                break;
            }
        }
        return mIndex;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ///////
    // Resume
    // ///////
    @Override
    protected void onResume() {
        getIntent();
        // Reset on every resume; onPause later skips finish() only while this equals 1.
        ConfigLib.DROPBOX_OPEN_FLAG = 0;
        super.onResume();

        // Resuming reopens the transition gate and the close gate and forgets any earlier Home
        // press.
        MainAct.this.mFlgEndProccess = true;
        MainAct.mCanCLoseApp = true;
        mHomePressed = false;
    }

    // //////////
    // Pause
    // //////////
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("AppDebug", "on pause main...");

        // Returning early here skips both the logcat check and the Home closing below.
        if (hasNewFlow) {
            return;
        }

        // check home button
        try {
            // Reads recent logcat output and resolves the current launcher package through
            // ACTION_MAIN with CATEGORY_HOME. If a "Starting: Intent" line names neither that
            // package nor contains "shotdocs", the pause is treated as going to another app and
            // returns without closing.
            final Process mLogcatProc = Runtime.getRuntime()
                    .exec(new String[]{"logcat",
                            "-t 20 ActivityManager:I"});
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader(mLogcatProc.getInputStream()));
            // log variables
            String line;
            final Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            final ResolveInfo resolveInfo = getPackageManager()
                    .resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY);

            final String currentHomePackage = resolveInfo.activityInfo.packageName;

            android.os.Process.getGidForName(currentHomePackage);

            do {
                line = reader.readLine();
                if (line == null) {
                    reader.close();
                    mLogcatProc.destroy();
                    break;
                }

                if (line.contains("Starting: Intent")) {
                    if (!line.contains(currentHomePackage)
                            && !line.contains("shotdocs")) {
                        reader.close();
                        mLogcatProc.destroy();

                        return;
                    }
                }
            } while (true);
        } catch (final Exception e) {
        }
        // onUserLeaveHint runs before onPause, so mHomePressed is already set here. CameraViewAct
        // ends the process 100 ms later; any other screen finishes the group unless Dropbox is
        // open.
        if (mHomePressed && mCanCLoseApp) {
            if (mActivityManager.getCurrentId().equals("CameraViewAct")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(1);
                    }
                }, 100);
            } else {
                if (com.jp.shotdocs.configs.ConfigLib.DROPBOX_OPEN_FLAG != 1) {
                    finish();
                }
            }
            // Set 0
            com.jp.shotdocs.HomeListAct.mAccessHomeListAcntCount = 0;
        }
    }

    // //////////////
    // OnBackPressed
    // //////////////
    @Override
    public void onBackPressed() {
        // Does nothing while a transition is running or back is disabled by the current screen.
        if (mFlgEndProccess && mCanBackPress) {
            if ((android.os.Build.VERSION.SDK_INT < 11) && mSendMail) {
                mSendMail = false;
                return;
            }

            // Back is not handled directly. A broadcast goes to ReceiveData with "BACK" set to "",
            // which proccessBackPress treats as the previous screen, plus extras from the current
            // screen.
            if (mHistoryView.size() > 0) {
                final Intent intent = new Intent(ConfigLib.ACTION_CHANGE_MAIN);

                if (mActivityManager.getCurrentId().equals("ViewModeAct")) {
                    final ViewModeAct mViewmod = (ViewModeAct) mActivityManager
                            .getCurrentActivity();

                    // xu ly back cua ViewModeAct
                    if (mViewmod != null) {
                        // A true from goBack means ViewModeAct handled back itself, so no
                        // broadcast is sent.
                        if (mViewmod.goBack()) {
                            return;
                        }
                    }

                    if (mViewmod != null) {
                        intent.putExtras(mViewmod.getPathSelection());
                    }
                } else if (mActivityManager.getCurrentId().equals(
                        "SaveImageAct")) {
                    final SaveImageAct mSaveImage = (SaveImageAct) mActivityManager
                            .getCurrentActivity();

                    if (mSaveImage != null) {
                        intent.putExtras(mSaveImage.getPathSelection());
                    }
                } else if (mActivityManager.getCurrentId().equals(
                        "AdjustImageAct")) {
                    final AdjustImageAct mAdjustImageAct = (AdjustImageAct) mActivityManager
                            .getCurrentActivity();
                    if (mAdjustImageAct != null) {
                        intent.putExtras(mAdjustImageAct.getPathSelection());
                    }
                } else if (mActivityManager.getCurrentId()
                        .equals("HomeListAct")) {
                    final HomeListAct mHome = (HomeListAct) mActivityManager
                            .getCurrentActivity();
                    if (mHome != null) {
                        // kiem tra multi select
                        if (!mHome.canExitApp()) {
                            return;
                        }
                    }
                } else if (mActivityManager.getCurrentId().equals(
                        "CameraViewAct")) {
                    final CameraViewAct mCamera = (CameraViewAct) mActivityManager
                            .getCurrentActivity();
                    if (mCamera != null) {
                        // The camera's back image is set before its path extras are read.
                        mCamera.setImgBackCamera();
                        intent.putExtras(mCamera.getPathIntent());
                    }
                } else if (mActivityManager.getCurrentId().equals(
                        "SaveImageCameraAct")) {
                    final SaveImageCameraAct mSaveImageCamera = (SaveImageCameraAct) mActivityManager
                            .getCurrentActivity();

                    if (mSaveImageCamera != null) {
                        intent.putExtras(mSaveImageCamera.getPathSelection());
                    }
                } else if (mActivityManager.getCurrentId().equals(
                        "SaveImageCameraAutoAct")) {
                    final SaveImageCameraAutoAct mSaveImageCameraAuto = (SaveImageCameraAutoAct) mActivityManager
                            .getCurrentActivity();

                    if (mSaveImageCameraAuto != null) {
                        mSaveImageCameraAuto.getPathSelection();
                    }
                } else if (mActivityManager.getCurrentId().equals(
                        "AdjustImageCameraAutoAct")) {
                    final AdjustImageCameraAutoAct mAdjustImageAct = (AdjustImageCameraAutoAct) mActivityManager
                            .getCurrentActivity();
                    if (mAdjustImageAct != null) {
                        intent.putExtras(mAdjustImageAct.getPathSelection());
                    }
                } else if (mActivityManager.getCurrentId().equals(
                        "GoogleDriveLogInAct")) {
                    // Back is ignored while the Google Drive login is in progress.
                    if (GoogleDriveLogInAct.mIsProccessing) {
                        return;
                    }
                }

                intent.putExtra("BACK", "");
                sendBroadcast(intent);
            } else {
                // An empty history lets the default back finish the group; the receiver is
                // unregistered after it.
                super.onBackPressed();

                unregisterReceiver(mRecevieData);
            }
        }
    }

    // xu ly goi yeu cau tai man hinh
    private class ReceiveData extends BroadcastReceiver {
        /**
         * Requests are handled only when the intent has extras and the gate is open. The gate is
         * closed first, so broadcasts arriving before the transition ends are dropped.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Bundle mBundle = intent.getExtras();

            if ((mBundle != null) && mFlgEndProccess) {
                mFlgEndProccess = false;

                // The WebViewDropBoxAct key only adds or removes that history entry; no screen is
                // started, so the gate is reopened at once.
                if (mBundle.containsKey("WebViewDropBoxAct")) {
                    mFlgEndProccess = true;
                    if (mBundle.getBoolean("WebViewDropBoxAct")) {
                        mHistoryView.add("WebViewDropBoxAct");
                    } else {
                        // On a false value, the top entry is popped only if it is
                        // WebViewDropBoxAct; any other top is left alone.
                        if (mHistoryView.get(mHistoryView.size() - 1).equals(
                                "WebViewDropBoxAct")) {
                            mHistoryView.remove(mHistoryView.size() - 1);
                        }
                    }
                } else {
                    String mClassName = "";
                    if (mBundle.getString("SCREEN") != null) {
                        mClassName = mBundle.getString("SCREEN");
                    } else if (mBundle.getString("BACK") != null) {
                        mClassName = mBundle.getString("BACK");
                    }
                    // The reference comparison holds when neither SCREEN nor BACK was present,
                    // since mClassName is then still the same literal.
                    if (mClassName == "") {
                        Log.d("AppDebug", "open signin..");
                    } else
                        if ((equalHistory(mClassName) < 0)
                                && (mClassName.trim().length() != 0)) {
                            proccessOpenScreen(mBundle);
                        } else if (mHistoryView.size() > 1) {
                            proccessBackPress(mBundle, mClassName);
                        } else {
                            unregisterReceiver(mRecevieData);
                            finish();
                        }
                }
            }
        }
    }

    /**
     * Fade transitions attach this listener to both the old and the new view, so this can run
     * twice for one switch.
     */
    @Override
    public void onAnimationEnd(final Animation animation) {
        if (mBitmapCachOldScreen != null) {
            // The snapshot is made INVISIBLE here but GONE in proccessAnimationOldView; both hide
            // it from view.
            imgViewCachOldScreen.setVisibility(View.INVISIBLE);
            imgViewCachOldScreen.setImageBitmap(null);
            imgViewCachOldScreen.postInvalidate();
            mBitmapCachOldScreen.recycle();
        }

        // The gate reopens 100 ms after the animation, on a separate thread, so a request landing
        // at the very end of a transition is still dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }

                mFlgEndProccess = true;
            }
        }).start();

        // Once the view is on screen, ViewModeAct starts its timer and CameraViewAct shows its
        // camera.
        if (mActivityManager.getCurrentId().equals("ViewModeAct")) {
            final ViewModeAct mViewmod = (ViewModeAct) mActivityManager
                    .getCurrentActivity();
            mViewmod.startTimer();
        } else {
            if (mActivityManager.getCurrentId().equals("CameraViewAct")) {
                final CameraViewAct mViewmod = (CameraViewAct) mActivityManager
                        .getCurrentActivity();
                mViewmod.showCamera();
            }
        }
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {

    }

    @Override
    public void onAnimationStart(final Animation animation) {

    }

    @Override
    protected void onDestroy() {
        try {
            // Unregistering a receiver that was already unregistered throws
            // IllegalArgumentException, which is swallowed here.
            unregisterReceiver(mRecevieData);
        } catch (final Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Performs no background work; onPostExecute runs StartScreen on the UI thread once the task
     * completes.
     */
    class ChangeScreenTask extends AsyncTask {
        String className;
        boolean newScreen;
        Bundle mBundle;

        public ChangeScreenTask(final String className,
                                final boolean newScreen, final Bundle mBundle) {
            this.className = className;
            this.newScreen = newScreen;
            this.mBundle = mBundle;
        }

        @Override
        protected Object doInBackground(final Object... args) {
            return null;
        }

        @Override
        protected void onPostExecute(final Object result) {
            StartScreen(className, newScreen, mBundle);
        }
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Each branch sets one of FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN and clears the other,
     * so the two flags never conflict.
     */
    public void showFullScreen(final boolean show) {
        if (show) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow()
                    .addFlags(
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // The platform calls this just before onPause when the user leaves, for example by
        // pressing Home. The flag is raised only if closing is currently allowed.
        mHomePressed = mCanCLoseApp;
    }
}
