/*
 * Shows the sections of one settings group and lets the user browse them and switch them on or
 * off. onResume reads the group name from the intent extra, asks mSettings for that SectionList
 * and feeds its flat child list to AddAdapter. AddAdapter's rows show an expander for groups and a
 * check or add marker for child sections. Tapping a group starts another copy of this activity for
 * that group; tapping a child section flips its enabled flag in mSettings and redraws the rows.
 * Done opens CustomizeActivity and closes this screen, while Back only closes it.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.SectionList;

import java.util.List;

public class AddCatActivity extends NNActivity {

    /**
     * Intent extra holding the group to list; it is set when a group row is tapped and read again
     * in onResume.
     */
    public static final String GROUP_NAME_EXTRA = "group_name";
    
    private String mGroupName;
    private AddAdapter mAdapter;

    private ListView mListView = null;
    private LayoutInflater mInflater;
	/**
	 * Replaced on every onResume; its flat child list backs the adapter, so list positions index
	 * it directly in isChildSection.
	 */
	private SectionList mSectionList = null;
    
    private AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
            String section = (String)adapter.getItemAtPosition(pos);
            
            // The position works as an index into mSectionList because the adapter was built from
            // its flat child list in the same order.
            if(!mSectionList.isChildSection(pos))
            {
                Intent i = new Intent(AddCatActivity.this, AddCatActivity.class);
                i.putExtra(GROUP_NAME_EXTRA, section);
                AddCatActivity.this.startActivity(i);
            }
            else //it's a category
            {
                // The setting is flipped first and the tapped row's markers are set from the new
                // value at once; notifyDataSetChanged then rebinds every row from the stored
                // settings.
                boolean enabled = !mSettings.getSectionEnabled(section);
                mSettings.setSectionEnabled(section, enabled);
                ImageView removeOption = (ImageView)(view.findViewById(R.id.check));
                TextView addOption     = (TextView)(view.findViewById(R.id.add));

                removeOption.setVisibility(enabled ? View.VISIBLE : View.GONE);
                addOption.setVisibility(enabled ? View.GONE : View.VISIBLE);
            }
            
            ((AddAdapter)adapter.getAdapter()).notifyDataSetChanged();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_cat);

        Button backButton = (Button)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button doneButton = (Button)findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), CustomizeActivity.class);
                startActivity(i);
                finish();
            }
        });

        // The header image replaces the text title only when the use_header_img string resource is
        // exactly "true".
        if (getResources().getString(R.string.use_header_img).equals("true")) {
            findViewById(R.id.main_title_img).setVisibility(View.VISIBLE);
            findViewById(R.id.main_title).setVisibility(View.GONE);
        }
        
        // Kept for AddAdapter.getView, which inflates rows with it; it is set here before onResume
        // creates the adapter.
        mInflater =
            (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        mListView = (ListView)findViewById(R.id.cat_list);
        mListView.setOnItemClickListener(mItemListener);
    }

    @Override
    public void onResume() {
        super.onResume();        

        // Reloading here rebuilds the list from current settings each time the screen returns, for
        // example after a child screen toggled sections.
        mGroupName = getIntent().getStringExtra(GROUP_NAME_EXTRA);
        mSectionList = mSettings.getSectionGroup(mGroupName);
        
        mAdapter = new AddAdapter(this, mSectionList.getFlatChildList());        
        mListView.setAdapter(mAdapter);
        mListView.invalidate();
    }

    class AddAdapter extends ArrayAdapter<String> {
        
        ListView mListView;
        
        public AddAdapter(Context context, List<String> sections) {
            // The layout passed here is not used for rows, since getView is overridden and
            // inflates add_cat_item itself.
            super(context, R.layout.section_setting, sections);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            LinearLayout section;
            
            // Recycled rows are reused as they are, so every marker's visibility is set below on
            // each call rather than only when a row is inflated.
            if (convertView != null) {
                section = (LinearLayout)convertView;
            }
            else {
                section = (LinearLayout)mInflater.inflate(R.layout.add_cat_item, mListView, false);
            }

            String sectionName = getItem(position);
            TextView sectionTitle = (TextView)section.findViewById(R.id.section_name);
            sectionTitle.setText(sectionName);
                    
            ImageView groupOption   = (ImageView)(section.findViewById(R.id.expander));
            ImageView removeOption  = (ImageView)(section.findViewById(R.id.check));
            TextView addOption      = (TextView)(section.findViewById(R.id.add));
                    
            boolean isGroup = !mSectionList.isChildSection(position);
                    
            groupOption.setVisibility(isGroup ? View.VISIBLE : View.GONE);
                    
            boolean enabled = mSettings.getSectionEnabled(sectionName);
                    
            // A child section shows exactly one marker, the check when enabled and the add marker
            // when disabled; group rows show neither, only the expander.
            removeOption.setVisibility((! isGroup && enabled) ? View.VISIBLE : View.GONE);            
            addOption.setVisibility(  (! isGroup && ! enabled) ? View.VISIBLE : View.GONE);

            return section;
        }
    }
    
    @Override
    protected void init()
    {
        super.init();
    }
}
