package com.zensavel.app.fakebook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.facebook.android.Facebook;

import graphstub.GraphHost;
import graphstub.GraphServer;

/**
 * What the tests share: the Graph replacement on data a test gives, the app pointed at it and
 * signed in, and waiting for the app's background requests.
 */
public abstract class AppHarness {
	/** The viewer 1 with friends 2 and 3; 4 is a friend of 2 only. "@img/" names the sample images. */
	static final String DATA = "{\"users\": ["
			+ "{\"id\": 1, \"name\": \"Taro\", \"token\": \"t1\", \"picture\": \"@img/taro.png\"},"
			+ "{\"id\": 2, \"name\": \"Hanako\", \"token\": \"t2\", \"picture\": \"@img/hanako.png\"},"
			+ "{\"id\": 3, \"name\": \"Jiro\", \"token\": \"t3\"},"
			+ "{\"id\": 4, \"name\": \"Yuki\", \"token\": \"t4\"}],"
			+ "\"friends\": [[1, 2], [1, 3], [2, 4]],"
			+ "\"posts\": ["
			+ "{\"post_id\": \"1_1\", \"source_id\": 1, \"message\": \"own post\", \"created_time\": 1700000100},"
			+ "{\"post_id\": \"2_2\", \"source_id\": 2, \"message\": \"link post\", \"created_time\": 1700000200,"
			+ " \"attachment\": {\"name\": \"News\", \"href\": \"http://news.example.com/a/b\","
			+ " \"media\": [{\"type\": \"link\", \"href\": \"http://news.example.com/a/b\", \"image\": \"@img/link_news.png\"}]}},"
			+ "{\"post_id\": \"3_3\", \"source_id\": 3, \"message\": \"" + "x".repeat(210) + "\", \"created_time\": 1700000300},"
			+ "{\"post_id\": \"2_4\", \"source_id\": 2, \"message\": \"closed\", \"can_comment\": false, \"created_time\": 1700000400},"
			+ "{\"post_id\": \"4_5\", \"source_id\": 4, \"message\": \"not a friend\", \"created_time\": 1700000500}],"
			+ "\"albums\": [{\"aid\": \"2_a\", \"owner\": 2}, {\"aid\": \"1_a\", \"owner\": 1}],"
			+ "\"photos\": ["
			+ "{\"object_id\": 901, \"aid\": \"2_a\", \"owner\": 2, \"caption\": \"sakura\", \"image\": \"@img/photo_sakura.png\", \"created\": 1700000250},"
			+ "{\"object_id\": 902, \"aid\": \"1_a\", \"owner\": 1, \"caption\": \"mountain\", \"image\": \"@img/photo_yama.png\", \"created\": 1700000150}],"
			+ "\"likes\": [{\"object_id\": \"1_1\", \"user_id\": 2}, {\"object_id\": \"2_2\", \"user_id\": 3}],"
			+ "\"comments\": [{\"object_id\": \"1_1\", \"from_id\": 3, \"message\": \"nice\", \"created_time\": 1700000600},"
			+ "{\"object_id\": \"2_2\", \"from_id\": 2, \"message\": \"see this\", \"created_time\": 1700000700}]}";

	protected final Application app = RuntimeEnvironment.getApplication();
	protected GraphServer graph;

	/** Writes the data to a file, starts the Graph replacement on it and points the app at it. */
	protected GraphServer startGraph(String json) throws Exception {
		File file = File.createTempFile("graph", ".json");
		file.deleteOnExit();
		Files.writeString(file.toPath(), json.replace("@img/", new File("stubs/graph").getAbsolutePath() + "/"));
		graph = new GraphServer(file);
		GraphHost.pointAppAt(graph);
		// The app caches the signed-in user and names for the process; each test starts anew.
		Field instance = UserInfo.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Constructor<UserInfo> fresh = UserInfo.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		instance.set(null, fresh.newInstance());
		return graph;
	}

	/** How many rows the replacement holds for the query, as user 1 sees them. */
	protected int count(String sql, Object... args) {
		try {
			return graph.query(1, sql, args).size();
		} catch (java.sql.SQLException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the list to be shown anew, with another adapter than the given one. */
	static ListView waitForReload(Activity activity, ListAdapter old) {
		waitFor("a reloaded list", () -> list(activity) != null && list(activity).getAdapter() != null
				&& list(activity).getAdapter() != old && old.getClass().isInstance(list(activity).getAdapter()));
		return list(activity);
	}

	@After
	public void stopGraph() throws Exception {
		if (graph != null) {
			graph.stop();
		}
	}

	protected MainActivity startMain(String token) {
		GraphHost.signIn(app, token);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as the app's requests answer. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until no request of the app is open any more and the looper is idle. */
	static void settle() {
		for (int i = 0; i < 30; i++) {
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The back key, pressed and released. */
	static void back(MainActivity main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Tab 3, once the own wall is shown. */
	static ListView ownWall(MainActivity main) {
		main.getSupportActionBar().getTabAt(2).select();
		waitFor("the own wall", () -> list(main) instanceof HomeListView && list(main).getAdapter() != null);
		return list(main);
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The list's rows once its adapter holds them, with all their pictures loaded. */
	static ListView waitForList(Activity activity, Class<? extends ListAdapter> type) {
		waitFor("a list of " + type.getSimpleName(), () -> list(activity) != null
				&& type.isInstance(list(activity).getAdapter()));
		return list(activity);
	}

	/**
	 * Long-presses a row and picks the context menu's item of that title, as a user does; returns
	 * the adapter shown before.
	 */
	static ListAdapter longPress(ListView list, int position, String title) throws Exception {
		ListAdapter before = list.getAdapter();
		java.lang.reflect.Method press = android.widget.AbsListView.class.getDeclaredMethod("performLongPress",
				View.class, int.class, long.class);
		press.setAccessible(true);
		press.invoke(list, row(list, position), position, list.getAdapter().getItemId(position));
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		if (menu == null || !menu.isShowing()) {
			throw new AssertionError("no context menu on row " + position);
		}
		ListAdapter items = menu.getListView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < items.getCount(); i++) {
			titles.add(items.getItem(i).toString());
			if (titles.get(i).equals(title)) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return before;
			}
		}
		throw new AssertionError("no context menu item " + title + " in " + titles);
	}

	/** Calls the replacement as the user of the token would, through the SDK's own request. */
	static String requestAs(String token, String path, String method, Bundle params) throws Exception {
		Facebook facebook = new Facebook("1");
		facebook.setAccessToken(token);
		facebook.setAccessExpires(System.currentTimeMillis() + 3600000L);
		return facebook.request(path, params, method);
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The text of one view of every row. */
	static List<String> column(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			texts.add(text(row(list, i), id));
		}
		return texts;
	}
}
