package com.cyvivik.CapitalsKremlin.support;

import android.view.MotionEvent;
import android.view.View;

import com.cyvivik.CapitalsKremlin.NNActivity;
import com.cyvivik.CapitalsKremlin.R;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * The touch and focus listeners are static, created by the first instance, and shared by every
 * view. mMap lets the shared touch listener find the Selectable that owns a view. It holds both
 * weakly, so views and their activities go once nothing else uses them; the view's click
 * listener keeps its Selectable.
 */
public abstract class Selectable 
{	
	public Selectable(View v)
	{
		if (!mInit) {
			mInit = true;
			
			mTouchListener = new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent evt) {
					// Down highlights the view, up clears the highlight and clicks when it ends
					// inside the view, and cancel only clears. Returning true consumes the touch,
					// so the view's OnClickListener fires only for non-touch clicks such as key
					// presses.
					if (evt.getAction() == MotionEvent.ACTION_DOWN) {
						selectView(v);
						return true;
					} else if (evt.getAction() == MotionEvent.ACTION_UP) {
						clearSelection();
						if (evt.getX() >= 0 && evt.getY() >= 0 && evt.getX() < v.getWidth() && evt.getY() < v.getHeight())
							clickViewStatic(v);
						return true;
					} else if (evt.getAction() == MotionEvent.ACTION_CANCEL) {
						clearSelection();
						return true;
					} else {
						return false;
					}
				}
			};
			
			mFocusListener = new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						selectView(v);
					}
				}				
			};
		}
		
		mMap.put(v, new WeakReference<Selectable>(this));
		
		mClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				clickView(v);
			}
		};
		
		v.setOnFocusChangeListener(mFocusListener);
		v.setOnTouchListener(mTouchListener);
		v.setOnClickListener(mClickListener);
	}
	
	protected View.OnClickListener mClickListener;
	
	protected static View.OnTouchListener       mTouchListener;
	protected static View.OnFocusChangeListener mFocusListener;
	
	protected static boolean mInit = false;
	
	/**
	 * Only one view is highlighted at a time across all instances. Colors come from
	 * NNActivity.getLastSelected(), which must be non-null here.
	 */
	protected static View mSelection = null;	
	
	protected static WeakHashMap<View, WeakReference<Selectable>> mMap = new WeakHashMap<View, WeakReference<Selectable>>();
	
	protected static void selectView(View v)
	{
		if (mSelection != null) {
			mSelection.setBackgroundColor(NNActivity.getLastSelected().getResources().getColor(R.color.article_bkg));
		}
		mSelection = v;
		mSelection.setBackgroundColor(NNActivity.getLastSelected().getResources().getColor(R.color.selection));
	}
	
	protected static void clearSelection()
	{
		if (mSelection != null) {
			mSelection.setBackgroundColor(NNActivity.getLastSelected().getResources().getColor(R.color.article_bkg));
			mSelection = null;
		}
	}
	
	protected static void clickViewStatic(View v)
	{
		// The view must have been registered by a Selectable constructor, or the lookup finds
		// nothing.
		Selectable s = mMap.get(v).get();
		s.clickView(v);
	}
	
	protected abstract void clickView(View v);
}
