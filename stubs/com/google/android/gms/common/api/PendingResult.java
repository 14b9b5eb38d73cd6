// Stand-in for com.google.android.gms.common.api.PendingResult of Google Play Services (not
// served): await() does the work on the calling thread (a background thread in the app);
// setResultCallback does it on the main looper and hands the result to the callback there.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public abstract class PendingResult<R> {

    public abstract R await();

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(await());
            }
        });
    }
}
