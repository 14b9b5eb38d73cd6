// Stand-in for com.google.android.gms.common.Scopes of Google Play Services (not served).
package com.google.android.gms.common;

public final class Scopes {

    public static final String PROFILE = "profile";

    private Scopes() {
    }
}
