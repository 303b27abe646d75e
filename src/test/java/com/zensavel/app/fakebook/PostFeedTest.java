/*
 * Robolectric tests of the post screen: posting now, reserving a post for the periodic service,
 * and adding a picture either from the gallery or from the camera. A PictureCamera shadow replaces
 * the platform camera, queuing autofocus requests and the JPEG callback until focusAndDeliver
 * answers them. Helpers open the post screen from the main menu, follow each started activity by
 * its intent, stand in for the gallery's content provider and picker result, and bring the camera
 * preview up through its surface callbacks. The tests check toasts, preference contents, stub
 * tables and the pictures shown on the screens each flow returns to.
 */
package com.zensavel.app.fakebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zensavel.app.fakebook.widget.IncrementTimePicker;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

/** The post screen, reserved posts, and pictures from the gallery and the camera. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PostFeedTest.PictureCamera.class)
public class PostFeedTest extends AppHarness {
	/** An image as a gallery app's picker hands it back, from that app's own provider. */
	private static final Uri PICKED = Uri.parse("content://com.android.gallery3d.provider/picasa/item/7");

	/**
	 * The device's camera: Robolectric's, kept to a device's rules. Without a back camera open
	 * gives null; a focus mode the camera lacks is refused; each autoFocus call is answered once;
	 * a picture needs the preview, stops it and arrives later as a real JPEG.
	 */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * The platform Camera this shadow stands for, passed back to the callbacks.
		 */
		@RealObject
		private Camera camera;
		/**
		 * Autofocus callbacks waiting for an answer; null entries are kept as given and skipped on
		 * delivery.
		 */
		private final List<Camera.AutoFocusCallback> focusing = new ArrayList<Camera.AutoFocusCallback>();
		/**
		 * The JPEG callback of the picture taken, kept until it is delivered; null when none is
		 * pending.
		 */
		private Camera.PictureCallback developing;

		@Implementation
		protected static Camera open() {
			// No registered camera info gives null, the way a device without a back camera does;
			// otherwise camera 0 is opened.
			return getNumberOfCameras() == 0 ? null : ShadowCamera.open(0);
		}

		@Implementation
		@Override
		protected void setParameters(Camera.Parameters params) {
			// Refuses a focus mode outside the supported list, so the code under test has to check
			// the modes before setting one.
			if (!params.getSupportedFocusModes().contains(params.getFocusMode())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(params);
		}

		@Implementation
		@Override
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			// Only queued here; no answer is given until focusAndDeliver runs.
			focusing.add(callback);
		}

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// A picture can only be taken while the preview runs; taking it stops the preview, so
			// the code must restart it itself.
			if (!isPreviewing()) {
				throw new RuntimeException("takePicture failed");
			}
			stopPreview();
			// The shutter callback is called at once and must not be null; the JPEG arrives only
			// later, through focusAndDeliver.
			shutter.onShutter();
			developing = jpeg;
		}

		/** Every focusing asked for ends, then the picture taken arrives. */
		void focusAndDeliver() {
			// Copies the queue before clearing it, so any autofocus asked for from inside a
			// callback waits for the next call instead of being answered in this loop.
			List<Camera.AutoFocusCallback> asked = new ArrayList<Camera.AutoFocusCallback>(focusing);
			focusing.clear();
			for (Camera.AutoFocusCallback callback : asked) {
				if (callback != null) {
					callback.onAutoFocus(true, camera);
				}
			}
			// The picture is delivered once, as a 64x48 JPEG, and then cleared so that a second
			// call delivers nothing.
			if (developing != null) {
				Camera.PictureCallback jpeg = developing;
				developing = null;
				jpeg.onPictureTaken(jpeg(64, 48), camera);
			}
		}
	}

	/**
	 * Encodes a black image of the given size; in-memory writing is not expected to fail, so an
	 * IOException becomes an AssertionError.
	 */
	static byte[] jpeg(int width, int height) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** The post screen as the action bar's post item opens it. */
	private PostFeedActivity openPostScreen() {
		// Signs in as t1 and waits for the feed, since the post item is clicked from the main
		// screen's menu.
		MainActivity main = startMain("t1");
		waitForList(main, NewsFeedArrayAdapter.class);
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_post));
		return Robolectric.buildActivity(PostFeedActivity.class, next(main, PostFeedActivity.class)).setup().get();
	}

	private static Intent next(Activity from, Class<?> type) {
		// Takes the next started intent off the queue, so consecutive calls return successive
		// activity starts.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Reads a TextView straight from an activity, as opposed to the harness's reader for a row
	 * view.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The gallery app's image: its bytes and its file path. */
	private void mediaStoreHoldsThePickedImage() {
		// The supplier makes a fresh 80x60 JPEG stream on each open, because a stream is used up
		// once read.
		shadowOf(app.getContentResolver()).registerInputStreamSupplier(PICKED, () -> new ByteArrayInputStream(jpeg(80, 60)));
		// The cursor has one row and returns the same file path for any column asked for.
		shadowOf(app.getContentResolver()).setCursor(PICKED, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public String getString(int column) {
				return "/sdcard/DCIM/picked.jpg";
			}

			@Override
			public void close() {
			}
		});
	}

	/** The gallery as the system picker answers it, returning the reopened post screen. */
	private PostFeedActivity pickInGallery(Intent gallery) {
		Activity activity = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
		// The gallery screen must ask for ACTION_PICK with a result; the test answers RESULT_OK
		// with the picked URI.
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(PICKED));
		// After handing the picture on, the gallery screen finishes and the post screen is started
		// anew.
		assertTrue(activity.isFinishing());
		return Robolectric.buildActivity(PostFeedActivity.class, next(activity, PostFeedActivity.class)).setup().get();
	}

	@Test
	public void postNowSendsTheTextAndCancelReturns() throws Exception {
		startGraph(DATA);
		PostFeedActivity post = openPostScreen();
		post.findViewById(R.id.dialogButtonOK).performClick();
		// OK with an empty text is refused with a toast.
		waitFor("the empty text's toast", () -> "記事を入力してください".equals(ShadowToast.getTextOfLatestToast()));

		((EditText) post.findViewById(R.id.editpost)).setText("hello world");
		post.findViewById(R.id.dialogButtonOK).performClick();
		// The post is written first, then the screen returns to the main screen; both are awaited.
		waitFor("the post", () -> count("SELECT * FROM posts WHERE source_id = 1 AND message = 'hello world'") == 1);
		waitFor("the return", () -> shadowOf(post).peekNextStartedActivity() != null);
		next(post, MainActivity.class);
		// A text-only post has type '46' and no attachment.
		assertEquals(1, count("SELECT * FROM posts WHERE source_id = 1 AND type = '46' AND attachment IS NULL AND message = 'hello world'"));

		// Cancel also returns to the main screen.
		post.findViewById(R.id.dialogButtonCancel).performClick();
		next(post, MainActivity.class);
	}

	@Test
	public void reservedPostIsSavedForTheService() throws Exception {
		startGraph(DATA);
		PostFeedActivity post = openPostScreen();
		((EditText) post.findViewById(R.id.editpost)).setText("in January");
		post.findViewById(R.id.dialogButtonSetdate).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		DatePicker date = (DatePicker) dialog.findViewById(R.id.DatePicker01);
		IncrementTimePicker time = (IncrementTimePicker) dialog.findViewById(R.id.TimePicker01);
		// Child 1 of the time picker is its minute picker, which offers steps of ten minutes only.
		NumberPicker minutes = (NumberPicker) time.getChildAt(1);
		assertEquals(Arrays.asList("00", "10", "20", "30", "40", "50"), Arrays.asList(minutes.getDisplayedValues()));

		// The dialog starts at the current time, which counts as past: OK is refused and the
		// dialog stays open.
		dialog.findViewById(R.id.button_datetime_ok).performClick();
		waitFor("now refused", () -> "過去の時間は選択できません".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(dialog.isShowing());
		Calendar now = Calendar.getInstance();
		// Moving the date into the past shows a toast straight away, with a different text from
		// the one OK shows.
		date.updateDate(now.get(Calendar.YEAR) - 1, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		assertEquals("過去の時間は指定できません", ShadowToast.getTextOfLatestToast());
		// Clears the last toast so that the wait below sees the one this OK shows.
		ShadowToast.reset();
		dialog.findViewById(R.id.button_datetime_ok).performClick();
		waitFor("the past refused", () -> "過去の時間は選択できません".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(post, R.id.yoyakudate));

		int year = now.get(Calendar.YEAR) + 1;
		int hour = (now.get(Calendar.HOUR_OF_DAY) + 12) % 24;
		// Shifts the current ten-minute slot by three slots, wrapping within 0 to 50; at minute
		// 47, for example, 4 + 3 = 7, 7 % 6 = 1, giving 10, a value the minute picker offers.
		int minute = ((now.get(Calendar.MINUTE) / 10 + 3) % 6) * 10;
		date.updateDate(year, Calendar.JANUARY, 5);
		time.setCurrentHour(hour);
		time.setCurrentMinute(minute);
		dialog.findViewById(R.id.button_datetime_ok).performClick();
		// The label shows the month one-based, so January reads as 1, while the saved month stays
		// zero-based.
		assertEquals(year + "年1月5日" + hour + "時" + minute + "分", text(post, R.id.yoyakudate));
		assertTrue(!dialog.isShowing());

		// An empty list to start from makes the new reservation its only entry.
		prefs().edit().putString("reservation", "[]").commit();
		post.findViewById(R.id.dialogButtonOK).performClick();
		waitFor("the reservation", () -> prefs().getString("reservation", "").contains("in January"));
		JSONObject saved = new JSONArray(prefs().getString("reservation", null)).getJSONObject(0);
		assertEquals(Arrays.asList("in January", String.valueOf(year), "0", "5", String.valueOf(hour), String.valueOf(minute)),
				Arrays.asList(saved.getString("message"), saved.getString("year"), saved.getString("month"),
						saved.getString("day"), saved.getString("hour"), saved.getString("minute")));
		// Saving a reservation starts the periodic service.
		assertEquals(FacebookPeriodicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		next(post, MainActivity.class);
		settle();
		// A reserved post is only stored; nothing is posted yet.
		assertEquals(0, count("SELECT * FROM posts WHERE message = 'in January'"));
	}

	@Test
	public void savedReservationsAreAppendedToAnExistingList() throws Exception {
		startGraph(DATA);
		PostFeedActivity post = openPostScreen();
		prefs().edit().putString("reservation", "[{\"message\":\"first\",\"picture\":null,\"year\":\"2030\","
				+ "\"month\":\"1\",\"day\":\"2\",\"hour\":\"3\",\"minute\":\"40\"}]").commit();
		// Arguments are year, month, day, hour, minute, message and picture; the new entry goes in
		// front of the existing ones.
		post.savepostdata(2031, 0, 1, 2, 30, "second", null);
		JSONArray saved = new JSONArray(prefs().getString("reservation", null));
		assertEquals(2, saved.length());
		assertEquals("second", saved.getJSONObject(0).getString("message"));
		assertEquals("first", saved.getJSONObject(1).getString("message"));
		assertEquals("40", saved.getJSONObject(1).getString("minute"));

		// A stored value that does not parse as a list is replaced by a list holding just the new
		// entry.
		prefs().edit().putString("reservation", "{broken").commit();
		post.savepostdata(2031, 0, 1, 2, 30, "third", "file:///sdcard/a.jpg");
		saved = new JSONArray(prefs().getString("reservation", null));
		assertEquals(1, saved.length());
		assertEquals("file:///sdcard/a.jpg", saved.getJSONObject(0).getString("picture"));
	}

	@Test
	public void pictureFromTheGalleryIsPostedAsAPhoto() throws Exception {
		startGraph(DATA);
		mediaStoreHoldsThePickedImage();
		PostFeedActivity post = openPostScreen();
		((EditText) post.findViewById(R.id.editpost)).setText("my photo");
		assertTrue(shadowOf(post).clickMenuItem(R.id.menu_liblary));
		PostFeedActivity withPicture = pickInGallery(next(post, GalleryActivity.class));
		// The reopened screen still holds the text typed before the gallery, now with the picked
		// picture in its preview.
		assertEquals("my photo", text(withPicture, R.id.editpost));
		assertNotNull(((ImageView) withPicture.findViewById(R.id.image_preview)).getDrawable());

		withPicture.findViewById(R.id.dialogButtonOK).performClick();
		// A post with a picture is stored as a photo, with the text as its caption.
		waitFor("the photo", () -> count("SELECT * FROM photos WHERE owner = 1 AND caption = 'my photo'") == 1);
		MainActivity main = startMain("t1");
		waitForList(main, NewsFeedArrayAdapter.class);
		// The photo shows up as the first row on the viewer's own wall.
		assertEquals("my photo", text(row(ownWall(main), 0), R.id.message));
	}

	/**
	 * The camera screen's preview, its surface created and then sized 640x480, on a camera with
	 * these focus modes, the first one set.
	 */
	private static CameraView startPreview(Activity camera, String... focusModes) throws Exception {
		// The camera screen's content view has the CameraView as its first child.
		CameraView preview = (CameraView) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder surface = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : surface.getCallbacks()) {
			callback.surfaceCreated(surface);
		}
		// Without a camera, no focus modes are set; with a camera, at least one mode must be
		// given, since the first is read.
		if (cameraOf(preview) != null) {
			Camera.Parameters params = cameraOf(preview).getParameters();
			shadowOf(params).setSupportedFocusModes(focusModes);
			params.setFocusMode(focusModes[0]);
		}
		// Sizing the surface after it is created is what starts the preview.
		surface.emitSurfaceChanged(0, 640, 480);
		return preview;
	}

	@Test
	public void cameraTakesAPictureAndTheGalleryKeepsTheDraft() throws Exception {
		startGraph(DATA);
		mediaStoreHoldsThePickedImage();
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		PostFeedActivity post = openPostScreen();
		((EditText) post.findViewById(R.id.editpost)).setText("draft");
		// Sets a reserved date directly, in the screen's zero-based month, to check that it
		// survives the trip through the camera and the gallery.
		post.reserv_Year = 2031;
		post.reserv_Month = 0;
		post.reserv_Day = 2;
		post.reserv_Hour = 9;
		post.reserv_Minute = 20;
		assertTrue(shadowOf(post).clickMenuItem(R.id.menu_photo));
		Activity camera = Robolectric.buildActivity(CameraActivity.class, next(post, CameraActivity.class)).setup().get();

		CameraView preview = startPreview(camera, "auto", "fixed");
		PictureCamera device = (PictureCamera) Shadow.extract(cameraOf(preview));
		assertTrue(device.isPreviewing());
		// A double tap takes one picture: the camera focuses, then takes it for the media store.
		camera.findViewById(R.id.button_shutter2).performClick();
		camera.findViewById(R.id.button_shutter2).performClick();
		device.focusAndDeliver();
		// After the picture the preview runs again, and exactly one image has been inserted into
		// the external images store.
		assertTrue(device.isPreviewing());
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());

		camera.findViewById(R.id.button_gallery).performClick();
		// The gallery opened from the camera screen returns a post screen that still holds the
		// draft text and the reserved date.
		PostFeedActivity back = pickInGallery(next(camera, GalleryActivity.class));
		assertEquals("draft", text(back, R.id.editpost));
		assertEquals("2031年1月2日9時20分", text(back, R.id.yoyakudate));
		assertNotNull(((ImageView) back.findViewById(R.id.image_preview)).getDrawable());

		// Back on the first screen, the date picked there is shown there.
		post.findViewById(R.id.dialogButtonSetdate).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker) dialog.findViewById(R.id.DatePicker01)).updateDate(2032, Calendar.MARCH, 4);
		dialog.findViewById(R.id.button_datetime_ok).performClick();
		// Only the first screen takes the new date; the screen reopened from the gallery keeps
		// 2031.
		assertTrue(text(post, R.id.yoyakudate).startsWith("2032年3月4日"));
		assertEquals("2031年1月2日9時20分", text(back, R.id.yoyakudate));
	}

	@Test
	public void cameraScreenStaysWithoutACameraAndWithoutAutofocus() throws Exception {
		// With no camera info registered, opening the camera yields null.
		ShadowCamera.clearCameraInfo();
		Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		CameraView preview = startPreview(camera);
		assertNull(cameraOf(preview));
		// The shutter and the surface's end must be handled with no camera present.
		camera.findViewById(R.id.button_shutter2).performClick();
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceDestroyed(shadowOf(preview).getFakeSurfaceHolder());
		}

		// A fixed-focus camera keeps its own focus mode, and its preview runs.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		preview = startPreview(Robolectric.buildActivity(CameraActivity.class).setup().get(), "fixed");
		assertTrue(shadowOf(cameraOf(preview)).isPreviewing());
		// With only "fixed" supported, the focus mode stays "fixed" and the preview still runs.
		assertEquals("fixed", cameraOf(preview).getParameters().getFocusMode());
	}

	private static Camera cameraOf(CameraView view) throws Exception {
		// The camera is held in CameraView's private field mCamera, so reflection reads it.
		java.lang.reflect.Field field = CameraView.class.getDeclaredField("mCamera");
		field.setAccessible(true);
		return (Camera) field.get(view);
	}
}
