/*
 * Builds a title-less dialog pinned to the bottom centre of the window with the popup animation,
 * showing the multi-selection delete layout, whose cancel button dismisses it.
 */
package com.jp.shotdocs.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.jp.shotdocs.R;

public class CustomDialogMultiSelectDelete extends Dialog {
	private Button mButtonCancel;
	

	public CustomDialogMultiSelectDelete(Context context) {
		super(context, R.style.Dialog);

		WindowManager.LayoutParams wmlp = getWindow().getAttributes();

		wmlp.y = 0;
		wmlp.x = 0;
		wmlp.gravity = Gravity.BOTTOM | Gravity.CENTER;

		getWindow().setAttributes(wmlp);

		getWindow().getAttributes().windowAnimations = R.style.PopupWindowAnimation;

		// The no-title feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_multi_seletion_delete_layout);
		
		initButton(context);
	}
	private void initButton(Context context) {
		
		// This id must exist in the inflated layout; otherwise the lookup yields null and setting
		// the listener throws.
		mButtonCancel = (Button) findViewById(R.id.multiselect_btn_cancel_export);
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	
	}

}
