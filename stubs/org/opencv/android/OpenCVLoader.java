// Stand-in for org.opencv.android.OpenCVLoader of the OpenCV Android SDK (not served for a desktop
// JVM): both calls load the native library bundled in org.openpnp:opencv.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "loading OpenCV failed", e);
            return false;
        }
    }

    /** The version is not checked: the bundled library is the only one. */
    public static boolean initAsync(String Version, Context AppContext, LoaderCallbackInterface Callback) {
        boolean loaded = initDebug();
        Callback.onManagerConnected(loaded ? LoaderCallbackInterface.SUCCESS : LoaderCallbackInterface.INIT_FAILED);
        return loaded;
    }
}
