/*
 * Shows one user's wall as a list tab, using the wall-loading base class and swapping itself for a
 * detail or tab fragment through the activity's support FragmentManager. onCreateView copies
 * user_id into userid, so user_id must be set before the view is created. Opening a post detaches
 * this list rather than removing it, so the detail fragment can reattach the same instance by the
 * tag "tag2list". A long press offers detail and like actions on a row.
 */
package com.zensavel.app.fakebook;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * 指定ユーザーのウォール一覧
 *
 */
public class Tab2ListFragment extends TabListForWallFragmentBase{

	/**
	 * Set by whoever creates the fragment; onCreateView copies it into userid, which the wall and
	 * photo queries use.
	 */
	public String user_id = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The tag must match the one this fragment was added under, because change_detail and
		// Tab2detailFragment both look the list up by this name.
		tag_name = "tag2list";

		userid = this.user_id;
		return inflater.inflate(R.layout.fragment_tab2_list, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity mActivity = (MainActivity) getActivity();
		// On this list, compose and back are shown, and likes and delete are hidden.
		mActivity.post.setVisible(true);
		mActivity.likes.setVisible(false);
		mActivity.del_post.setVisible(false);
		mActivity.back_page.setVisible(true);
	}
	@Override
	protected void init_overscroll(String pagekind){
		// overscroll
		FriendFeedListView listView = (FriendFeedListView) getListView();
		Drawable drawable = getResources().getDrawable(R.drawable.actionbar_tab_bg);
		// "prev" shows the header drawable while newer posts load; "next" shows the footer and
		// restores the scroll position.
		if( pagekind == "prev"){
			listView.setOverscrollHeader(drawable);
		} else if(pagekind == "next"){
			listView.setOverscrollFooter(drawable);
			int y = listView.getTop();
			// before_position is the item count before a "next" page was appended. With 20 old
			// rows, row 19 is placed at the list's top edge, just above the new rows.
			listView.setSelectionFromTop( before_position-1 , y);
		}
		// Clears the list view's stop flag so that scrolling can trigger loading again.
		listView.scroll_stop_flg = false;
	}

	// 詳細VIEWの変更
	@Override
	protected void change_detail(int position){
		// Ignored while a load is in flight, because items is being replaced.
		if(load_flg) return;

		final String mTag = this.tag_name;
		MainActivity mActivity = (MainActivity) getActivity();

		ListFragment mFragment = (ListFragment) mActivity
				.getSupportFragmentManager().findFragmentByTag(mTag);
		// FragmentTransaction の開始
		FragmentManager fm = mActivity.getSupportFragmentManager();
		// Detach keeps the instance and its state in the manager so that change_list can attach it
		// again later.
		fm.beginTransaction().detach(mFragment).commit();

		// FragmentA -> FragmentB
		Tab2detailFragment mNewFragment = new Tab2detailFragment(items.get(position),position);
		fm.beginTransaction()
				.add(R.id.container, mNewFragment , mTag+"detail" )
				.commit();

	}
	public void backpage(){
		if(load_flg) return;
		final String mTag = this.tag_name;
		MainActivity mActivity = (MainActivity) getActivity();

		ListFragment mFragment = (ListFragment) mActivity
				.getSupportFragmentManager().findFragmentByTag(mTag);
		// FragmentTransaction の開始
		FragmentManager fm = mActivity.getSupportFragmentManager();
		// This is the same detach as in change_detail, but here a new Tab2Fragment is added under
		// "tag2" in place of this list.
		fm.beginTransaction().detach(mFragment).commit();

		// FragmentA -> FragmentB
		Tab2Fragment mNewFragment = new Tab2Fragment();
		fm.beginTransaction()
				.add(R.id.container, mNewFragment , "tag2" )
				.commit();

	}
	// コンテキストメニュー
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.tab1menutitle);
		// Item ids 1 and 2 match the cases in onContextItemSelected.
		menu.add(0, 1, 0, R.string.tab1menu1);
		menu.add(0, 2, 0, R.string.tab1menu2);
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		// 詳細
		case 1:
			change_detail(info.position);
			break;
		// いいね
		case 2:
			// info.position indexes the adapter, and the row item's id is what postlikes sends.
			NewsFeedArrayItem newsItem = (NewsFeedArrayItem) getListAdapter().getItem(info.position);
			String id = newsItem.getId();
			postlikes(id);
			break;
		}
		// Returns true for every item id, so the menu event counts as consumed.
		return true;
	}

}
