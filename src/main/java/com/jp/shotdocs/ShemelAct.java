/*
 * Activity that only runs the superclass onCreate and sets no layout.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.os.Bundle;

public class ShemelAct extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	} 
}
