/*
 * A NewsFeedListView tied to the "tag3" fragment. Each constructor sets mTag after the superclass
 * constructor has run, and reload(kind) passes the reload kind on to the Tab3Fragment found under
 * that tag.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.util.AttributeSet;

public class HomeListView extends NewsFeedListView {

	public HomeListView(Context context) {
		super(context);
		mTag = "tag3";
	}

	public HomeListView(Context context, AttributeSet attr) {
		super(context, attr);
		mTag = "tag3";
	}

	public HomeListView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		mTag = "tag3";
	}

	@Override
	protected void reload(String kind) {
		// Requires the context to be a MainActivity and a Tab3Fragment to be registered under
		// "tag3".
		MainActivity mActivity = (MainActivity) getContext();
		Tab3Fragment mFragment = (Tab3Fragment) mActivity.getSupportFragmentManager().findFragmentByTag(mTag);
		mFragment.reload(kind);
	}
}
