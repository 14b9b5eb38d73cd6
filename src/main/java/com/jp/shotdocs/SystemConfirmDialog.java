/*
 * Activity that only shows the system_confirm_dialog layout and attaches no behaviour.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.os.Bundle;

public class SystemConfirmDialog extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_confirm_dialog);
		}
}
