/*
 * Appends tagged lines to a string list that TinyDB holds under KEY_LOG. The methods d, i and e
 * all do the same thing, so the level is not recorded.
 */
package com.quaravan.showlog;

import android.content.Context;

import com.quaravan.showlog.lib.TinyDB;

import java.util.ArrayList;

public class LogUtils {

    public static final String KEY_LOG ="KEY_LOG" ;

    public static void d(Context mContext, String tag, String content) {
        convertString(mContext, tag, content);
    }

    public static void i(Context mContext, String tag, String content) {
        convertString(mContext, tag, content);
    }

    public static void e(Context mContext, String tag, String content) {
        convertString(mContext, tag, content);
    }

    /**
     * Each call loads the whole list, adds "tag : content" (for example "Net : ok"), then writes
     * the list back.
     */
    private static void convertString(Context mContext, String tag,String content){
        String value = tag+" : "+content;
        TinyDB tinyDB = new TinyDB(mContext);
        ArrayList<String> lstValue = tinyDB.getList(KEY_LOG);
        lstValue.add(value);
        tinyDB.putList(KEY_LOG,lstValue);
    }
}
