/*
 * Builds a full-screen dialog with no title that lists the log lines stored under KEY_LOG, with
 * buttons to save them to a text file or clear them. The constructor builds the views once, and
 * show() reloads the adapter from TinyDB before each display so lines logged later appear. Save
 * writes the adapter's current list, not the stored one, to a file under external storage named
 * with a timestamp.
 */
package com.quaravan.showlog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quaravan.showlog.lib.TinyDB;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ShowLog {
    Dialog dialog;
    LinearLayout layout;
    TinyDB tinyDB;
    LogAdapter mAdapter;

    public ShowLog(Activity mActivity) {
        tinyDB = new TinyDB(mActivity);
        layout = new LinearLayout(mActivity);
        layout.setOrientation(LinearLayout.VERTICAL);

        ListView listView = new ListView(mActivity);
        listView.setBackgroundColor(Color.BLACK);
        mAdapter = new LogAdapter(mActivity);
        mAdapter.getList().addAll(tinyDB.getList(LogUtils.KEY_LOG));
        listView.setAdapter(mAdapter);

        LinearLayout linearLayout = new LinearLayout(mActivity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        Button save = new Button(mActivity);
        save.setText("save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLog();
            }
        });
        Button clear = new Button(mActivity);
        clear.setText("clear");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the stored list and also empties the adapter, so an open dialog updates
                // at once.
                tinyDB.remove(LogUtils.KEY_LOG);
                mAdapter.getList().clear();
                mAdapter.notifyDataSetChanged();
            }
        });

        linearLayout.addView(save);
        linearLayout.addView(clear);

        layout.addView(linearLayout);
        layout.addView(listView);
        dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        // ColorDrawable(0) is fully transparent, leaving only the views' own backgrounds visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setAttributes(wlp);
    }

    public void show() {
        // Clearing first keeps lines already loaded by the constructor or an earlier show from
        // appearing twice.
        mAdapter.getList().clear();
        mAdapter.getList().addAll(tinyDB.getList(LogUtils.KEY_LOG));
        mAdapter.notifyDataSetChanged();
        dialog.show();
    }

    private void saveLog() {
        // Each line gets a trailing newline, so "a" and "b" give "a\nb\n", and an empty list gives
        // an empty file.
        String log = "";
        for (String s : mAdapter.getList()) {
            log += s + "\n";
        }
        // The time part uses hyphens in place of colons, so the file name contains no colons.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
        String date = df.format(Calendar.getInstance().getTime());
        writeToFile(date, log);
    }

    public void writeToFile(String fileName, String body) {
        try {
            File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LogFile/");
            if (!root.exists()) {
                root.mkdirs();
            }
            // Two saves within the same second share a name, and FileOutputStream truncates, so
            // the later save overwrites the earlier file.
            File myFile = new File(root, fileName + ".txt");
            if (!myFile.exists()) {
                myFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(myFile);
            // getBytes() encodes with the platform default charset.
            fos.write(body.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
