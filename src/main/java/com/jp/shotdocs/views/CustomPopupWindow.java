/*
 * Shows the R.layout.popup view in a non-focusable popup that spans the display width near the top
 * of the screen, and dismisses it when the view is tapped.
 */
package com.jp.shotdocs.views;

import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.jp.shotdocs.R;

public class CustomPopupWindow {

	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	private PopupWindow mPopupWindow = null;

	public CustomPopupWindow() {

	}

	public CustomPopupWindow(Context context, LayoutInflater inflater) {
		this.mContext = context;
		this.mLayoutInflater = inflater;
	}

	/**
	 * The null check means the popup is built and shown at most once per object; after a dismiss
	 * the field stays set. It needs the two-argument constructor for context and inflater.
	 */
	public synchronized void show() {
		if (mPopupWindow == null) {
			Display display = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			final View view = mLayoutInflater.inflate(R.layout.popup, null);

			mPopupWindow = new PopupWindow(view,
					ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			mPopupWindow.setWidth(display.getWidth());

			mPopupWindow.showAtLocation(view, Gravity.TOP, 0, 120);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});
		}
	}

	/**
	 * Needs show() to have run first, since only show() sets mPopupWindow.
	 */
	public void hide() {
		mPopupWindow.dismiss();
	}
}
