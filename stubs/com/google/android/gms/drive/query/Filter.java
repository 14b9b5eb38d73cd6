// Stand-in for com.google.android.gms.drive.query.Filter of Google Play Services (not served): one
// condition of a query.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean matches(Metadata metadata);
}
