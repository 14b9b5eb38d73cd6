// Stand-in for com.google.android.gms.common.api.ResultCallback of Google Play Services (not
// served): receives a PendingResult on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
