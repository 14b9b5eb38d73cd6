/*
 * Lets the user pick between normal and shot docs note shooting mode. The choice is stored as the
 * boolean ConfigLib.SHOOTING_MODE in the default preferences, where true means normal and is also
 * the default when the key is unset. onCreate shows the check image for the stored mode. Each row
 * click writes the new value, commits it and swaps which check image is visible. SettingAct reads
 * the same key in onResume to update its label.
 */
package com.jp.shotdocs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jp.shotdocs.configs.ConfigLib;
import com.jp.shotdocs.libs.AppPreferencesLib;

public class ShootingModeAct extends Activity implements View.OnClickListener  {
	ImageView normal_mode;
	ImageView shot_doc_mode;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	Intent myIntent = new Intent("ShootingModeAct");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shooting_mode);
		
		/* Get shooting mode from Intent*/
		String shooting_mode = getIntent().getStringExtra("ShootingMode"); 

		normal_mode = (ImageView) findViewById(R.id.check_normal_mode);
		shot_doc_mode = (ImageView) findViewById(R.id.check_shot_docs_note);
		shooting_mode = getIntent().getStringExtra("ShootingMode");

		RelativeLayout LnNormal = (RelativeLayout) findViewById(R.id.normal_mode);
		LnNormal.setOnClickListener(this);
		
		RelativeLayout LnShotDocsNote = (RelativeLayout) findViewById(R.id.shot_docs_note_mode);
		LnShotDocsNote.setOnClickListener(this);
		
		AppPreferencesLib appPreferencesLib = new AppPreferencesLib(
				getApplicationContext());
		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		Boolean normalMode = preferences.getBoolean(ConfigLib.SHOOTING_MODE, true);
		if (normalMode) {
			normal_mode.setVisibility(View.VISIBLE);
			shot_doc_mode.setVisibility(View.INVISIBLE);
			

		} else {
			normal_mode.setVisibility(View.INVISIBLE);
			shot_doc_mode.setVisibility(View.VISIBLE);
			
		}
		
		// One editor is kept for the activity's life and reused by each click; every click commits
		// right away, so the choice persists without any further action.
		editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	}
	
	
	@Override
	public void onClick(View v) {
		final Intent myIntent = new Intent(
				ConfigLib.ACTION_CHANGE_MAIN);
		switch (v.getId()) {
		// Each branch leaves exactly one check image visible, matching the value just written:
		// true for normal, false for shot docs note.
		case R.id.normal_mode:
		
				editor.putBoolean(ConfigLib.SHOOTING_MODE, true);
				normal_mode.setVisibility(View.VISIBLE);
				shot_doc_mode.setVisibility(View.INVISIBLE);
				editor.commit();
				break;
		case R.id.shot_docs_note_mode:
				
				editor.putBoolean(ConfigLib.SHOOTING_MODE, false);
				normal_mode.setVisibility(View.INVISIBLE);
				shot_doc_mode.setVisibility(View.VISIBLE);
				editor.commit();

				AppPreferencesLib appPreferencesLib = new AppPreferencesLib(
						getApplicationContext());
				final SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(this);
				Boolean shooting_mode = preferences.getBoolean(ConfigLib.SHOOTING_MODE, true);
				break;
		default:
			break;
		}
	}
}
