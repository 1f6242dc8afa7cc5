/*
 * Entry screen of the report tab with three choices: the about screen, a written report in
 * ReportActivity, and a direct phone call to the number in the report_phone string resource. The
 * call choice is hidden when that string is empty, and each onResume marks the report tab as
 * checked.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;

import com.cyvivik.CapitalsKremlin.support.TabMenuBar;

//////////////////////////////////////////////////////////////////////////////////////
public class ReportPickerActivity extends NNActivity {
////////////////////////////////////////////////////////////////////////////////////
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_picker);

		ImageButton about = (ImageButton)findViewById(R.id.about_button);
		about.setOnClickListener(new OnClickListener() { 

      public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(i);
      }					
    });
		
		ImageButton reportButton = (ImageButton)findViewById(R.id.report_button);
		reportButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent i = new Intent(getApplicationContext(), ReportActivity.class);
				startActivity(i);
			}
			
		});
		
		ImageButton callButton = (ImageButton)findViewById(R.id.call_button);
		callButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Phone Call
  			String number = getResources().getString(R.string.report_phone);
 				Uri phoneUri = Uri.parse("tel:" + number);
				// ACTION_CALL places the call at once instead of only opening the dialer with the
				// number.
				Intent i = new Intent(Intent.ACTION_CALL, phoneUri);
				startActivity(i);
			}
			
		});

		// Disable the phone option if there is no phone number
		String phoneNum = getResources().getString(R.string.report_phone);
		// Hides the whole phone_option view, not only the call button.
		if (phoneNum == null || phoneNum.length() == 0) {
			findViewById(R.id.phone_option).setVisibility(View.GONE);
		}

	}

	public void onResume() {
		super.onResume();
		TabMenuBar menu = (TabMenuBar)findViewById(R.id.tab_bar);
		// Checked on every resume so the tab bar matches this screen after returning from another
		// one.
		menu.setChecked(TabMenuBar.Tabs.REPORT_TAB);
	}

}
//////////////////////////////////////////////////////////////////////////////////////
