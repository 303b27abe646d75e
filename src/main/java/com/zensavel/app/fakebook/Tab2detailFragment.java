/*
 * Shows the detail of one post opened from the user-wall list, using the shared detail base with
 * its own layout and with delete hidden. change_list removes this fragment by "tag2list" plus
 * "detail", hands back_flg to the detached list found under "tag2list", and attaches that list
 * again.
 */
package com.zensavel.app.fakebook;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tab2 の詳細表示
 *
 */
public class Tab2detailFragment extends Tab1detailFragment{
	public Tab2detailFragment(NewsFeedArrayItem newsFeedArrayItem,int position) {
		super(newsFeedArrayItem);
		// Sets the tag to the user-wall list's tag, so the lookups in change_list find that list.
		tag_name = "tag2list";
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity mActivity = (MainActivity) getActivity();
		// Delete stays hidden here, while the Tab3 detail shows it.
		mActivity.del_post.setVisible(false);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_tab2_detail, container,
				false);
	}

	@Override
	protected void change_list(boolean bk_flg){
		final String mTag = this.tag_name;

		MainActivity mActivity = (MainActivity) getActivity();
		ListFragment mFragment = (ListFragment) mActivity
				.getSupportFragmentManager().findFragmentByTag(mTag+"detail");

		// FragmentTransaction の開始
		FragmentManager fm = mActivity.getSupportFragmentManager();
		// The detail is removed, not detached: it is discarded, while the list instance is reused.
		fm.beginTransaction().remove(mFragment).commit();

		// 一覧を再表示
		Tab2ListFragment mNewFragment = (Tab2ListFragment)mActivity
				.getSupportFragmentManager().findFragmentByTag(mTag);
				// The flag is set on the list before the attach transaction is committed.
				mNewFragment.back_flg = bk_flg;
		fm.beginTransaction()
				.attach(mNewFragment)
				.commit();

	}


}
