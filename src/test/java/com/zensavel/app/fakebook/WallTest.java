/*
 * Robolectric tests that drive MainActivity against graph data loaded from DATA, signed in with
 * token "t1", and check both the rows the lists show and the rows stored on the server, read back
 * through count. Each test first waits for the news feed, then opens a wall and works through
 * long-press menus, a detail list and option-menu items. Every step waits for the expected list or
 * adapter before it reads or clicks rows, since lists are replaced as the screen changes.
 */
package com.zensavel.app.fakebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A friend's wall and the own wall, each with detail, like and delete. */
@RunWith(RobolectricTestRunner.class)
public class WallTest extends AppHarness {

	/**
	 * Tab 1 is the friends tab; the position also counts the two group headings shown above the
	 * names, so 2 is Hanako and 3 is Jiro.
	 */
	private static ListView friendsWall(MainActivity main, int position) {
		main.getSupportActionBar().getTabAt(1).select();
		ListView friends = waitForList(main, FriendListArrayAdapter.class);
		friends.performItemClick(row(friends, position), position, position);
		waitFor("the friend's wall", () -> list(main) instanceof FriendFeedListView && list(main).getAdapter() != null);
		return list(main);
	}

	@Test
	public void friendsWallMergesPostsAndPhotosWithDetailLikeAndReturn() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		waitForList(main, NewsFeedArrayAdapter.class);
		ListView wall = friendsWall(main, 2);
		assertEquals(Arrays.asList("sakura", "link post"), column(wall, R.id.message));
		assertEquals(Arrays.asList("Hanako", "Hanako"), column(wall, R.id.from_name));
		assertTrue(main.back_page.isVisible());

		// The two likes expected on "link post" include the viewer's new one, stored in likes for
		// object 2_2 by user 1.
		ListAdapter shown = longPress(wall, 1, "いいね！");
		ListView reloaded = waitForReload(main, shown);
		assertEquals("2人がいいね！", text(row(reloaded, 1), R.id.likes));
		assertEquals(1, count("SELECT * FROM likes WHERE object_id = '2_2' AND user_id = 1"));

		reloaded.performItemClick(row(reloaded, 0), 0, 0);
		ListView detail = waitForList(main, NewsFeedDetailArrayAdapter.class);
		assertEquals("sakura", text(row(detail, 0), R.id.message));
		assertTrue(main.likes.isVisible());
		assertFalse(main.del_post.isVisible());
		// This like is stored under object 901, a photo's object id rather than a post id, so the
		// "sakura" row is a photo post.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_likes));
		waitFor("the photo's like", () -> text(row(list(main), 0), R.id.likes).equals("Taroさん の1人が「いいね！」と言っています"));
		assertEquals(1, count("SELECT * FROM likes WHERE object_id = '901' AND user_id = 1"));

		back(main);
		waitFor("the wall", () -> list(main) instanceof FriendFeedListView && list(main).getAdapter() != null);
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_return));
		assertEquals(Arrays.asList("自動いいね！するフレンド", "その他のフレンド", "Hanako", "Jiro"),
				column(waitForList(main, FriendListArrayAdapter.class), R.id.name));

		// Jiro's wall, and back again, must also lead to the friends list.
		friendsWall(main, 3);
		back(main);
		waitForList(main, FriendListArrayAdapter.class);
	}

	@Test
	public void ownWallDeletesFromTheListAndFromTheDetail() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		waitForList(main, NewsFeedArrayAdapter.class);
		ListView wall = ownWall(main);
		assertEquals(Arrays.asList("mountain", "own post"), column(wall, R.id.message));

		ListAdapter shown = longPress(wall, 1, "いいね！");
		wall = waitForReload(main, shown);
		assertEquals("2人がいいね！", text(row(wall, 1), R.id.likes));

		shown = longPress(wall, 1, "削除");
		wall = waitForReload(main, shown);
		assertEquals(Arrays.asList("mountain"), column(wall, R.id.message));
		assertEquals(0, count("SELECT * FROM posts WHERE post_id = '1_1'"));

		wall.performItemClick(row(wall, 0), 0, 0);
		waitForList(main, NewsFeedDetailArrayAdapter.class);
		assertTrue(main.del_post.isVisible());
		// Deleting the last post from the detail returns to the now-empty own wall, and photo 902
		// is gone with its post.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_del));
		waitFor("the emptied wall", () -> list(main) instanceof HomeListView && list(main).getAdapter() != null
				&& list(main).getAdapter().getCount() == 0);
		assertEquals(0, count("SELECT * FROM photos WHERE object_id = 902"));
	}
}
