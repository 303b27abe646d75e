/*
 * Checks, through the running app on the sample data, the FQL strings the news-feed and wall
 * fragments build for a first load and for the "next" and "prev" pulls, and the photo query of the
 * wall base class. It also checks item time formatting under a fixed zone, the name and message
 * texts the feed adapter sets on a row, and the host label of a link. The first test needs the app
 * signed in and its tabs built, since it takes the fragments from the activity by their tags.
 */
package com.zensavel.app.fakebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the feed rests on: the FQL texts, the times, the row texts and link labels. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest extends AppHarness {

	@Test
	public void fqlTextsForTheFirstLoadAndThePulls() throws Exception {
		startGraph(DATA);
		MainActivity main = startMain("t1");
		waitForList(main, NewsFeedArrayAdapter.class);
		Tab1Fragment feed = (Tab1Fragment) main.getSupportFragmentManager().findFragmentByTag("tag1");
		// The cursors are set by hand so the pull queries carry known bounds: "next" asks for
		// posts older than nexttime, "prev" for posts newer than prevtime.
		feed.nexttime = "1000";
		feed.prevtime = "2000";
		String first = feed.makeQuery("me()", "newsfeed", null);
		assertTrue(first.startsWith("SELECT post_id , source_id, actor_id , target_id , message, comments, likes,"
				+ " attachment, description, created_time FROM stream WHERE filter_key in (SELECT filter_key FROM"
				+ " stream_filter WHERE uid=me() AND type='newsfeed' ) AND is_hidden=0 "));
		// With no direction the query has no time bound, which leaves two spaces between
		// is_hidden=0 and order by.
		assertTrue(first.endsWith("is_hidden=0  order by created_time DESC LIMIT 20"));
		assertTrue(feed.makeQuery("me()", "newsfeed", "next").endsWith("is_hidden=0 AND created_time < 1000 order by created_time DESC LIMIT 20"));
		assertTrue(feed.makeQuery("me()", "newsfeed", "prev").endsWith("is_hidden=0 AND created_time > 2000 order by created_time DESC LIMIT 20"));

		ownWall(main);
		Tab3Fragment wall = (Tab3Fragment) main.getSupportFragmentManager().findFragmentByTag("tag3");
		assertEquals("SELECT post_id , source_id, actor_id , target_id , message, comments, likes, attachment,description,"
				+ "type, created_time FROM stream WHERE source_id = me() AND is_hidden=0  order by created_time DESC LIMIT 20",
				wall.makeQuery("me()", "newsfeed", null));
		// With nexttime null, the wall's "next" query drops the time bound instead of failing, as
		// the next assertion shows.
		wall.nexttime = null;
		wall.prevtime = "300";
		assertTrue(wall.makeQuery("2", "newsfeed", "next").endsWith("source_id = 2 AND is_hidden=0  order by created_time DESC LIMIT 20"));
		assertTrue(wall.makeQuery("2", "newsfeed", "prev").endsWith("is_hidden=0 AND created_time > 300 order by created_time DESC LIMIT 20"));

		// makePhotoQuery is private, so it is reached by reflection; by the expected text, "100"
		// becomes created < 100, "300" becomes created > 300, and the last argument is the limit.
		Method photos = TabListForWallFragmentBase.class.getDeclaredMethod("makePhotoQuery", String.class, String.class,
				String.class, String.class);
		photos.setAccessible(true);
		assertEquals("SELECT pid,caption,caption_tags,like_info, comment_info,link,src, owner,object_id, created from photo"
				+ " where owner=2 AND created > 300 AND created < 100 order by created DESC  LIMIT 1",
				photos.invoke(wall, "2", "100", "300", "1"));
		// Null times leave out both bounds, and a limit of "0" passes through as LIMIT 0.
		assertEquals("SELECT pid,caption,caption_tags,like_info, comment_info,link,src, owner,object_id, created from photo"
				+ " where owner=me() order by created DESC  LIMIT 0", photos.invoke(wall, "me()", null, null, "0"));
	}

	@Test
	public void timesOfPostsAndComments() {
		TimeZone zone = TimeZone.getDefault();
		// The formatted times depend on the default zone, so it is pinned here and restored in
		// finally so that later tests keep theirs.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			NewsFeedArrayItem item = new NewsFeedArrayItem();
			assertNull(item.getCreated_time());
			item.setCreated_time("1700000100");
			// 1700000100 seconds is 22:15:00 UTC on 2023/11/14, which is 07:15 on the next day in
			// Tokyo, nine hours ahead.
			assertEquals("2023/11/15 07:15:00", item.getCreated_time());
			// Each call adds one comment time rather than replacing the last, as indices 0 and 1
			// show.
			item.setComments_created_time("2023-11-14T22:15:00+0000");
			item.setComments_created_time("yesterday");
			// The ISO time keeps its clock reading of 22:15 without the nine-hour shift the
			// seconds value got, and text that does not parse is kept as it came.
			assertEquals("2023/11/14 22:15:00", item.getComments_created_time(0));
			assertEquals("yesterday", item.getComments_created_time(1));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Sets only the poster and actor fields, the ones setFromName reads.
	 */
	private static NewsFeedArrayItem item(String fromId, String fromName, String actorId, String actorName) {
		NewsFeedArrayItem item = new NewsFeedArrayItem();
		item.setFrom_id(fromId);
		item.setFrom_name(fromName);
		item.setActor_id(actorId);
		item.setActor_name(actorName);
		return item;
	}

	@Test
	public void namesAndMessagesOfTheRows() {
		NewsFeedArrayAdapter adapter = new NewsFeedArrayAdapter(app, R.layout.newsfeedrow, new ArrayList<NewsFeedArrayItem>());
		TextView view = new TextView(app);

		// With no actor, or with an actor equal to the poster, only the poster's name shows; a
		// different actor goes before it with ⇒, its name shown as given, brackets included.
		adapter.setFromName(view, item("1", "Taro", null, null));
		assertEquals("Taro", view.getText().toString());
		adapter.setFromName(view, item("1", "Taro", "1", "Taro"));
		assertEquals("Taro", view.getText().toString());
		adapter.setFromName(view, item("1", "Taro", "2", "<Hanako>"));
		assertEquals("<Hanako>⇒Taro", view.getText().toString());
		NewsFeedArrayItem story = item("1", "Taro", "2", "Hanako");
		// A story text replaces the names altogether.
		story.setStory("Taro changed his picture");
		adapter.setFromName(view, story);
		assertEquals("Taro changed his picture", view.getText().toString());

		// Index 0 holds the actor and index 1 the count; with 写真 as the name, the message becomes
		// the album sentence and the message argument is ignored.
		NewsFeedArrayItem album = new NewsFeedArrayItem();
		album.setPicturePropText(0, "Hanako");
		album.setPicturePropHref(0, "http://h.example/2");
		album.setPicturePropName(0, "写真");
		album.setPicturePropText(1, "3");
		album.setPicturePropName(1, "写真");
		album.setPictureName("Trip");
		adapter.setMessageText(view, album, "ignored");
		assertEquals("Hanakoさんがアルバム「Trip」に写真を3枚追加しました", view.getText().toString());
		NewsFeedArrayItem shared = new NewsFeedArrayItem();
		shared.setPicturePropText(0, "Hanako");
		shared.setPicturePropName(0, "シェア");
		shared.setPictureName("News");
		adapter.setMessageText(view, shared, "ignored");
		assertEquals("Hanakoさんが「News」をシェアしました", view.getText().toString());
		// Once a caption is set, it is shown instead of the share sentence.
		shared.setPictureCaption("a caption");
		adapter.setMessageText(view, shared, "ignored");
		assertEquals("a caption", view.getText().toString());

		// An empty message hides the view and a later non-empty one shows it again, so a reused
		// row does not stay hidden.
		adapter.setMessageText(view, new NewsFeedArrayItem(), "");
		assertEquals(View.GONE, view.getVisibility());
		adapter.setMessageText(view, new NewsFeedArrayItem(), "hi");
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals("hi", view.getText().toString());
	}

	@Test
	public void linkLabelsAreTheHost() {
		// Only the host is kept: scheme and path are dropped, and a URL with no path works as
		// well.
		assertEquals("www.host.example", AppUtil.makehrefStr("http://www.host.example/rtyry/"));
		assertEquals("host.example", AppUtil.makehrefStr("https://host.example"));
	}
}
