/*
 * Builds the settings screen from mSettings. init sets each control to its stored value and only
 * then attaches a listener that writes changes straight back. loadSections draws one row per
 * section. Toggling or moving a section stores the change and redraws every row, so the rows
 * always follow Settings' current order.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.Settings;
import com.cyvivik.CapitalsKremlin.support.TabMenuBar;

import java.util.Vector;

/**
 * Turns sections on and off and moves them up the list, and sets the font size, thumbnails and
 * alerts. In grouped style it also leads to AddCatActivity.
 */
public class CustomizeActivity extends NNActivity {
	/**
	 * Font sizes run from 5 to 25. The seek bar works in offsets from MIN_FONT_SIZE, because its
	 * progress starts at 0.
	 */
	private static final int MIN_FONT_SIZE = 5;
	private static final int MAX_FONT_SIZE = 25;

	private LinearLayout mSectionList;
	private LayoutInflater mInflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customize);
		mInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		mSectionList = (LinearLayout)findViewById(R.id.section_list);

		ImageButton about = (ImageButton)findViewById(R.id.about_button);
		about.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), AboutActivity.class);
				startActivity(i);
			}
		});
	}

	@Override
	public void onResume() {
		// A screen already set up rebuilds its list, so sections added in AddCatActivity show.
		boolean wasInit = mInit;
		// mInit is read before super.onResume(), so wasInit holds the value from before the base
		// class's resume work runs.
		super.onResume();
		TabMenuBar menu = (TabMenuBar)findViewById(R.id.customize_menu_bar);
		menu.setChecked(TabMenuBar.Tabs.CUSTOMIZE_TAB);
		if (wasInit)
			loadSections();
	}

	@Override
	protected void init() {
		super.init();

		// The layout hides the button; grouped style shows it.
		Button addCats = (Button)findViewById(R.id.add_cat_button);
		if (mSettings.getSectionStyle() == Settings.CAT_FORMAT_GROUPED) {
			addCats.setVisibility(View.VISIBLE);
			addCats.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(CustomizeActivity.this, AddCatActivity.class));
				}
			});
		}

		SeekBar fontSize = (SeekBar)findViewById(R.id.font_size);
		// With a range of 5 to 25 the bar's max is 20: a stored size of 12 shows as progress 7,
		// and progress 20 is stored as 25.
		fontSize.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
		fontSize.setProgress(mSettings.getFontSize() - MIN_FONT_SIZE);
		// The listener is attached after setProgress, so placing the thumb at the stored value
		// writes nothing back; every later change stores progress plus 5.
		fontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				mSettings.setFontSize(progress + MIN_FONT_SIZE);
			}
			public void onStartTrackingTouch(SeekBar bar) { }
			public void onStopTrackingTouch(SeekBar bar) { }
		});

		// Each box shows the stored value before its listener is set, so setting it up stores
		// nothing.
		CheckBox thumbnails = (CheckBox)findViewById(R.id.thumbnails_check);
		thumbnails.setChecked(mSettings.getThumbnails());
		thumbnails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				mSettings.setThumbnails(isChecked);
			}
		});

		CheckBox alerts = (CheckBox)findViewById(R.id.alerts_check);
		alerts.setChecked(mSettings.getAlertsEnabled());
		alerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean isChecked) {
				mSettings.setAlertsEnabled(isChecked);
			}
		});

		loadSections();
	}

	/**
	 * One row a section, in the stored order. A change rebuilds the list, because Settings re-sorts
	 * enabled sections ahead of the others.
	 */
	private void loadSections() {
		// Old rows are dropped first; without this each rebuild would append a second copy of the
		// list.
		mSectionList.removeAllViews();
		Vector<String> sections = mSettings.getSectionList();
		for (int i = 0; i < sections.size(); i++) {
			final String section = sections.get(i);
			// pos is copied into a final local so the up listener can move the section to the
			// index just above where its row was drawn.
			final int pos = i;
			// Inflating against mSectionList without attaching gives the row the list's layout
			// params; addView below attaches it once it is filled.
			View row = mInflater.inflate(R.layout.section_setting, mSectionList, false);
			((TextView)row.findViewById(R.id.section_name)).setText(section);

			CheckBox check = (CheckBox)row.findViewById(R.id.section_check);
			// The box is set before its listener exists, so drawing the row neither stores the
			// value nor starts another rebuild from inside this loop.
			check.setChecked(mSettings.getSectionEnabled(section));
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton b, boolean isChecked) {
					mSettings.setSectionEnabled(section, isChecked);
					loadSections();
				}
			});

			Button up = (Button)row.findViewById(R.id.up_button);
			// The first row has nowhere to go, so its up button is disabled. For any other row,
			// such as the fourth, a press asks Settings to move the section from index 3 to 2.
			up.setEnabled(pos > 0);
			up.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mSettings.moveSection(section, pos - 1);
					loadSections();
				}
			});
			mSectionList.addView(row);
		}
	}
}
