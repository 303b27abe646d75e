/*
 * Drives the friends tab of the signed-in app on the sample data: its list holds a header for
 * auto-liked friends, those friends, a header for the others, then the rest. The tests toggle a
 * friend through the row's context menu and check the new order, the JSON list saved in the
 * default preferences under autofriendlist with each friend's id and since time in milliseconds,
 * and whether the periodic service was started. User 4, a friend of user 2 only, never shows.
 */
package com.zensavel.app.fakebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The friends in their two sections, and the auto-like toggle. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends AppHarness {

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The app started with Jiro (3) on the auto-like list since 1700000000. */
	private MainActivity startWithJiroAutoLiked() throws Exception {
		startGraph(DATA);
		// Written before the activity starts, so the first load already reads Jiro as auto-liked.
		prefs().edit().putString("autofriendlist", "[{\"id\":\"3\",\"since\":\"1700000000000\"}]").commit();
		return startMain("t1");
	}

	private ListView friendsTab(MainActivity main) {
		waitForList(main, NewsFeedArrayAdapter.class);
		main.getSupportActionBar().getTabAt(1).select();
		return waitForList(main, FriendListArrayAdapter.class);
	}

	private void assertServiceStarted() {
		// getNextStartedService takes the oldest started intent off the shadow's queue, so each
		// call checks one start.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(FacebookPeriodicService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void friendsInTheirSectionsAndPullToReload() throws Exception {
		MainActivity main = startWithJiroAutoLiked();
		ListView list = friendsTab(main);
		assertEquals(Arrays.asList("自動いいね！するフレンド", "Jiro", "その他のフレンド", "Hanako"), column(list, R.id.name));
		// Header rows are disabled so they take no click, while friend rows stay enabled.
		assertFalse(list.getAdapter().isEnabled(0));
		assertFalse(list.getAdapter().isEnabled(2));
		assertTrue(list.getAdapter().isEnabled(3));
		// Pictures load in the background into the UserInfo cache, so the row is built again only
		// once Hanako's picture is there.
		waitFor("Hanako's profile picture", () -> UserInfo.getInstance().getUserDrawable("2") != null);
		assertNotNull(((ImageView) row(list, 3).findViewById(R.id.profilepicture)).getDrawable());

		ListAdapter shown = list.getAdapter();
		FriendListView pulled = (FriendListView) list;
		// The first call reports a pull of 10 pixels at scroll -200 and the second a return at
		// -150 with 200 of over-scroll allowed; together they make the list reload, which shows as
		// a new adapter.
		pulled.overScrollBy(0, -10, 0, -200, 0, 0, 0, 0, true);
		pulled.overScrollBy(0, 10, 0, -150, 0, 0, 0, 200, true);
		waitForReload(main, shown);
	}

	@Test
	public void autoLikeToggleMovesTheFriendAndStartsTheService() throws Exception {
		MainActivity main = startWithJiroAutoLiked();
		ListView list = friendsTab(main);
		// Drops the starts from the first load so the checks below see only the toggle's own
		// start.
		shadowOf(app).clearStartedServices();

		long before = System.currentTimeMillis();
		// Row 3 is Hanako under the other friends; the saved list keeps Jiro first and appends
		// her, while the rows show her before Jiro.
		ListAdapter shown = longPress(list, 3, "自動いいね！に追加");
		list = waitForReload(main, shown);
		assertEquals(Arrays.asList("自動いいね！するフレンド", "Hanako", "Jiro", "その他のフレンド"), column(list, R.id.name));
		JSONArray saved = new JSONArray(prefs().getString("autofriendlist", null));
		assertEquals(2, saved.length());
		assertEquals("3", saved.getJSONObject(0).getString("id"));
		assertEquals("1700000000000", saved.getJSONObject(0).getString("since"));
		assertEquals("2", saved.getJSONObject(1).getString("id"));
		// since is the time of adding, so it is no earlier than the clock read just before the
		// press.
		assertTrue(Long.parseLong(saved.getJSONObject(1).getString("since")) >= before);
		assertServiceStarted();

		shown = longPress(list, 2, "自動いいね！から外す");
		list = waitForReload(main, shown);
		assertEquals(Arrays.asList("自動いいね！するフレンド", "Hanako", "その他のフレンド", "Jiro"), column(list, R.id.name));
		saved = new JSONArray(prefs().getString("autofriendlist", null));
		assertEquals(1, saved.length());
		assertEquals("2", saved.getJSONObject(0).getString("id"));
		assertServiceStarted();

		// While that toggle's reload is still open, the menu acts on the friend the row shows.
		synchronized (graph) {
			// Both presses happen before the first toggle's reload is awaited; row 1 still shows
			// Hanako then, so she is removed while Jiro is added.
			shown = longPress(list, 3, "自動いいね！に追加");
			longPress(list, 1, "自動いいね！から外す");
		}
		list = waitForReload(main, shown);
		assertEquals(Arrays.asList("自動いいね！するフレンド", "Jiro", "その他のフレンド", "Hanako"), column(list, R.id.name));
	}

	@Test
	public void autoLikeListStartsWithOneFriendAndEndsEmpty() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		ListView list = friendsTab(main);
		// With no saved list, sign-in starts no service.
		assertNull(shadowOf(app).getNextStartedService());

		ListAdapter shown = longPress(list, 2, "自動いいね！に追加");
		list = waitForReload(main, shown);
		JSONArray saved = new JSONArray(prefs().getString("autofriendlist", null));
		assertEquals(1, saved.length());
		assertEquals("2", saved.getJSONObject(0).getString("id"));
		assertServiceStarted();

		shown = longPress(list, 1, "自動いいね！から外す");
		list = waitForReload(main, shown);
		// Removing the last friend saves an empty string, not an empty JSON array, and starts no
		// service.
		assertEquals("", prefs().getString("autofriendlist", null));
		assertNull(shadowOf(app).getNextStartedService());
		// With no auto-liked friends, both headers still show next to each other.
		assertEquals(Arrays.asList("自動いいね！するフレンド", "その他のフレンド", "Hanako", "Jiro"), column(list, R.id.name));
	}
}
