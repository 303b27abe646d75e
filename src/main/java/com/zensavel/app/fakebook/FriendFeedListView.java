/*
 * Feed list view that sets mTag to the friends-list fragment tag and sends reload requests to the
 * fragment registered under that tag.
 */
package com.zensavel.app.fakebook;

import android.content.Context;
import android.util.AttributeSet;

public class FriendFeedListView extends NewsFeedListView{
	
	public FriendFeedListView(Context context) {
		super(context);

		mTag = "tag2list";
	}

	public FriendFeedListView(Context context, AttributeSet attrs){
		super(context, attrs);

		mTag = "tag2list";
	}

	public FriendFeedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	    mTag = "tag2list";
	}

	@Override
	protected void reload(String kind) {
		// タグからTab2ListFragmentを取得して、そのreload()を呼ぶ
		MainActivity mActivity = (MainActivity) getContext();
		// The context must be a MainActivity with this fragment attached under mTag, or the cast
		// or the null fragment throws.
		Tab2ListFragment mFragment = (Tab2ListFragment)(mActivity.getSupportFragmentManager().findFragmentByTag(mTag));
		mFragment.reload(kind);		
	}
}
