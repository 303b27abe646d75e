/*
 * Shows one tab's list fragment under its tag in R.id.container and tears down that tab's
 * fragments when another tab is chosen. Selecting a tab stores its tag on MainActivity and
 * refreshes the options menu, then adds a new fragment of the given class or reattaches a detached
 * one. Unselecting removes the fragment and forgets it, so the next selection builds a fresh one.
 * It also clears fixed-tag fragments of the other tabs. The tabN_reload methods refresh whichever
 * screen of a tab exists, checking the detail screen first.
 */
package com.zensavel.app.fakebook;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;

import com.actionbarsherlock.app.ActionBar;

public class TabListener<T extends ListFragment> implements ActionBar.TabListener {
	/**
	 * Found by tag in the constructor so an existing fragment is reused; it is set to null on
	 * unselect.
	 */
	public ListFragment mFragment;
	private final MainActivity mActivity;
	private final String mTag;
	private final Class<T> mClass;
	
	public TabListener(MainActivity activity, String tag, Class<T> clz) {
		mActivity = activity;
		mTag = tag;
		mClass = clz;
		mFragment = (ListFragment) mActivity.getSupportFragmentManager()
			.findFragmentByTag(mTag);
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		mActivity.tag_name = mTag;
		mActivity.invalidateOptionsMenu();
		if (mFragment == null) {
			// Fragment.instantiate needs a public no-argument constructor on mClass.
			mFragment = (ListFragment) Fragment.instantiate(mActivity, mClass.getName());
			FragmentManager fm =  mActivity.getSupportFragmentManager();
			fm.beginTransaction().add(R.id.container,mFragment,mTag).commit();
		}else {
			if(mFragment.isDetached()){
				FragmentManager fm =  mActivity.getSupportFragmentManager(); 
				fm.beginTransaction().attach(mFragment).commit();
			}
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		if (mFragment != null) {
			FragmentManager fm =  mActivity.getSupportFragmentManager(); 
			fm.beginTransaction().remove(mFragment).commit();
			mFragment = null;
		}
		
		//Tab1Fragment
		ListFragment listFragment = (ListFragment) mActivity.getSupportFragmentManager().findFragmentByTag("tag1detail");
		if (listFragment != null) {
			FragmentManager fm =  mActivity.getSupportFragmentManager(); 
			fm.beginTransaction().remove(listFragment).commit();
		}
		
		//Tab2Fragment
		ListFragment listFragment2 = (ListFragment) mActivity.getSupportFragmentManager().findFragmentByTag("tag2");
		if (listFragment2 != null) {
			FragmentManager fm =  mActivity.getSupportFragmentManager(); 
			fm.beginTransaction().detach(listFragment2).commit();
		}
		
		ListFragment listFragment2list = (ListFragment) mActivity.getSupportFragmentManager().findFragmentByTag("tag2list");
		if (listFragment2list != null) {
			FragmentManager fm =  mActivity.getSupportFragmentManager(); 
			fm.beginTransaction().remove(listFragment2list).commit();
		}
		
		ListFragment listFragment2listdetail = (ListFragment) mActivity.getSupportFragmentManager().findFragmentByTag("tag2listdetail");
		if (listFragment2listdetail != null) {
			FragmentManager fm =  mActivity.getSupportFragmentManager(); 
			fm.beginTransaction().remove(listFragment2listdetail).commit();
		}
		
		//Tab3Fragment
		ListFragment listFragment3detail = (ListFragment) mActivity.getSupportFragmentManager().findFragmentByTag("tag3detail");
		if (listFragment3detail != null) {
			FragmentManager fm =  mActivity.getSupportFragmentManager(); 
			fm.beginTransaction().remove(listFragment3detail).commit();
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * Refreshes the tab 1 detail screen if it exists; otherwise it does a full refresh of the tab
	 * 1 list.
	 */
	public void tab1_reload(){
		String tag = "tag1";
		Tab1detailFragment mFragmentdet = (Tab1detailFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag+"detail");
		if (mFragmentdet != null) {
			mFragmentdet.reload();
		}else{
			Tab1Fragment mFragment =  (Tab1Fragment) mActivity.getSupportFragmentManager()
					.findFragmentByTag(tag);
			if(mFragment != null){
				mFragment.reload(null);
			}
		}
	}
	/**
	 * Uses the first of tag2listdetail, tag2 and tag2list that exists and is attached.
	 */
	public void tab2_reload(){
		String tag = "tag2";
		Tab2detailFragment mFragmentdet = (Tab2detailFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag+"listdetail");
		if (mFragmentdet != null && !mFragmentdet.isDetached()) {
			mFragmentdet.reload();
		}else{
			Tab2Fragment mFragment = (Tab2Fragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag);
			if(mFragment != null && !mFragment.isDetached()){
				mFragment.reload();
			}else{
				Tab2ListFragment mFragment_list = (Tab2ListFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag+"list");
				if(mFragment_list != null && !mFragment_list.isDetached()){
					mFragment_list.reload(null);
				}		
			}
		}
	}
	/**
	 * Looks up the tab 3 tags but casts to the tab 1 classes, so "tag3" must hold a Tab1Fragment
	 * and "tag3detail" a Tab1detailFragment, or a ClassCastException is thrown.
	 */
	public void tab3_reload(){
		String tag = "tag3";
		Tab1detailFragment mFragmentdet = (Tab1detailFragment) mActivity.getSupportFragmentManager().findFragmentByTag(tag+"detail");
		if (mFragmentdet != null) {
			mFragmentdet.reload();
		}else{
			Tab1Fragment mFragment =  (Tab1Fragment) mActivity.getSupportFragmentManager()
					.findFragmentByTag(tag);
			if(mFragment != null){
				mFragment.reload(null);
			}
		}
	}
	
}
