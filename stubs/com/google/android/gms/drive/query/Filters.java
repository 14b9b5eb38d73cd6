// Stand-in for com.google.android.gms.drive.query.Filters of Google Play Services (not served).
package com.google.android.gms.drive.query;

/**
 * These filters test each found item in memory, not on the Drive service.
 */
public final class Filters {

    private Filters() {
    }

    public static Filter contains(final SearchableField<String> field, final String value) {
        return metadata -> field.value.apply(metadata).contains(value);
    }

    public static <T> Filter eq(final SearchableField<T> field, final T value) {
        return metadata -> value.equals(field.value.apply(metadata));
    }
}
