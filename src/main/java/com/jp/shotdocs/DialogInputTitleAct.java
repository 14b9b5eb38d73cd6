/*
 * Asks the user for a title and returns it to the caller, along with the integer target that came
 * in under TARGET_UPLOAD. OK returns RESULT_OK with both extras. Cancel returns RESULT_CANCELED
 * with an empty intent. onStop sets result code -1000 with both extras and finishes, so the screen
 * also closes when it is left without a button.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class DialogInputTitleAct  extends Activity implements android.view.View.OnClickListener{
    private EditText mTxtTitle;
	/**
	 * These are the extra keys shared with the caller: PREFIX_EXTRA carries the typed title back,
	 * and TARGET_UPLOAD carries the target in and back unchanged.
	 */
	public static String PREFIX_EXTRA="PREFIX_EXTRA";
	public static String TARGET_UPLOAD="TARGET_UPLOAD";
	private int mTarget;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_title_upload);
		// The target is -1 when the caller sent none, and it is still passed back as it is.
		mTarget=getIntent().getIntExtra(TARGET_UPLOAD, -1);
		final Button dialogButtonOK =(Button)findViewById(R.id.btnOk);
		final  Button dialogButtonCancel=	(Button)findViewById(R.id.btnCancel);
        mTxtTitle=(EditText)findViewById(R.id.txtUploadTitle);
        // Places the cursor after any text already in the field.
        mTxtTitle.setSelection(mTxtTitle.getText().toString().length());
	    dialogButtonOK.setOnClickListener(this);
        dialogButtonCancel.setOnClickListener(this);
        mTxtTitle.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false leaves every key to the EditText's own handling.
				return false;
			}
		});
	}
	@Override
	public void onClick(View v) {
		final Intent intent=new Intent();
		switch (v.getId()) {
		case R.id.btnOk:
				intent.putExtra(PREFIX_EXTRA, mTxtTitle.getText().toString());
				intent.putExtra(TARGET_UPLOAD, mTarget);
				setResult(RESULT_OK,intent);
				finish();
			break;
		case R.id.btnCancel:
			setResult(RESULT_CANCELED,intent);
			finish();
			break;
		default:
			break;
		}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		final Intent intent=new Intent();
		intent.putExtra(PREFIX_EXTRA, mTxtTitle.getText().toString());
		intent.putExtra(TARGET_UPLOAD, mTarget);
		// This uses the same extras as OK, but with result code -1000.
		setResult(-1000,intent);
		finish();
	}
	

	

}
