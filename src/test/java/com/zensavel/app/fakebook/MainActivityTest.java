/*
 * Covers the main screen's life: sign-in through the SDK's login activity when no token is saved,
 * a cancelled sign-in, a start with a saved session, re-creation and tab switching. Each test
 * first starts the Graph replacement on the sample data; startMain saves a session for the token
 * before building the activity, while the sign-in tests build it bare. findWebView walks the view
 * tree depth first to reach the sign-in page inside the login dialog.
 */
package com.zensavel.app.fakebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.facebook.LoginActivity;
import com.google.ads.AdView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import graphstub.GraphHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// Only a ViewGroup is searched, because for any other view the loop condition fails at
		// once; the first WebView in child order wins.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The SDK's sign-in screen, answered as the sign-in page would with user 1's token. */
	@Test
	public void signInOnFirstStartSavesTheTokenAndBuildsTheTabs() throws Exception {
		startGraph(DATA);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With no saved token, the activity starts the SDK's login activity for a result at once
		// and builds no tabs.
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(32665, login.requestCode);
		assertEquals(0, main.getSupportActionBar().getTabCount());

		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.intent);
		// The login activity is built outside a normal start, so the calling package and the
		// internet permission are set on it by hand before setup.
		shadowOf(controller.get()).setCallingPackage(app.getPackageName());
		shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
		Activity loginActivity = controller.setup().get();
		idle();
		// The page sits in a web view inside the latest dialog, and the URL it loaded must carry
		// the app id from the resources.
		WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("client_id=" + app.getString(R.string.app_id)));
		// Redirects to the fbconnect success URL with the token in the fragment, which the
		// dialog's client takes as a finished sign-in that closes the login activity.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"fbconnect://success#access_token=t1&expires_in=3600");
		idle();
		assertTrue(loginActivity.isFinishing());
		// Robolectric does not deliver the result by itself, so it is handed to the main activity
		// here.
		shadowOf(main).receiveResult(login.intent, shadowOf(loginActivity).getResultCode(),
				shadowOf(loginActivity).getResultIntent());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The token may be saved only after the result returns, so the test polls until the key is
		// there.
		waitFor("the token", () -> prefs.contains("FacebookToken"));
		assertEquals("t1", prefs.getString("FacebookToken", null));
		// expires_in of 3600 seconds puts the saved expiry an hour ahead, after now.
		assertTrue(prefs.getLong("access_expires", 0) > System.currentTimeMillis());
		waitFor("the tabs", () -> main.getSupportActionBar().getTabCount() == 3);
		assertTrue(column(waitForList(main, NewsFeedArrayAdapter.class), R.id.message).contains("own post"));
	}

	@Test
	public void cancelledSignInLeavesNoTabs() throws Exception {
		startGraph(DATA);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		// A cancelled result is passed with no data, and settle lets any late work run before the
		// checks.
		shadowOf(main).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		settle();
		assertEquals(0, main.getSupportActionBar().getTabCount());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("FacebookToken"));
	}

	/** A saved session shows the banner, the tabs, the news feed and the menu at once. */
	@Test
	public void startWithASavedSession() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		// The ad view must be the first child of the ad panel.
		assertTrue(((LinearLayout) main.findViewById(R.id.panel_admob)).getChildAt(0) instanceof AdView);
		ActionBar bar = main.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(Arrays.asList("ニュースフィード", "フレンドのウォール", "自分のウォール"), Arrays.asList(
				bar.getTabAt(0).getText(), bar.getTabAt(1).getText(), bar.getTabAt(2).getText()));
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Tab1Fragment);
		// On the news feed only the post item shows, while the likes, delete and back items stay
		// hidden.
		assertTrue(main.post.isVisible());
		assertFalse(main.likes.isVisible() || main.del_post.isVisible() || main.back_page.isVisible());
		assertEquals(Arrays.asList("Jiro", "Hanako", "Hanako", "Taro", "Taro"),
				column(waitForList(main, NewsFeedArrayAdapter.class), R.id.from_name));
	}

	/** A re-created screen, as after a configuration change it does not take, starts on the news feed. */
	@Test
	public void recreatedScreenStartsOnTheNewsFeed() throws Exception {
		startGraph(DATA);
		GraphHost.signIn(app, "t1");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = waitForList(screen.get(), NewsFeedArrayAdapter.class);
		// Clicking row 2 opens the detail list of that post.
		list.performItemClick(row(list, 2), 2, 2);
		waitForList(screen.get(), NewsFeedDetailArrayAdapter.class);
		// After re-creation the screen shows the feed's five rows again, not the detail it showed
		// before.
		screen.recreate();
		assertEquals(5, waitForList(screen.get(), NewsFeedArrayAdapter.class).getAdapter().getCount());
	}

	/** Switching tabs shows each tab's list again, with the menu as each list sets it. */
	@Test
	public void switchingTabsShowsEachList() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		waitForList(main, NewsFeedArrayAdapter.class);
		main.getSupportActionBar().getTabAt(1).select();
		// With no auto-liked friends, both headers come first, then Hanako and Jiro.
		assertEquals(Arrays.asList("自動いいね！するフレンド", "その他のフレンド", "Hanako", "Jiro"),
				column(waitForList(main, FriendListArrayAdapter.class), R.id.name));
		// Photo 902 "mountain" (created 1700000150) comes before post 1_1 (1700000100), newest
		// first.
		assertEquals(Arrays.asList("mountain", "own post"), column(ownWall(main), R.id.message));
		main.getSupportActionBar().getTabAt(0).select();
		// Excluding HomeListView keeps the own wall's list, which would also pass the
		// NewsFeedListView check, from ending the wait.
		waitFor("the news feed", () -> list(main) instanceof NewsFeedListView && !(list(main) instanceof HomeListView)
				&& list(main).getAdapter() != null);
		assertEquals(5, list(main).getAdapter().getCount());
		assertTrue(main.post.isVisible());
		assertFalse(main.likes.isVisible() || main.del_post.isVisible() || main.back_page.isVisible());
	}
}
