/*
 * Hosts the app's three tabs and its action-bar menu. onCreate adds an AdMob banner and restores
 * the Facebook token and expiry from the default shared preferences. Without a valid session it
 * runs authorization first and saves the token on completion; onActivityResult must pass results
 * to authorizeCallback for that flow to finish. The tabs are built once the options menu exists,
 * since their fragments read its items. makeTab also
 * starts FacebookPeriodicService when either scheduling preference exists. Menu actions and the
 * back key go to whichever detail or list fragment exists under the tab tag held in tag_name.
 */
package com.zensavel.app.fakebook;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class MainActivity extends SherlockFragmentActivity {
	private AdView adView;
	UserInfo objUser = null;    
	private AsyncFacebookRunner asyncFbRunner = null;
	Facebook facebook = null;
	/**
	 * Created with the activity on its thread, and used to post the delayed resets of the menu
	 * items' action views.
	 */
	private final Handler handler = new Handler();

	private boolean useLogo = false;
	private boolean showHomeUp = false;

	/**
	 * These stay null until makeTab runs; onCreateOptionsMenu checks mTab1Listener to decide
	 * whether to wire the menu items.
	 */
	private TabListener<Tab1Fragment> mTab1Listener = null;
	private TabListener<Tab2Fragment> mTab2Listener = null;
	private TabListener<Tab3Fragment> mTab3Listener = null;

	/**
	 * Read through getCurrentTab. Only its first value is set in this class; because it is public,
	 * other classes can change it.
	 */
	public String tag_name = "tag1";

	/**
	 * Set only when onCreateOptionsMenu runs after makeTab; before that these public fields are
	 * null.
	 */
	public MenuItem post = null;
	public MenuItem likes = null;
	public MenuItem del_post = null;
	public MenuItem back_page = null;
	

	/**
	 * The token and the expiry are written in two separate commits, under the keys that onCreate
	 * reads back.
	 */
	private void saveFBToken(String _token, long _tokenExpires) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putString("FacebookToken", _token).commit();

		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong("access_expires", _tokenExpires);
		edit.commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No fragment is restored: the tab and detail fragments take their items and menu from
		// this instance, so a re-created screen builds its tabs anew in onCreateOptionsMenu.
		super.onCreate(null);
		setContentView(R.layout.main);

		facebook = new Facebook(getResources().getString(R.string.app_id));
		objUser = UserInfo.getInstance();

		/*
		 * ----------------------------------
		 * AdMob広告
		 * ----------------------------------
		 */
		adView = new AdView(this, AdSize.BANNER, getResources().getString(R.string.admob_id));
		LinearLayout layout = (LinearLayout) findViewById(R.id.panel_admob);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
				
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(showHomeUp);
		ab.setDisplayUseLogoEnabled(useLogo);

		/*
		 * ユーザアカウント情報の設定
		 */
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String mFacebookToken = prefs.getString("FacebookToken", "");
		long expires = prefs.getLong("access_expires", 0);

		if (mFacebookToken != null) {
			facebook.setAccessToken(mFacebookToken);
		}

		// An expiry of 0 means none was stored, so the Facebook object's own expiry is left as it
		// is.
		if (expires != 0) {
			facebook.setAccessExpires(expires);
		}

		// Without a valid session, the tabs are built only after onComplete; after a cancel or an
		// error the action bar has no tabs.
		if (facebook.isSessionValid() == false) {
			/*
			 * APIの認証および認可のための通信処理を行う
			 */
			facebook.authorize(this, new String[] { "read_stream", "publish_stream,offline_access", "friends_photos",
							"user_likes" }, new Facebook.DialogListener() {

				@Override
				public void onCancel() {
				}

				/*
				 * 認証完了時に呼び出されるメソッド
				 */
				@Override
				public void onComplete(Bundle values) {
					saveFBToken(facebook.getAccessToken(), facebook.getAccessExpires());
					invalidateOptionsMenu();
				}

				@Override
				public void onError(DialogError e) {
					Toast.makeText(MainActivity.this, "facebook:エラーが発生しました。", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFacebookError(FacebookError error) {
					Toast.makeText(MainActivity.this, "facebook:エラーが発生しました。" + error.getErrorCode(),
									Toast.LENGTH_SHORT).show();
				}

			});
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, an authorization that returns through an activity result would
		// never reach the Facebook object's listener.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	private void makeTab() {
		ActionBar ab = getSupportActionBar();
		// These tags are the same strings that the list views and this class pass to
		// findFragmentByTag.
		mTab1Listener = new TabListener<Tab1Fragment>(this, "tag1", Tab1Fragment.class);
		ab.addTab(ab.newTab().setText("ニュースフィード").setTabListener(mTab1Listener));

		mTab2Listener = new TabListener<Tab2Fragment>(this, "tag2", Tab2Fragment.class);
		ab.addTab(ab.newTab().setText("フレンドのウォール").setTabListener(mTab2Listener));

		mTab3Listener = new TabListener<Tab3Fragment>(this, "tag3", Tab3Fragment.class);
		ab.addTab(ab.newTab().setText("自分のウォール").setTabListener(mTab3Listener));

		// 画面パターン判定
		if (ab.getNavigationMode() != ActionBar.NAVIGATION_MODE_TABS) {
			ab.setDisplayShowTitleEnabled(true);
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}

		// サービス起動
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String reservation = prefs.getString("reservation", null);
		String autofriendlist = prefs.getString("autofriendlist", null);
		// The service is started if either preference holds any value at all.
		if (reservation != null || autofriendlist != null) {
			FacebookPeriodicService fps = new FacebookPeriodicService();
			fps.startResident(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);

		// With a valid session the tabs are built here, so the items below are set before their
		// fragments read them.
		if (mTab1Listener == null && facebook.isSessionValid()) {
			makeTab();
		}
		// Before the tabs exist, the menu is inflated but no item is wired or hidden.
		if (mTab1Listener != null) {
			// 投稿ボタン
			post = menu.findItem(R.id.menu_post);

			// Returning false lets the click also reach onOptionsItemSelected, which shows a
			// progress action view; the runnable posted here removes it one second later.
			post.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							post.setActionView(null);
						}
					}, 1000);

					return false;
				}
			});

			// いいねボタン
			likes = menu.findItem(R.id.menu_likes);
			likes.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							likes.setActionView(null);
						}
					}, 1000);

					return false;
				}
			});
			// 最初はいいねボタン非表示
			likes.setVisible(false);

			// 削除ボタン
			del_post = menu.findItem(R.id.menu_del);
			del_post.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							del_post.setActionView(null);
						}
					}, 1000);

					return false;
				}
			});
			// 最初は削除ボタン非表示
			del_post.setVisible(false);

			// 戻るボタン
			back_page = menu.findItem(R.id.menu_return);
			back_page.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							back_page.setActionView(null);
						}
					}, 1000);

					return false;
				}
			});
			// 最初は戻るボタン非表示
			back_page.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_post:
				// The spinner set here is cleared one second later by the runnable posted in the
				// click listener.
				item.setActionView(R.layout.indeterminate_progress_action);
				
				Intent intent = new Intent(this,PostFeedActivity.class);
				startActivity(intent);
				
				break;

			// いいね
			case R.id.menu_likes:
				item.setActionView(R.layout.indeterminate_progress_action);
				// 1つ目のタブにいる
				if (getCurrentTab() == "tag1" ) {
					Tab1detailFragment mFragmentdet = (Tab1detailFragment) getSupportFragmentManager().findFragmentByTag("tag1detail");
					if (mFragmentdet != null) {
						mFragmentdet.postlikes();
					}
				// 2つ目のタブにいる
				} else if (getCurrentTab() == "tag2") {
					Tab2detailFragment mFragmentdet = (Tab2detailFragment) getSupportFragmentManager().findFragmentByTag("tag2listdetail");
					if (mFragmentdet != null) {
						mFragmentdet.postlikes();
					}
				// 3つ目のタブにいる
				} else if (getCurrentTab() == "tag3") {
					// Tab 3's detail fragment is looked up under "tag3detail" and handled as a
					// Tab1detailFragment, the same type tab 1 uses.
					Tab1detailFragment mFragmentdet = (Tab1detailFragment) getSupportFragmentManager().findFragmentByTag("tag3detail");
					if (mFragmentdet != null) {
						mFragmentdet.postlikes();
					}
				}
				break;

			// 削除
			case R.id.menu_del:
				// 3つ目のタブにいる
				if (getCurrentTab() == "tag3") {
					Tab3detailFragment mFragmentdet = (Tab3detailFragment) getSupportFragmentManager().findFragmentByTag("tag3detail");
					if (mFragmentdet != null) {
						mFragmentdet.postDel();
					}
				}
				break;
			// 戻る
			case R.id.menu_return:
				// 2つ目のタブにいる
				if (getCurrentTab() == "tag2") {
					Tab2ListFragment mFragmentdet = (Tab2ListFragment) getSupportFragmentManager().findFragmentByTag("tag2list");
					if (mFragmentdet != null) {
						mFragmentdet.backpage();
					}
				}
				break;
				
			default:
				return super.onOptionsItemSelected(item);
		}

		// Returning true marks the handled items as consumed, so the superclass does not process
		// them.
		return true;
	}

	private String getCurrentTab() {
		return tag_name;
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    
		// Holds this method's own label for the innermost fragment present under the current tab.
		// On tab 2 the detail fragment takes precedence over the list fragment.
		String tabno = null;
		
		// Tab1を参照する
		if (getCurrentTab() == "tag1" ) {
			// フラグメントを取得
			Tab1detailFragment mFragmentdet = (Tab1detailFragment) getSupportFragmentManager().findFragmentByTag("tag1detail");
			if (mFragmentdet != null) {
				tabno = "tag1detail";
			}
		// Tab2を参照する
		} else if (getCurrentTab() == "tag2") {
			// フラグメントを取得
			Tab2detailFragment mFragmentdet = (Tab2detailFragment) getSupportFragmentManager().findFragmentByTag("tag2listdetail");
			if (mFragmentdet != null) {
				tabno = "tag2detail";
			} else {
				Tab2ListFragment mFragmentlist = (Tab2ListFragment) getSupportFragmentManager().findFragmentByTag("tag2list");
				if (mFragmentlist != null) {
					tabno = "tag2list";
				}
			}
		// Tab3を参照する
		} else if (getCurrentTab() == "tag3") {
			// フラグメントを取得
			Tab1detailFragment mFragmentdet = (Tab1detailFragment) getSupportFragmentManager().findFragmentByTag("tag3detail");
			if (mFragmentdet != null) {
				tabno = "tag3detail";
			}
		}	    
		
		switch (event.getAction()) {
		    case KeyEvent.ACTION_DOWN:
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					// Consuming the back key's down event keeps the default dispatch from seeing
					// the press while a fragment can handle it.
					if (tabno != null) {
						return true;
					}
					break;
				}
		        break;
		    case KeyEvent.ACTION_UP:
				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK:
					if (tabno != null) {
						// These are the labels set above, not fragment tags; "tag2detail" stands
						// for the fragment tagged "tag2listdetail". For example, on tab 2 with
						// both fragments present, the first back press calls change_list(true) on
						// the detail fragment, and a later one calls backpage on the list.
						if (tabno == "tag1detail") {
							// フラグメントを取得
							Tab1detailFragment mFragmentdet = (Tab1detailFragment) getSupportFragmentManager().findFragmentByTag("tag1detail");
							// 前のリスト画面に戻る
							mFragmentdet.change_list(true);
						} else if (tabno == "tag2list") {
							// フラグメントを取得
							Tab2ListFragment mFragmentlist = (Tab2ListFragment) getSupportFragmentManager().findFragmentByTag("tag2list");
							// 前のリスト画面に戻る
							mFragmentlist.backpage();
						} else if (tabno == "tag2detail") {
							// フラグメントを取得
							Tab2detailFragment mFragmentdet = (Tab2detailFragment) getSupportFragmentManager().findFragmentByTag("tag2listdetail");
							// 前のリスト画面に戻る
							mFragmentdet.change_list(true);
						} else if (tabno == "tag3detail") {    
							Log.i("test","tag3detail");
							// フラグメントを取得
							Tab1detailFragment mFragmentdet = (Tab1detailFragment) getSupportFragmentManager().findFragmentByTag("tag3detail");
							// 前のリスト画面に戻る
							mFragmentdet.change_list(true);
			            }
					}
					break;
				}
		        break;
		    default:
		        break;
		}
		// Other keys and actions, the back key's up event after in-tab navigation, and back
		// presses when no fragment was found all reach the default dispatch.
		return super.dispatchKeyEvent(event);	
	}	
	
}
