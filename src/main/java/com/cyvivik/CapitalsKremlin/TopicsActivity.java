/*
 * Shows the news topics from NewsData as tappable labels whose text size and colour fade with list
 * position, wrapped into rows that fit the screen width. onResume either reuses the cached topics
 * or calls loadTopics, which fetches them in the background under a progress dialog and calls
 * setTopics on success or offers a retry. setTopics builds one TextView per topic and adds them
 * loosely to topic_list so they get measured, then arms the global layout listener. After the next
 * layout pass that listener moves the measured views into inflated rows. Tapping a label opens
 * SearchActivity with its text and closes this screen.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvivik.CapitalsKremlin.support.NewsData;
import com.cyvivik.CapitalsKremlin.support.NoticeServer;
import com.cyvivik.CapitalsKremlin.support.TabMenuBar;

import java.util.Vector;

public class TopicsActivity extends NNActivity {
	/**
	 * Topics at index 0 to MAX_ITEMS_SIZED shrink linearly from MAX_FONT_SIZE to MIN_FONT_SIZE,
	 * and later ones stay at MIN_FONT_SIZE; for example, index 15 gives 28 - 0.5 * 16 = 20.
	 */
	private static final int MIN_FONT_SIZE = 12;
	private static final int MAX_FONT_SIZE = 28;
	private static final int MAX_ITEMS_SIZED = 30;
	
	private static int mSearchNumber = 1;
	
	/**
	 * Holds the topic views in list order; setTopics fills it and the layout listener walks it by
	 * index to place the views into rows.
	 */
	private Vector<TextView> mTopicViewList = new Vector<TextView>();
	
	// General
	private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;
	private View.OnClickListener mClickListener;
	
	// Data
	private NewsData mNewsData;	
	
	// UI
	private boolean mLayoutComplete = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topics);
        
        // About
        ImageButton about = (ImageButton)findViewById( R.id.about_button );
        about.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
               // switch to the about activity
               Intent i = new Intent(getApplicationContext(), AboutActivity.class);
               startActivity(i);
            }
		});
        
        // Check for header image
        if (getResources().getString(R.string.use_header_img).equals("true")) {
        	ImageView image = (ImageView)findViewById(R.id.main_title_img);
        	image.setVisibility(View.VISIBLE);
        	TextView title = (TextView)findViewById(R.id.main_title);
        	title.setVisibility(View.GONE);
        }

        // Data components
        mNewsData = NewsData.instance();
        
        // Refresh
        ImageButton refreshButton = (ImageButton)findViewById( R.id.refresh_topics_button );
        refreshButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View arg0)
            {
                loadTopics();
            }
        });
        
        // Layout
        mLayoutListener =
        	new ViewTreeObserver.OnGlobalLayoutListener() {
               public void onGlobalLayout() {
            	   // Global layout fires on every layout pass, including the ones caused by moving
            	   // views below, so the flag limits the rearranging to the first pass after
            	   // setTopics resets it.
            	   if (!mLayoutComplete) {
            		   mLayoutComplete = true;
		               LinearLayout topicList = (LinearLayout)findViewById(R.id.topic_list);
		               
		               // Get the max width for arranging items
		               WindowManager w = getWindowManager();
		               Display d = w.getDefaultDisplay();
		               // The screen width in pixels is the limit each row's summed label widths
		               // must stay under.
		               int maxWidth = d.getWidth();
		               
		               // Iterate the list
		               LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		               int j = 0;
		               
		               // Greedy packing: the outer loop opens a new row and the inner loop fills
		               // it until the next label would reach maxWidth.
		               while (j < mTopicViewList.size()) {
		            	   LinearLayout row = 
		            		   (LinearLayout)inflater.inflate(R.layout.topic_row, topicList, false);
		            	   // Rows are appended after the loose labels, and each label is removed
		            	   // as it is placed, so in the end topic_list holds only rows, in topic
		            	   // order.
		            	   topicList.addView( row );
			                	
		            	   int width = 0;
			               boolean addItems = true;
			               while (addItems && j < mTopicViewList.size()) {
			            	   // Add it
			            	   TextView t = mTopicViewList.get(j);
			            	   // The measured widths are valid because setTopics added these views
			            	   // straight to topic_list and a layout pass has measured them; width
			            	   // restarts at 0 for each row.
			            	   width += t.getMeasuredWidth();
			            	   // An empty row always takes the label, so a label wider than the
			            	   // screen still gets its own row. Example with maxWidth 720: widths
			            	   // 200 and 300 fit (sum 500), but adding 250 reaches 750, so 250
			            	   // starts the next row.
			            	   if (row.getChildCount() == 0 || width < maxWidth) {
			            		   // A view can have only one parent, so it must leave topic_list
			            		   // before it joins the row.
			            		   topicList.removeView( t );
			            		   row.addView( t );
			            		   j++;
			            	   } else {
			            		   addItems = false;
			            	   }
			               }
		               }
            		   
		               topicList.invalidate();
            		}
            	}
        	};
        	
        mClickListener =
        	new View.OnClickListener()
            {
                public void onClick(View v)
                {
                	// Get the string
                	TextView tv = (TextView)v;
                	String topicString = tv.getText().toString();
                	
                	// Create a search intent
                	Intent searchActivity = new Intent(TopicsActivity.this, SearchActivity.class);
                	searchActivity.putExtra(SearchActivity.SEARCH_STRING_KEY, topicString);
                	
                	// Start the search activity
                	startActivity(searchActivity);

                	// Finish this activity
                	finish();
                }        	
            };
    }
	
	@Override
    public void onResume()
    {
    	super.onResume();
    	
    	// Update selected tabs
    	TabMenuBar menu = (TabMenuBar)findViewById(R.id.topics_menu_bar);
    	menu.setChecked( TabMenuBar.Tabs.TOPICS_TAB );
		
        // Topics are fetched only when none are cached (null or empty); otherwise the views are
        // rebuilt from the cache without a network call.
        if (mNewsData.getTopics() == null || mNewsData.getTopics().size() == 0) {
        	loadTopics();
        } else {
        	setTopics();
        }
    }
	
	@Override
	protected void init()
	{
		super.init();
		if (fillStandardAdPosition())
			initAd();
	}
	
	private void loadTopics()
	{
		// Setup a handler to wait for the search to complete
		Handler h = new Handler()
		{
	          public void handleMessage(Message msg)
	          {
		        	// Locks on the activity, and once isDead() reports true the reply is dropped
		        	// without touching any view.
		        	synchronized (TopicsActivity.this) {
		        		if (isDead())
		        			return;
		        		super.handleMessage(msg);
		        		// RESULT_SUCCESS means the load succeeded. Any other value offers a retry
		        		// through loadTopics.
		        		if (msg.what == NoticeServer.RESULT_SUCCESS) { 
			     			setTopics();
			    		} else {
			    			showConnectionAlert(new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {
			    					loadTopics();
								}
							});
			    		}
		        		// Runs after either branch, ending the progress dialog started in
		        		// loadTopics.
		        		stopProgress();
		        	}
	          }
		};
		
		// Update
        startProgress(
     		getResources().getString(R.string.label_searching),
			null);
        
        // Request up to 50 topics
        mNewsData.loadTopics(h, 50);
	}
	
	public void setTopics()
	{
		// Re-arms the one-time rearrangement in the layout listener for the new set of views.
		mLayoutComplete = false;
		
		// Get the topics
		Vector<String> topics = mNewsData.getTopics();
		
		// Get the list to add views from
		LinearLayout topicList = (LinearLayout)findViewById(R.id.topic_list);
		// Clears the old rows and views so a refresh does not duplicate topics.
		topicList.removeAllViews();
		mTopicViewList.clear();

		// Inflater
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        
		// Create a view for each one
		int total = topics.size();
		for (int i = 0; i < total; ++i) {
			String topicString = topics.get(i);
			
			// Inflate the topic view
			TextView textView =
				(TextView)inflater.inflate(R.layout.topic_view, topicList, false);
			
			// User font?
			String topicFont = getString(R.string.topic_font);
			// An empty topic_font keeps the layout's default typeface; otherwise the font is
			// loaded from assets/fonts/.
			if (topicFont.length() > 0) {
				Typeface face = Typeface.createFromAsset(getAssets(), "fonts/" + topicFont);
				textView.setTypeface(face);
			}
			
			// Set the text
			textView.setText( topicString );
			
			// Add to list
			mTopicViewList.add(textView);

			// Set the size
	        int size = MIN_FONT_SIZE;
	        // The size is computed as a float and then truncated; index 30 gives 28 - 16 = 12, and
	        // index 31 onward keeps MIN_FONT_SIZE.
	        if (i <= MAX_ITEMS_SIZED) {
	        	size = (int)(MAX_FONT_SIZE - ((float)i / MAX_ITEMS_SIZED) * (MAX_FONT_SIZE - MIN_FONT_SIZE));
	        }
	        textView.setTextSize(size);
	        // Set the padding
	        textView.setPadding(6, 0, 6, (MAX_FONT_SIZE - size) / 3);

			// Set the color
			int blue;
			int color;
			// The first 21 topics fade from pure blue, rgb(0,0,255) at index 0, to rgb(80,80,95)
			// at index 20, which matches the fixed colour used for every later topic, so there is
			// no jump.
			if (i <= 20) {
				color = i * 4;
				blue = 255 - (color * 2); 
			} else {
				color = 80;
				blue = 95;
			}
			textView.setTextColor(Color.rgb(color, color, blue));
			
			// Set its click listener
			textView.setOnClickListener(mClickListener);
		}

		// Add each to the top level layout
		for (int j = 0; j < mTopicViewList.size(); ++j) {
			// Add it
			TextView t = mTopicViewList.get(j);
			// The labels are added flat here so the coming layout pass measures them before the
			// listener moves them into rows.
			topicList.addView( t );
		}
        
        // Wait for the layout to finish. The listener is registered once, however often this runs.
		ViewTreeObserver vto = topicList.getViewTreeObserver(); 
        vto.removeGlobalOnLayoutListener(mLayoutListener);
        vto.addOnGlobalLayoutListener(mLayoutListener); 
	}
 }
