package com.quaravan.showlog.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Keeps string lists in the default SharedPreferences, each list as one string with its entries
 * joined by a separator.
 */
public class TinyDB {
    private static final String SEPARATOR = "‚‗‚";
    private final SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /** The stored list, or an empty list when the key has none. */
    public ArrayList<String> getList(String key) {
        return new ArrayList<String>(Arrays.asList(
                TextUtils.split(preferences.getString(key, ""), SEPARATOR)));
    }

    public void putList(String key, ArrayList<String> list) {
        preferences.edit().putString(key, TextUtils.join(SEPARATOR, list)).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
