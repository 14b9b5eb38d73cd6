// Stand-in for com.google.android.gms.common.api.Scope of Google Play Services (not served): an
// OAuth scope by name.
package com.google.android.gms.common.api;

public final class Scope {

    private final String uri;

    public Scope(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return uri;
    }
}
