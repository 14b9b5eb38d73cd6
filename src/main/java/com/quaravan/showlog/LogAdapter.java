/*
 * Feeds a list view from mList, which callers fill through getList(). Each row is inflated from
 * item_log_list only when no view is offered for reuse, and its item_log text is set to the entry
 * at that position.
 */
package com.quaravan.showlog;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.showlog.R;

import java.util.ArrayList;

/**
 * Shows the log entries of getList(), one row each.
 */
public class LogAdapter extends BaseAdapter {
    private final Activity mActivity;
    private final ArrayList<String> mList = new ArrayList<String>();

    public LogAdapter(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public ArrayList<String> getList() {
        return mList;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id changes when entries before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing false inflates with the parent's layout params without attaching the row,
            // which the list view does itself.
            convertView = mActivity.getLayoutInflater().inflate(R.layout.item_log_list, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_log)).setText(mList.get(position));
        return convertView;
    }
}
