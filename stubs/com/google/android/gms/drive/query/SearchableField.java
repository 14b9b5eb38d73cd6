// Stand-in for com.google.android.gms.drive.query.SearchableField of Google Play Services (not
// served): the item fields a query can test.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.function.Function;

public final class SearchableField<T> {

    public static final SearchableField<String> TITLE = new SearchableField<String>(Metadata::getTitle);
    public static final SearchableField<Boolean> TRASHED = new SearchableField<Boolean>(Metadata::isTrashed);

    final Function<Metadata, T> value;

    private SearchableField(Function<Metadata, T> value) {
        this.value = value;
    }
}
