/*
 * Robolectric tests of the periodic service: automatic likes on a listed friend's posts and
 * photos, sending due reserved posts from preferences, scheduling the next run by alarm, and
 * starting on boot or with the app. Each test loads a stub data set, signs in under a token or
 * stays signed out, writes the preferences the service reads, and then runs the service once
 * through runService. Results are read from the stub's write log, its database tables, the stored
 * preferences and the next alarm scheduled. The FRIEND data places posts and photos before, at and
 * after the auto-like start so that the since boundary can be checked.
 */
package com.zensavel.app.fakebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import graphstub.GraphHost;

/** The periodic service's likes and reserved posts, and its start on boot. */
@RunWith(RobolectricTestRunner.class)
public class PeriodicServiceTest extends AppHarness {
	/** Friend 2's posts and photos around the auto-like start 1700000200. */
	private static final String FRIEND = "{\"users\": [{\"id\": 1, \"name\": \"Taro\", \"token\": \"t1\"},"
			+ " {\"id\": 2, \"name\": \"Hanako\", \"token\": \"t2\"}], \"friends\": [[1, 2]],"
			+ " \"posts\": [{\"post_id\": \"2_10\", \"source_id\": 2, \"message\": \"new\", \"created_time\": 1700000300},"
			+ " {\"post_id\": \"2_11\", \"source_id\": 2, \"message\": \"liked\", \"created_time\": 1700000400},"
			+ " {\"post_id\": \"2_12\", \"source_id\": 2, \"message\": \"old\", \"created_time\": 1700000100},"
			+ " {\"post_id\": \"2_13\", \"source_id\": 2, \"message\": \"at since\", \"created_time\": 1700000200}],"
			+ " \"albums\": [{\"aid\": \"2_a\", \"owner\": 2}], \"photos\": ["
			+ " {\"object_id\": 801, \"aid\": \"2_a\", \"owner\": 2, \"image\": \"@img/photo_umi.png\", \"created\": 1700000300},"
			+ " {\"object_id\": 802, \"aid\": \"2_a\", \"owner\": 2, \"image\": \"@img/photo_umi.png\", \"created\": 1700000350, \"can_like\": false},"
			+ " {\"object_id\": 803, \"aid\": \"2_a\", \"owner\": 2, \"image\": \"@img/photo_umi.png\", \"created\": 1700000360},"
			+ " {\"object_id\": 804, \"aid\": \"2_a\", \"owner\": 2, \"image\": \"@img/photo_umi.png\", \"created\": 1700000100},"
			+ " {\"object_id\": 805, \"aid\": \"2_a\", \"owner\": 2, \"image\": \"@img/photo_umi.png\", \"created\": 1700000200}],"
			+ " \"likes\": [{\"object_id\": \"2_11\", \"user_id\": 1}, {\"object_id\": \"803\", \"user_id\": 1}]}";

	/**
	 * The service reads the "reservation" and "autofriendlist" keys from the default shared
	 * preferences.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** Starts the service as the app does and lets it run once. */
	private void runService() {
		// startResident only records the intent it starts, so the service is then created and
		// given one start command from that very intent, with flags 0 and start id 1.
		new FacebookPeriodicService().startResident(app);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(FacebookPeriodicService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(FacebookPeriodicService.class, start).create().startCommand(0, 1);
	}

	/**
	 * Builds one reserved post due minutesFromNow minutes from the current time, for example -5
	 * for five minutes ago; every field is stored as a string, and month is Calendar's zero-based
	 * month, so January is "0". A null picture becomes a JSON null.
	 */
	private static String reservation(String message, String picture, int minutesFromNow) {
		Calendar at = Calendar.getInstance();
		at.add(Calendar.MINUTE, minutesFromNow);
		return "{\"message\":\"" + message + "\",\"picture\":" + (picture == null ? "null" : "\"" + picture + "\"")
				+ ",\"year\":\"" + at.get(Calendar.YEAR) + "\",\"month\":\"" + at.get(Calendar.MONTH)
				+ "\",\"day\":\"" + at.get(Calendar.DAY_OF_MONTH) + "\",\"hour\":\"" + at.get(Calendar.HOUR_OF_DAY)
				+ "\",\"minute\":\"" + at.get(Calendar.MINUTE) + "\"}";
	}

	/**
	 * The shadow exposes the alarms the service schedules on the AlarmManager.
	 */
	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void likesNewPostsAndPhotosAndSendsDueReservations() throws Exception {
		startGraph(FRIEND);
		GraphHost.signIn(app, "t1");
		File picture = File.createTempFile("reserved", ".jpg");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		// A day ahead, so this reservation is not yet due and has to stay stored.
		String later = reservation("later", null, 24 * 60);
		// The since value is in milliseconds: 1700000200 seconds times 1000, the start that the
		// FRIEND posts and photos are placed around.
		prefs().edit().putString("autofriendlist", "[{\"id\":\"2\",\"since\":\"1700000200000\"}]")
				.putString("reservation", "[" + reservation("due now", null, 0) + ","
						+ reservation("due photo", "file://" + picture.getAbsolutePath(), -5) + "," + later + "]")
				.commit();
		// Taken before the run, so it bounds the next alarm's time from below.
		long before = System.currentTimeMillis();
		// As on a device, the stored picture "null" names no stream that decodes.
		shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("null"), new ByteArrayInputStream(new byte[0]));
		runService();

		List<String> writes = graph.writes();
		// Posts and photos after since get liked; the two due reservations produce two posts by
		// user 1.
		waitFor("the likes and the reserved posts", () -> writes.contains("POST 2_10/likes")
				&& writes.contains("POST 801/likes") && writes.contains("POST 805/likes")
				&& count("SELECT * FROM posts WHERE source_id = 1") == 2);
		// Lets any remaining work finish so that the absence of the skipped likes means something.
		settle();
		// 2_11 and 803 already carry user 1's like, 802 cannot be liked, and 2_12 and 804 are
		// older than since; the post 2_13 at exactly since is skipped, while the photo 805 at
		// exactly since was liked above.
		for (String skipped : new String[] {"2_11", "2_12", "2_13", "802", "803", "804"}) {
			assertFalse(skipped, writes.contains("POST " + skipped + "/likes"));
		}
		assertEquals(1, count("SELECT * FROM posts WHERE source_id = 1 AND message = 'due now' AND attachment IS NULL"));
		assertEquals(1, count("SELECT * FROM photos WHERE owner = 1 AND caption = 'due photo'"));
		// The sent reservations are removed and only the one a day ahead remains.
		JSONArray kept = new JSONArray(prefs().getString("reservation", null));
		assertEquals(1, kept.length());
		assertEquals("later", kept.getJSONObject(0).getString("message"));

		ShadowAlarmManager.ScheduledAlarm next = alarms().getNextScheduledAlarm();
		// The resource gives the interval in seconds; multiplying by 1000L yields milliseconds as
		// a long.
		long interval = Integer.parseInt(app.getString(R.string.periodic_service_time)) * 1000L;
		// The alarm is set at some moment during the run, so its time must lie between before plus
		// the interval and now plus the interval.
		assertTrue(next.getTriggerAtMs() >= before + interval && next.getTriggerAtMs() <= System.currentTimeMillis() + interval);
		assertEquals(FacebookPeriodicService.class.getName(),
				shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void nextRunIsPlannedOnlyWhileAPreferenceHoldsSomething() throws Exception {
		startGraph(FRIEND);
		GraphHost.signIn(app, "t1");
		// With neither preference set, nothing is planned and no alarm is scheduled.
		runService();
		settle();
		assertNull(alarms().getNextScheduledAlarm());

		prefs().edit().putString("reservation", "[" + reservation("due", null, -1) + "]").commit();
		runService();
		// Once the only reservation has been sent, the key is removed and no next run is
		// scheduled.
		waitFor("the reserved post", () -> count("SELECT * FROM posts WHERE message = 'due'") == 1);
		assertFalse(prefs().contains("reservation"));
		assertNull(alarms().getNextScheduledAlarm());

		prefs().edit().putString("reservation", "not a list").commit();
		runService();
		// Text that is not a JSON list is left untouched, and its presence alone is enough for a
		// next run to be scheduled.
		assertEquals("not a list", prefs().getString("reservation", null));
		assertTrue(alarms().getNextScheduledAlarm() != null);
	}

	@Test
	public void aReservedPostTheServerRefusesIsKeptForTheNextRun() throws Exception {
		startGraph(FRIEND);
		// The expired token is not a user in FRIEND, so the server refuses the post.
		GraphHost.signIn(app, "expired");
		prefs().edit().putString("reservation", "[" + reservation("due", null, -1) + "]").commit();
		runService();
		waitFor("the refused post put back and the next run", () -> prefs().contains("reservation")
				&& alarms().getNextScheduledAlarm() != null);
		// The refused reservation is stored back unchanged, ready for the next run.
		assertEquals("due", new JSONArray(prefs().getString("reservation", null)).getJSONObject(0).getString("message"));

		GraphHost.signIn(app, "t1");
		// Under a valid token, the same reservation is sent on the next run and the key is
		// removed.
		runService();
		waitFor("the reserved post", () -> count("SELECT * FROM posts WHERE message = 'due'") == 1);
		settle();
		assertFalse(prefs().contains("reservation"));
	}

	@Test
	public void withoutAValidSessionTheServiceOnlyLogs() throws Exception {
		// No sign-in takes place here, so the service has no session.
		startGraph(FRIEND);
		String reserved = "[" + reservation("due", null, -1) + "]";
		prefs().edit().putString("reservation", reserved)
				.putString("autofriendlist", "[{\"id\":\"2\",\"since\":\"1700000200000\"}]").commit();
		runService();
		settle();
		// Neither likes nor posts are written, the reservation stays exactly as stored, and no
		// next run is scheduled.
		assertTrue(graph.writes().isEmpty());
		assertEquals(reserved, prefs().getString("reservation", null));
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void bootAndTheAppStartTheService() throws Exception {
		// The boot broadcast's receiver runs once the main looper is idled, and it starts the
		// service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(FacebookPeriodicService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		startGraph(DATA);
		// An empty reservation list is stored before the app starts; starting the main screen then
		// starts the service as well.
		prefs().edit().putString("reservation", "[]").commit();
		startMain("t1");
		assertEquals(FacebookPeriodicService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
