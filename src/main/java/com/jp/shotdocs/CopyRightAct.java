package com.jp.shotdocs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.jp.shotdocs.libs.Utility;

public class CopyRightAct extends Activity implements OnClickListener{
	/**
	 * url1 to url6 pair with copy_right_text1 to copy_right_text6 in onClick, in the same order.
	 */
	private String url1="http://www.vendor-one.example/ ";
	private String url2="http://www.vendor-two.example";
	private String url3="http://opensource.org/licenses/mit-license.php/";
	private String url4="http://www.apache.org/licenses/LICENSE-2.0";
	private String url5="http://dev.evernote.com/documentation/reference/api_license.php";
	private String url6="http://opensource.org/licenses/BSD-license.php";
	private String url7="http://opensource.org/licenses/mit-license.php/";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.copyright);
		TextView cpt1 = (TextView)findViewById(R.id.copy_right_text1);
		TextView cpt2 = (TextView)findViewById(R.id.copy_right_text2);
		TextView cpt3 = (TextView)findViewById(R.id.copy_right_text3);
		TextView cpt4 = (TextView)findViewById(R.id.copy_right_text4);
		TextView cpt5 = (TextView)findViewById(R.id.copy_right_text5);
		TextView cpt6 = (TextView)findViewById(R.id.copy_right_text6);
		// All six views share this activity as their listener, and onClick tells them apart by
		// view id.
		cpt1.setOnClickListener(this);
		cpt2.setOnClickListener(this);
		cpt3.setOnClickListener(this);
		cpt4.setOnClickListener(this);
		cpt5.setOnClickListener(this);
		cpt6.setOnClickListener(this);
	}
	
	private void showDialog(final String link) {
		// The dialog comes from Utility.showOpenBrowserDialog, so its layout must hold views with
		// ids btnCancel and btnOk, or these lookups return null.
		final Dialog dialog=Utility.showOpenBrowserDialog(this);
		dialog.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.btnOk).setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// The flag is cleared before leaving for the browser, and onResume sets it to true
				// again when this screen comes back.
				MainAct.mCanCLoseApp=false;
				dialog.dismiss();
				Intent i=new Intent(Intent.ACTION_VIEW,Uri.parse(link));
				startActivity(i);
			}
		});
		dialog.show();
		
	}

	public void onClick(View v) {
		// Any other id falls to default and opens nothing.
		switch (v.getId()) {
		case R.id.copy_right_text1:
			showDialog(url1);
			break;
		case R.id.copy_right_text2:
			showDialog(url2);
			break;	
		case R.id.copy_right_text3:
			showDialog(url3);
			break;
		case R.id.copy_right_text4:
			showDialog(url4);
			break;
		case R.id.copy_right_text5:
			showDialog(url5);
			break;
		case R.id.copy_right_text6:
			showDialog(url6);
			break;
		
		default:
			break;
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, the first one included, so the flag is true whenever this
		// screen is in front.
		MainAct.mCanCLoseApp=true;
	}
}
