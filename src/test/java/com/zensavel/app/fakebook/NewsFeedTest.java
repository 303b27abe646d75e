/*
 * Robolectric tests of the news feed, each starting the graph stub with a data set, opening the
 * main screen under a token and reading the list once an adapter of the expected class is shown.
 * The helpers read a row's pictures and comment texts, open a row's detail, and drive a pull past
 * either end of the list through overScrollBy. Asynchronous work (picture fetches, page loads,
 * likes and comments) is awaited with waitFor or waitForReload before any assertion. The tests
 * cover row contents, paging in both directions, recycled row views, the detail screen with its
 * comments and likes, and the way back to the same feed adapter.
 */
package com.zensavel.app.fakebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import graphstub.GraphHost;
import graphstub.GraphServer;

/** The news feed: the rows, the detail, comments and likes. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest extends AppHarness {

	/**
	 * True only when the first picture slot is visible and its ImageView already holds a drawable,
	 * because a slot can be shown before its fetch has finished.
	 */
	private static boolean pictureShown(ListView list, int position) {
		View row = row(list, position);
		return row.findViewById(R.id.picture_layout1).getVisibility() == View.VISIBLE
				&& ((ImageView) row.findViewById(R.id.picture)).getDrawable() != null;
	}

	/** The texts of the comments a detail row shows. */
	private static List<String> commentTexts(View detail) {
		// Collects the TextView children of the comment panel in layout order and skips any other
		// child, so for one comment the list holds its name, time and text as separate entries.
		ViewGroup panel = (ViewGroup) detail.findViewById(R.id.newsfeedcommentpanel);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (panel.getChildAt(i) instanceof TextView) {
				texts.add(((TextView) panel.getChildAt(i)).getText().toString());
			}
		}
		return texts;
	}

	/** Past the bottom: the full pull arms the reload, the next step fires it. */
	private static void pullPastTheBottom(NewsFeedListView list) {
		// The arguments are deltaX, deltaY, scrollX, scrollY, the two scroll ranges, the two
		// maximum over-scroll distances and the touch flag; the first call sits at scrollY 200,
		// equal to the maximum 200, and the second moves back by 10 to 150.
		list.overScrollBy(0, 10, 0, 200, 0, 0, 0, 200, true);
		list.overScrollBy(0, -10, 0, 150, 0, 0, 0, 200, true);
	}

	/**
	 * Clicks the row with position and id both set to position, then waits for the detail adapter
	 * and returns that list.
	 */
	private ListView openDetail(MainActivity main, int position) {
		ListView list = list(main);
		list.performItemClick(row(list, position), position, position);
		return waitForList(main, NewsFeedDetailArrayAdapter.class);
	}

	@Test
	public void newsFeedShowsTheViewersAndFriendsPosts() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		ListView list = waitForList(main, NewsFeedArrayAdapter.class);
		// Rows come newest first, so the viewer's own posts by Taro are at positions 3 and 4.
		assertEquals(Arrays.asList("Jiro", "Hanako", "Hanako", "Taro", "Taro"), column(list, R.id.from_name));
		// Row 0's message is 200 x characters with the fixed suffix appended.
		assertEquals("x".repeat(200) + " ＞＞　続きを読む", text(row(list, 0), R.id.message));
		assertEquals("own post", text(row(list, 4), R.id.message));
		// Only the shape of the time is checked: a four-digit year, then two-digit month, day,
		// hour, minute and second.
		assertTrue(text(row(list, 4), R.id.created_time).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("1人がいいね！", text(row(list, 4), R.id.likes));
		assertEquals("1件のコメント", text(row(list, 4), R.id.comments));

		// Pictures load off the main thread, so both the photo row and the link row must have
		// drawables before their layouts are checked.
		waitFor("the link's and the photo's pictures", () -> pictureShown(list, 1) && pictureShown(list, 2));
		View link = row(list, 2);
		// The link picture takes the link_image_width dimension, cast to int, while the photo
		// row's picture fills the row's width.
		assertEquals((int) main.getResources().getDimension(R.dimen.link_image_width),
				link.findViewById(R.id.picture).getLayoutParams().width);
		// The link text holds two lines: the link's name, then its host.
		assertEquals("News\nnews.example.com", text(link, R.id.txtlink));
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, row(list, 1).findViewById(R.id.picture).getLayoutParams().width);
		// Hanako's profile picture lands in the UserInfo cache first; only after that can the
		// row's ImageView be expected to hold it.
		waitFor("Hanako's profile picture", () -> UserInfo.getInstance().getUserDrawable("2") != null);
		assertNotNull(((ImageView) row(list, 1).findViewById(R.id.profilepicture)).getDrawable());
	}

	@Test
	public void pullingPastTheEdgesLoadsOlderAndNewerRows() throws Exception {
		StringBuilder posts = new StringBuilder();
		for (int i = 1; i <= 22; i++) {
			// Post i has created_time 1700000000 + i, so the feed lists post 22 first; a comma
			// goes before every entry but the first.
			posts.append(i > 1 ? "," : "").append("{\"post_id\": \"2_").append(i).append("\", \"source_id\": 2,")
					.append(" \"message\": \"post ").append(i).append("\", \"created_time\": ").append(1700000000 + i)
					// Post 1's media: only the second entry has an alt.
					.append(i > 1 ? "}" : ", \"attachment\": {\"media\": [{\"type\": \"photo\", \"href\": \"http://example.com/1\"},"
							+ " {\"type\": \"photo\", \"href\": \"http://example.com/2\", \"alt\": \"second\"}]}}");
		}
		startGraph("{\"users\": [{\"id\": 1, \"name\": \"Taro\", \"token\": \"t1\"}, {\"id\": 2, \"name\": \"Hanako\", \"token\": \"t2\"}],"
				+ " \"friends\": [[1, 2]], \"posts\": [" + posts + "]}");
		MainActivity main = startMain("t1");
		NewsFeedListView list = (NewsFeedListView) waitForList(main, NewsFeedArrayAdapter.class);
		// A first page holds 20 rows: posts 22 down to 3, so row 19 is post 3.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("post 3", text(row(list, 19), R.id.message));

		// The rows come off the main thread; the list shown keeps its own until the load's new adapter.
		Tab1Fragment feed = (Tab1Fragment) main.getSupportFragmentManager().findFragmentByTag("tag1");
		ListAdapter shown = list.getAdapter();
		pullPastTheBottom(list);
		// The fragment's items grow to 22 while the old adapter still reports 20, which the next
		// assertion checks.
		waitFor("the next page's rows", () -> feed.items.size() == 22);
		assertEquals(20, shown.getCount());
		// The older page arrives as a list with a new adapter: 22 rows, with row 21 holding post
		// 1, the oldest, whose media has one entry without an alt.
		NewsFeedListView again = (NewsFeedListView) waitForReload(main, shown);
		assertEquals(22, again.getAdapter().getCount());
		assertEquals("post 1", text(row(again, 21), R.id.message));

		Bundle params = new Bundle();
		params.putString("message", "newest");
		// Hanako's new post is written straight to the server, so only a pull past the top can
		// bring it into the list.
		requestAs("t2", "me/feed", "POST", params);
		// Mirrors the bottom pull at the top: the first call sits at scrollY -200 pulling upward,
		// the second steps back by 10 to -150.
		again.overScrollBy(0, -10, 0, -200, 0, 0, 0, 0, true);
		again.overScrollBy(0, 10, 0, -150, 0, 0, 0, 200, true);
		NewsFeedListView newer = (NewsFeedListView) waitForReload(main, again.getAdapter());
		assertEquals(23, newer.getAdapter().getCount());
		// The newer load puts the new post above post 22, bringing the count to 23.
		assertEquals(Arrays.asList("newest", "post 22"), column(newer, R.id.message).subList(0, 2));

		// A pull the server refuses (a session it no longer knows), and one whose connection fails,
		// leave the list ready for the next.
		GraphServer known = graph;
		// An empty data set holds no users, so the session token t1 is unknown to the new server.
		startGraph("{}");
		pullPastTheBottom(newer);
		// load_flg going false marks the end of a load, whether it succeeded or not.
		waitFor("the refused load's end", () -> !feed.load_flg);
		// With the server stopped, the next pull's connection fails.
		graph.stop();
		pullPastTheBottom(newer);
		waitFor("the failed load's end", () -> !feed.load_flg);
		// The earlier server is restored both in the test's field and as the app's target, so the
		// last pull reaches real data again.
		graph = known;
		GraphHost.pointAppAt(known);
		pullPastTheBottom(newer);
		// No posts are older than post 1, so this load succeeds and the count stays at 23.
		assertEquals(23, waitForReload(main, newer.getAdapter()).getAdapter().getCount());
	}

	@Test
	public void aRowViewBoundAnewShowsOnlyItsOwnPictures() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		ListView list = waitForList(main, NewsFeedArrayAdapter.class);
		ListAdapter feed = list.getAdapter();
		// Binds row 4 into a fresh view so that Taro's profile picture is fetched too and the wait
		// below can include user 1.
		feed.getView(4, null, list);
		waitFor("the pictures", () -> pictureShown(list, 2) && UserInfo.getInstance().getUserDrawable("1") != null
				&& UserInfo.getInstance().getUserDrawable("2") != null);
		// The link row's item is kept so that its picture can be cleared and later checked once it
		// has been fetched again.
		NewsFeedArrayItem link = (NewsFeedArrayItem) feed.getItem(2);
		// Row 2 fetches Hanako's and the link's pictures anew while its view moves to row 4, Taro's own post.
		UserInfo.getInstance().setUserDrawable("2", null);
		link.setPictureDrawable(0, null);
		View view = feed.getView(2, null, list);
		feed.getView(4, view, list);
		waitFor("the fetches", () -> UserInfo.getInstance().getUserDrawable("2") != null && link.getPictureDrawable(0) != null);
		// Lets any callbacks still queued from the fetches run before the recycled view is
		// inspected.
		settle();
		// The view now shows row 4, so it must hold Taro's picture and no post picture, even
		// though both fetches started for row 2 have completed.
		assertSame(UserInfo.getInstance().getUserDrawable("1"), ((ImageView) view.findViewById(R.id.profilepicture)).getDrawable());
		assertEquals(View.GONE, view.findViewById(R.id.picture_layout1).getVisibility());
	}

	@Test
	public void detailShowsLikersCommentsAndPicturesAndGoesBack() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		ListView list = waitForList(main, NewsFeedArrayAdapter.class);
		ListAdapter feed = list.getAdapter();
		waitFor("the link's picture", () -> pictureShown(list, 2));

		ListView detail = openDetail(main, 2);
		// The likers' names load after the detail opens, so the first row's likes text is awaited
		// until it names Jiro.
		waitFor("the post's likes", () -> text(row(list(main), 0), R.id.likes).contains("Jiro"));
		View post = row(detail, 0);
		assertEquals("link post", text(post, R.id.message));
		assertEquals("Jiroさん の1人が「いいね！」と言っています", text(post, R.id.likes));
		assertEquals("1件のコメント", text(post, R.id.comments));
		List<String> comments = commentTexts(post);
		// Index 0 is the commenter's name and index 2 the comment text; index 1, the time, is
		// checked only against a pattern.
		assertEquals(Arrays.asList("Hanako", "see this"), Arrays.asList(comments.get(0), comments.get(2)));
		assertTrue(comments.get(1).matches("2023/11/1\\d \\d\\d:\\d\\d:\\d\\d"));
		// The link post has one picture: the first slot is shown with a drawable and the second
		// slot is gone.
		assertEquals(View.VISIBLE, post.findViewById(R.id.picture_layout1).getVisibility());
		assertNotNull(((ImageView) post.findViewById(R.id.picture1)).getDrawable());
		assertEquals(View.GONE, post.findViewById(R.id.picture_layout2).getVisibility());
		// The detail screen shows the likes menu item and hides the post item.
		assertTrue(main.likes.isVisible());
		assertFalse(main.post.isVisible());

		back(main);
		waitForList(main, NewsFeedArrayAdapter.class);
		// Going back shows the same feed adapter instance rather than a reloaded one.
		assertSame(feed, list(main).getAdapter());

		detail = openDetail(main, 4);
		// Clicking the post row inside the detail also returns to the feed, again with the same
		// adapter.
		detail.performItemClick(row(detail, 0), 0, 0);
		waitForList(main, NewsFeedArrayAdapter.class);
		assertSame(feed, list(main).getAdapter());
	}

	@Test
	public void commentOnAPost() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		waitForList(main, NewsFeedArrayAdapter.class);
		ListView detail = openDetail(main, 4);
		// Row 4 is post 1_1, which already holds one comment, "nice"; the wait ensures it has
		// loaded before sending.
		waitFor("the post's comments", () -> commentTexts(row(list(main), 0)).contains("nice"));
		EditText box = (EditText) main.findViewById(R.id.edittextcomment);
		View send = main.findViewById(R.id.btncomment);

		send.performClick();
		// An empty box is refused with a toast and nothing is sent.
		waitFor("the empty text's toast", () -> "メッセージを入力してください".equals(ShadowToast.getTextOfLatestToast()));
		box.setText("a".repeat(1000));
		send.performClick();
		waitFor("the long text's toast", () -> "メッセージが長すぎます".equals(ShadowToast.getTextOfLatestToast()));
		// The 1000-character text was refused too, so only the existing comment remains.
		assertEquals(1, count("SELECT * FROM comments WHERE object_id = '1_1'"));

		// 999 characters is the longest accepted text: it is sent and the box is cleared at once.
		box.setText("a".repeat(999));
		send.performClick();
		assertEquals("", box.getText().toString());
		waitFor("the new comment", () -> commentTexts(row(list(main), 0)).contains("a".repeat(999)));
		// The new comment raises the row's count to two and is stored with the viewer as its
		// author.
		assertEquals("2件のコメント", text(row(list(main), 0), R.id.comments));
		assertEquals(1, count("SELECT * FROM comments WHERE object_id = '1_1' AND from_id = 1 AND message = ?", "a".repeat(999)));
	}

	@Test
	public void likeFromTheListAndFromTheDetail() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		ListView list = waitForList(main, NewsFeedArrayAdapter.class);
		// Long-presses row 4 and picks the like item, returning the adapter shown beforehand so
		// the reload can be detected.
		ListAdapter shown = longPress(list, 4, "いいね！");
		ListView reloaded = waitForReload(main, shown);
		// The like on post 1_1 raises its count from one to two after the list reloads.
		assertEquals("2人がいいね！", text(row(reloaded, 4), R.id.likes));
		assertEquals(1, count("SELECT * FROM likes WHERE object_id = '1_1' AND user_id = 1"));

		openDetail(main, 2);
		waitFor("the post's likes", () -> text(row(list(main), 0), R.id.likes).contains("Jiro"));
		assertTrue(org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.menu_likes));
		// The detail's like adds Taro before the existing liker Jiro in the likes line.
		waitFor("the new like", () -> text(row(list(main), 0), R.id.likes).equals("Taroさん Jiroさん の2人が「いいね！」と言っています"));
		assertEquals(1, count("SELECT * FROM likes WHERE object_id = '2_2' AND user_id = 1"));

		// The list kept on return from the detail answers a long-press as the loaded one does.
		back(main);
		// Row 0 of the kept list is post 3_3, and its like reaches the server.
		longPress(waitForList(main, NewsFeedArrayAdapter.class), 0, "いいね！");
		waitFor("the like after return", () -> count("SELECT * FROM likes WHERE object_id = '3_3' AND user_id = 1") == 1);
	}
}
