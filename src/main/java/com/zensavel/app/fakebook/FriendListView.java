/*
 * A ListView that turns pulling down past the top into a reload. overScrollBy changes the
 * overscroll header image as the pull goes on and caps overscroll at mOverscrollDistance. Reaching
 * exactly that distance arms the reload, and a later call with a positive maxOverScrollY fires it
 * on the Tab2Fragment registered under mTag.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

public class FriendListView extends ListView {
	/**
	 * Pull distance in pixels. It is always passed to the superclass as the vertical overscroll
	 * limit, and a scrollY of exactly -200 arms the reload.
	 */
	private int mOverscrollDistance = 200;
	protected String mTag = "tag2";
	private boolean reload_flg = false;
	/**
	 * This class only ever sets it to true, after a reload; because it is public, other code can
	 * clear it.
	 */
	public boolean scroll_stop_flg = false;

	public FriendListView(Context context) {
		super(context);
	}

	public FriendListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FriendListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
					int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
		
	     // The test is exact equality, so a pull that reports -199 and then jumps past -200 never
	     // arms the reload.
	     if (mOverscrollDistance * -1 == scrollY) {
		    	Drawable drawable = getContext().getResources().getDrawable(R.drawable.overscrollstr2);
		    	setOverscrollHeader(drawable);
		    	reload_flg = true;
		    } else if (maxOverScrollY == 0) {
		    	Drawable drawable = getContext().getResources().getDrawable(R.drawable.overscrollstr1);
		    	setOverscrollHeader(drawable);
		    } else if(maxOverScrollY > 0) {
	    		// The flag is reset right after reload() runs, so each arming triggers a single
	    		// reload.
	    		if (reload_flg) {
			    	Drawable drawable = getContext().getResources().getDrawable(R.drawable.overscrollstr3);
			    	setOverscrollHeader(drawable);
			    	reload();
			    	reload_flg = false;
			    	scroll_stop_flg = true;
		    	}
				// Returning true without calling the superclass consumes the step and leaves the
				// scroll unchanged. For example, scrollY -50 is held in place while -150 passes
				// through.
				if (scroll_stop_flg == true && scrollY > -100) {
					return true;
				}
		    }

	    	// Whatever maxOverScrollY the caller passed, the superclass always receives
	    	// mOverscrollDistance.
	    	return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, mOverscrollDistance,
							isTouchEvent);
	}
		
	private void reload() {
		// Requires the context to be a MainActivity and a Tab2Fragment to be registered under
		// mTag. Otherwise the cast throws, or the call on a missing fragment throws
		// NullPointerException.
		MainActivity mActivity = (MainActivity) getContext();
		Tab2Fragment mFragment = (Tab2Fragment) mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		mFragment.reload();
	}
}
