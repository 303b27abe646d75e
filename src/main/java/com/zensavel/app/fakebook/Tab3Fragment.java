/*
 * Lists wall posts for the Tab3 tab through the wall-loading base class, with a delete action
 * added to the context menu. Opening a post detaches this list under the tag "tag3" and adds a
 * Tab3detailFragment under "tag3detail". That detail later removes itself and attaches this same
 * instance again. The overscroll handling mirrors the user-wall list, but works on a HomeListView.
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
 * Tab3 のウォール一覧
 *
 */
public class Tab3Fragment extends TabListForWallFragmentBase{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The tag is set in onCreateView, so it is in place before any fragment transaction looks
		// this list up.
		tag_name = "tag3";
		return inflater.inflate(R.layout.fragment_tab3, container, false);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		MainActivity mActivity = (MainActivity) getActivity();
		// Posting is allowed, and the likes and delete items are hidden while this list shows.
		mActivity.post.setVisible(true);
		mActivity.likes.setVisible(false);
		mActivity.del_post.setVisible(false);
	}
	@Override
	protected void init_overscroll(String pagekind){
		// overscroll
		HomeListView listView = (HomeListView) getListView();
		Drawable drawable = getResources().getDrawable(R.drawable.actionbar_tab_bg);
		if( pagekind == "prev"){
			listView.setOverscrollHeader(drawable);
		} else if(pagekind == "next"){
			listView.setOverscrollFooter(drawable);
			int y = listView.getTop();
			// before_position-1 is the last row that existed before the "next" page, and it is
			// placed at the list's top edge.
			listView.setSelectionFromTop( before_position-1 , y);
		}
		listView.scroll_stop_flg = false;
	}

	// 詳細VIEWの変更
	@Override
	protected void change_detail(int position){
		// Ignored while a load is running, because items is being replaced.
		if(load_flg) return;

		final String mTag = this.tag_name;
		MainActivity mActivity = (MainActivity) getActivity();

		ListFragment mFragment = (ListFragment) mActivity
				.getSupportFragmentManager().findFragmentByTag(mTag);
		// FragmentTransaction の開始
		FragmentManager fm = mActivity.getSupportFragmentManager();
		// Detaching keeps this instance so that Tab3detailFragment.change_list can attach it
		// again.
		fm.beginTransaction().detach(mFragment).commit();

		// FragmentA -> FragmentB
		Tab3detailFragment mNewFragment = new Tab3detailFragment(items.get(position));
		fm.beginTransaction()
				.add(R.id.container, mNewFragment , mTag+"detail" )
				.commit();

	}
	// コンテキストメニュー
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.tab3menutitle);
		menu.add(0, 1, 0, R.string.tab3menu1);
		menu.add(0, 2, 0, R.string.tab3menu2);
		// Id 3 adds delete, which case 3 handles by calling postDel with the row's id.
		menu.add(0, 3, 0, R.string.tab3menu3);
	}
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		NewsFeedArrayItem newsItem;
		String id;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		// 詳細
		case 1:
			change_detail(info.position);
			break;
		// いいね
		case 2:
			// Like and delete both read the row's item from the adapter by the menu's position.
			newsItem = (NewsFeedArrayItem) getListAdapter().getItem(info.position);
			id = newsItem.getId();
			postlikes(id);
			break;
		// 削除
		case 3:
			newsItem = (NewsFeedArrayItem) getListAdapter().getItem(info.position);
			id = newsItem.getId();
			postDel(id);
			break;
		}
		// Returns true for every item id, so the event is always consumed.
		return true;
	}

}
