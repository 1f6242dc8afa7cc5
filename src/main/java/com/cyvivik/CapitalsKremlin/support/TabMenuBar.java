/*
 * Builds a horizontal bar of radio-style tab buttons, each of which opens its own activity when
 * checked. The constructor reads string resources to decide which tabs exist. It adds each button
 * as a child and records its Tabs value in _loaded in the same order, so a tab's index in _loaded
 * is its child index. setChecked uses that mapping to check a tab. The bar listens to every
 * button: it unchecks the others and calls the chosen button's gotoActivity, which starts the
 * target activity and finishes the activity NNActivity.getLastSelected returns.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.cyvivik.CapitalsKremlin.CustomizeActivity;
import com.cyvivik.CapitalsKremlin.NNActivity;
import com.cyvivik.CapitalsKremlin.NewsMenuActivity;
import com.cyvivik.CapitalsKremlin.NoticeNewsActivity;
import com.cyvivik.CapitalsKremlin.R;
import com.cyvivik.CapitalsKremlin.ReportPickerActivity;
import com.cyvivik.CapitalsKremlin.SearchActivity;
import com.cyvivik.CapitalsKremlin.TopicsActivity;

import java.util.Vector;

public class TabMenuBar extends LinearLayout implements CompoundButton.OnCheckedChangeListener {
  /**
   * Kept parallel to the child views: entry i names the tab of child i, and setChecked depends on
   * that order.
   */
  private Vector<Tabs> _loaded = new Vector<Tabs>();
  
  public enum Tabs {
      NEWS_TAB,
      NEWS_MENU_TAB,
      SEARCH_TAB,
      TOPICS_TAB,
      REPORT_TAB,
      CUSTOMIZE_TAB;
  };
  
  public TabMenuBar(Context context){ this(context, null);}
  
  public TabMenuBar(Context context, AttributeSet attrs){
    super(context, attrs);
    Resources res = context.getResources();
    
    setOrientation(LinearLayout.HORIZONTAL);
    setBackgroundResource(R.drawable.menu_bkg);
    
    // See if we have to add the News Tab or the News Menu Tab
    String tstr = res.getString(R.string.news_tab, "default");
    // Only "default" or "menu" add a news tab, both with the same icon; any other value leaves the
    // bar without a news tab.
    if (tstr.equals("default")) {
    	TabButton tbutton = new TabButton(context, 
    			R.drawable.news_tab,
    			NoticeNewsActivity.class);
    	addView(tbutton);
    	tbutton.setOnCheckedChangeListener(this);
    	_loaded.add(Tabs.NEWS_TAB);
    } else if (tstr.equals("menu")) {
    	TabButton tbutton = new TabButton(context, 
    			R.drawable.news_tab,
    			NewsMenuActivity.class);
    	addView(tbutton);
		tbutton.setOnCheckedChangeListener(this);
		_loaded.add(Tabs.NEWS_MENU_TAB);
	}
                
    // See if we have to add the Search Tab
    tstr = res.getString(R.string.search_tab, "false");
    if (tstr.equals("true")) {
    	TabButton tbutton = new TabButton(context,
    			R.drawable.search_tab,
    			SearchActivity.class);
    	// Single-top makes the launch reuse a search activity already at the top of the stack
    	// instead of stacking a second one.
    	tbutton.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	addView(tbutton);
    	tbutton.setOnCheckedChangeListener(this);
    	_loaded.add(Tabs.SEARCH_TAB);
    }

    // See if we have to add the Topics Tab
    tstr = res.getString(R.string.topics_tab, "false");
    if (tstr.equals("true")) {
    	TabButton tbutton = new TabButton(context,
    			R.drawable.topics_tab,
    			TopicsActivity.class);
    	addView(tbutton);
    	tbutton.setOnCheckedChangeListener(this);
		_loaded.add(Tabs.TOPICS_TAB);
    }
        
    // See if we have to add the Report Tab
    tstr = res.getString(R.string.report_tab, "false");
    if (tstr.equals("true")) {
    	TabButton tbutton = new TabButton(context,
    			R.drawable.report_tab,
    			ReportPickerActivity.class);
    	addView(tbutton);
    	tbutton.setOnCheckedChangeListener(this);
    	_loaded.add(Tabs.REPORT_TAB);
    }
        
    // See if we have to add the Customize Tab
    tstr = res.getString(R.string.customize_tab, "false");
    if (tstr.equals("true")) {
    	TabButton tbutton = new TabButton(context,
    			R.drawable.customize_tab,
    			CustomizeActivity.class);
    	addView(tbutton);
    	tbutton.setOnCheckedChangeListener(this);
    	_loaded.add(Tabs.CUSTOMIZE_TAB);
    }
  }
    
  public void setChecked(Tabs item) {
	  // Gives -1 for a tab the constructor did not add, so the call does nothing.
	  int pos = _loaded.indexOf(item);
	  if (pos < 0 || pos > getChildCount()) {
		  return;
	  }
	  ((TabButton)getChildAt(pos)).setChecked(true);
  }
  
	/**
	 * To customize the appearance of the active Tab button, we must
	 * extend RadioButton and override setButtonDrawable.
	 *
	 */
	class TabButton extends RadioButton {
  	
	  /**
	   * Activity class that gotoActivity launches; _flags are applied to its intent.
	   */
	  private Class _activity = null; 
	  private int _flags = 0;
	  private int _resID = 0;
	  private Drawable _buttonDrawable = null;
  	
	  public TabButton(Context context, int resID, Class activity) {
		  super(context);
		  _activity = activity;
		  _resID = resID;
		  setButtonDrawable(_resID);
    	    	
    	// Weight 1 gives each tab an equal share of the bar's width.
    	LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
    			LayoutParams.WRAP_CONTENT, 1);
    	lp.gravity = Gravity.CENTER;
    	setLayoutParams(lp);
	  }
	  
	  public void setFlags(int flags) {
		  _flags = flags;
	  }
	  
	  public void gotoActivity() {
		  // Comparing the hosting context's class skips navigation when this tab's own activity is
		  // already the one showing.
		  if (!getContext().getClass().equals(_activity)) {
			  Intent ni = new Intent(getContext(), _activity);
			  ni.setFlags(_flags);
			  getContext().startActivity(ni);
			  // After the new activity starts, the activity returned here is finished, so
			  // switching tabs replaces screens rather than stacking them.
			  NNActivity la = NNActivity.getLastSelected();
			  la.finish();
		  }
	  }
  	
	  /**
	   * super.onDraw is not called, so only the custom drawable is painted, with no standard radio
	   * button or text.
	   */
	  protected void onDraw(Canvas canvas) {
		  if (_buttonDrawable != null) {
		  
			  final int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
			  final int drawableHeight = _buttonDrawable.getIntrinsicHeight();
			  int y = 0;
      	
			  // Any vertical gravity other than bottom or center leaves y at 0 (top). For example,
			  // height 60 and drawable height 40 centered give y = (60 - 40) / 2 = 10.
			  switch (verticalGravity) {
			  case Gravity.BOTTOM:
				  y = getHeight() - drawableHeight;
				  break;
			  case Gravity.CENTER_VERTICAL:
				  y = (getHeight() - drawableHeight) / 2;
				  break;
			  }
		  
			  // Scale the drawable to match the number of tabs
			  ViewGroup parent = (ViewGroup)getParent();
			  int numTabs = parent.getChildCount();

			  
			  // The canvas width is split evenly among the siblings: a 480-pixel canvas with 4
			  // tabs gives bounds from 0 to 120.
			  _buttonDrawable.setBounds(0, y, canvas.getWidth()/numTabs, y + drawableHeight);
			  _buttonDrawable.draw(canvas);
		  }
	  }
  	
	  @Override
	  public void setButtonDrawable(Drawable d) {
		  // A null drawable is ignored, but the drawable state is still refreshed below.
		  if (d != null) {
			  if (_buttonDrawable != null) {
				  _buttonDrawable.setCallback(null);
				  unscheduleDrawable(_buttonDrawable);
			  }
			  // Registering this view as callback, together with verifyDrawable, lets the drawable
			  // request redraws of this button.
			  d.setCallback(this);
			  d.setState(getDrawableState());
			  d.setVisible(getVisibility() == View.VISIBLE, false);
		   _buttonDrawable = d;
		   _buttonDrawable.setState(null);
		   // Keeps the button at least as tall as its drawable.
		   setMinHeight(_buttonDrawable.getIntrinsicHeight());
		  }
		  refreshDrawableState();
	  }
  	
	  @Override
	  protected void drawableStateChanged() {
	     if (_buttonDrawable != null) {
	        int[] myDrawableState = getDrawableState();
	    
	        // Copies the view's checked and pressed state into the drawable so a state-based icon
	        // can mark the active tab; invalidate repaints it.
	        _buttonDrawable.setState(myDrawableState);
	     
	        invalidate();
	     }
	  }
  	
	  @Override
	  protected boolean verifyDrawable(Drawable who) {
	    return super.verifyDrawable(who) || who == _buttonDrawable;
	  }
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		// Unchecking the other buttons re-enters this listener with isChecked false, which does
		// nothing, so no chain of navigations starts.
		if (isChecked) {
			// Reset the other radio buttons to false; otherwise they are all TRUE
			for (int i=0; i<this.getChildCount(); i++) {
				TabButton tab = (TabButton)this.getChildAt(i);
				if (!tab.equals(buttonView)) {
					tab.setChecked(false);
				}
			}
			// Activate the now checked radio button
			TabButton selection = (TabButton)buttonView;
			// Only the button that became checked navigates.
			selection.gotoActivity();
		}
		
	}
}
