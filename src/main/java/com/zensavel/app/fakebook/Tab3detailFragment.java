/*
 * Shows the detail of a Tab3 post with the delete menu item made visible. postDel sends a DELETE
 * request for the shown item and returns to the list once it completes. change_list removes this
 * fragment by "tag3detail", passes back_flg to the Tab3Fragment found under "tag3", and attaches
 * that list again.
 */
package com.zensavel.app.fakebook;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.android.FacebookError;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Tab3 の詳細表示
 *
 */
public class Tab3detailFragment extends Tab1detailFragment{
	public Tab3detailFragment(NewsFeedArrayItem newsFeedArrayItem) {
		super(newsFeedArrayItem);
		// The tag must equal Tab3Fragment's tag so that change_list finds the detached list.
		tag_name = "tag3";
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MainActivity mActivity = (MainActivity) getActivity();
		// Shows the delete action, which postDel carries out.
		mActivity.del_post.setVisible(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_tab3_detail, container,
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
		// The detail is discarded, while the list fragment is reused.
		fm.beginTransaction().remove(mFragment).commit();

		// 一覧を再表示
		Tab3Fragment mNewFragment = (Tab3Fragment)mActivity
				.getSupportFragmentManager().findFragmentByTag(mTag);
				// The flag is set before the list is attached again.
				mNewFragment.back_flg = bk_flg;
		fm.beginTransaction()
				.attach(mNewFragment)
				.commit();

	}
	/**
	 * post削除
	 */
	protected void postDel() {

		// item is the post this detail was built with, and its id names the object to delete.
		String id = item.getId();
		Bundle param = new Bundle();
		param.putString("locale", "ja_JP");
		// The request passes "DELETE" as the method, and the trailing null is the state object
		// handed back to the listener.
		asyncFbRunner.request(
			id,
			param,
			"DELETE",
			new PostRequestListener(){
				@Override
				public void onComplete(final String response, final Object state) {
					// On success the detail closes and the list comes back with back_flg false.
					change_list( false );
				}

				@Override
				public void onFileNotFoundException(FileNotFoundException e,
						Object state) {
					// Failures are only logged, and the detail stays on screen.
					Log.i("test", "onFileNotFoundException");
				}

				@Override
				public void onIOException(IOException e, Object state) {
					Log.i("test", "IOException");

				}

				@Override
				public void onMalformedURLException(MalformedURLException e,
						Object state) {
					Log.i("test", "onMalformedURLException");

				}

				@Override
				public void onFacebookError(FacebookError e, Object state) {
					Log.i("test", "onFacebookError");

				}
			},
			null);
	}


}
