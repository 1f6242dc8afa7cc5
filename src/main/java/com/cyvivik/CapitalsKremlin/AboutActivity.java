/*
 * Inflates the about layout and wires its back button to finish(), so pressing it closes this
 * screen; nothing is read or stored.
 */
package com.cyvivik.CapitalsKremlin;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shows the app's name and what it offers; back closes the screen.
 */
public class AboutActivity extends NNActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		Button backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
