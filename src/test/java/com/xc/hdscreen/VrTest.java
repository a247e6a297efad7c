/*
 * Robolectric tests drive the VR page of MainActivity and the separate VRPlayerActivity by
 * clicking their views, then check the results. The checks read the fields of the latest
 * GLFrameRenderer, the child of surfaceParent, toasts, album rows in the DAO, files under p2p/ on
 * external storage, and NativeMediaPlayer's hearing and talking flags for 1. Each VR page test
 * first seeds an account, a saved login and a bound camera with userWithVrCamera, and only then
 * starts the app. pickAndPlay runs the AddDevicePlayActivity picker by hand and hands its result
 * back, and playing() is the ready condition that waitFor polls. GLFrameRenderer's statics, the
 * StringCache singleton and NativeMediaPlayer are shared state that each check reads directly.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.idle;
import static com.xc.hdscreen.TestSupport.devices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.opengles.GLFrameRenderer;
import com.android.opengles.GLFrameSurface;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.ui.activity.AddDevicePlayActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.VRPlayerActivity;
import com.xc.hdscreen.utils.StringCache;
import com.xc.p2pVideo.NativeMediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import server.DeviceApi;

/** The VR (fisheye) page and the LAN VR player: view modes, snapshot, record, sound, talk, leaving. */
@RunWith(RobolectricTestRunner.class)
public class VrTest {

	/** A user with one bound fisheye camera, saved for the splash's auto-login. */
	private static void userWithVrCamera(String name, String deviceId) {
		// addUser's return value is the user that bind links the device to, and the same password
		// is cached so the saved login matches the account.
		String user = TestSupport.accounts().addUser(name, "pw12345");
		StringCache.getInstance().addCache("user_name", name);
		StringCache.getInstance().addCache("password", "pw12345");
		StringCache.getInstance().saveBooleanPreference("islogin", true);
		// The device must exist before bind links it to the user under the default group with the
		// name "Lobby", which pickAndPlay searches for and the first test asserts on.
		devices().addDevice(deviceId, "1000", "IPC_5", 1);
		devices().bind(user, deviceId, DeviceApi.DEFAULT_GROUP, "Lobby", "admin", "v1");
	}

	/** Starts the app and opens the VR page from the menu. */
	private static MainActivity openVrPage() throws Exception {
		// The cast relies on startMain having returned the MainActivity it started.
		MainActivity main = (MainActivity) TestSupport.startMain();
		main.findViewById(R.id.vr).performClick();
		idle();
		return main;
	}

	/** Taps the play icon, picks the camera in the device list and returns to the page. */
	private static void pickAndPlay(MainActivity main, String name) throws Exception {
		// Robolectric does not launch a started activity by itself, so the test builds
		// AddDevicePlayActivity from the intent that nextStarted(main) returns.
		main.findViewById(R.id.playDevice).performClick();
		ActivityController<AddDevicePlayActivity> screen = Robolectric.buildActivity(AddDevicePlayActivity.class,
				TestSupport.nextStarted(main)).setup();
		AddDevicePlayActivity picker = screen.get();
		final ListView list = (ListView) picker.findViewById(R.id.device_list);
		// The adapter may still be empty when setup returns, so the search waits for at least one
		// row.
		TestSupport.waitFor("the VR device list", () -> list.getAdapter().getCount() > 0);
		// The group row is clicked before the device row is looked up, and rowView rebuilds rows
		// from the adapter on every call, so the device lookup sees the adapter's state after the
		// group click.
		rowView(list, "My devices").findViewById(R.id.group_layout).performClick();
		rowView(list, name).findViewById(R.id.device_layout).performClick();
		picker.findViewById(R.id.add_device).performClick();
		// The picker is torn down first and its result is then passed to main through
		// receiveResult with the picker's own intent, result code and result intent; without this
		// the VR page never gets the chosen camera.
		screen.pause().stop().destroy();
		shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	/**
	 * Each row is built fresh with getView(i, null, list) instead of read from the ListView's
	 * children, so no layout pass is needed; clicks on these rows rely on the listeners the
	 * adapter sets in getView, and the first matching row wins.
	 */
	private static View rowView(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (hasText(v, text)) {
				return v;
			}
		}
		// A missing row fails the test here instead of handing back null.
		throw new AssertionError("no row " + text);
	}

	/**
	 * Depth-first search with a prefix match, so "Lobby" also matches a TextView reading "Lobby
	 * 2".
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				if (hasText(((ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Playing means surfaceParent holds exactly one child, that child is a GLFrameSurface, and the
	 * vrprogress spinner is GONE; a surface still under a visible spinner counts as not playing.
	 */
	private static boolean playing(Activity a) {
		ViewGroup surface = (ViewGroup) a.findViewById(R.id.surfaceParent);
		return surface.getChildCount() == 1 && surface.getChildAt(0) instanceof GLFrameSurface
				&& a.findViewById(R.id.vrprogress).getVisibility() == View.GONE;
	}

	/**
	 * Only valid once playing() holds; on an empty parent getChildAt(0) gives null and the
	 * caller's field access fails.
	 */
	private static GLFrameSurface surface(Activity a) {
		return (GLFrameSurface) ((ViewGroup) a.findViewById(R.id.surfaceParent)).getChildAt(0);
	}

	/** Opens the VR page and plays the user's camera. */
	private static MainActivity playOnVrPage(String user, String deviceId) throws Exception {
		// The user must be seeded before the app starts, and the camera is picked only after the
		// VR page is open.
		userWithVrCamera(user, deviceId);
		final MainActivity main = openVrPage();
		pickAndPlay(main, "Lobby");
		TestSupport.waitFor("the VR picture", () -> playing(main));
		return main;
	}

	@Test
	public void playVrCameraSwitchModesAndAutoRotate() throws Exception {
		final MainActivity main = playOnVrPage("vera@example.com", "VR00000000001");
		assertEquals("Lobby", ((TextView) main.findViewById(R.id.vrdeviceName)).getText().toString());
		// The first picture becomes the camera's cover in the device lists.
		TestSupport.waitFor("the cover", () -> p2p("demoimg/VR00000000001.jpeg").length() > 0);

		// The renderer's constructor stores itself as the instance, so it is read after playback
		// has begun to get the renderer of this stream.
		GLFrameRenderer render = GLFrameRenderer.getInstance();
		// Button-to-mode map: thang3 gives 3, thang5 gives 4, thang6 gives 5. thang1 and thang4
		// both give displayMode 0 and differ only in eyeMode (3 and 2), so both fields are
		// checked.
		main.findViewById(R.id.thang3).performClick();
		assertEquals(3, render.displayMode);
		main.findViewById(R.id.thang1).performClick();
		assertEquals(0, render.displayMode);
		assertEquals(3, render.eyeMode);
		// A delta of 0 requires vDegrees to be exactly 90.
		assertEquals(90f, GLFrameRenderer.vDegrees, 0f);
		main.findViewById(R.id.thang5).performClick();
		assertEquals(4, render.displayMode);
		main.findViewById(R.id.thang6).performClick();
		assertEquals(5, render.displayMode);
		main.findViewById(R.id.thang4).performClick();
		assertEquals(0, render.displayMode);
		assertEquals(2, render.eyeMode);
		// Auto-rotate is on in this mode: the surface runs, the carousel button shows, and
		// hDegrees must change from its captured value.
		assertTrue(surface(main).isRun);
		View carousel = main.findViewById(R.id.carousel_vr);
		assertEquals(View.VISIBLE, carousel.getVisibility());
		final float h = GLFrameRenderer.hDegrees;
		TestSupport.waitFor("the view to turn", () -> GLFrameRenderer.hDegrees != h);
		// The carousel button toggles the surface's isRun off and then on again.
		carousel.performClick();
		assertFalse(surface(main).isRun);
		carousel.performClick();
		assertTrue(surface(main).isRun);

		// status2 switches to the side layout: displayMode 6, rotation stopped and the carousel
		// hidden; shang2 then gives 7.
		main.findViewById(R.id.status2).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.side_hang).getVisibility());
		assertEquals(6, render.displayMode);
		assertFalse(surface(main).isRun);
		assertEquals(View.GONE, carousel.getVisibility());
		main.findViewById(R.id.shang2).performClick();
		assertEquals(7, render.displayMode);
		// status1 returns to the top layout and resets both displayMode and eyeMode to 0.
		main.findViewById(R.id.status1).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.top_hang).getVisibility());
		assertEquals(0, render.displayMode);
		assertEquals(0, render.eyeMode);

		// Closing removes the surface from surfaceParent and brings back the play icon.
		main.findViewById(R.id.close_vr).performClick();
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.surfaceParent)).getChildCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.playDevice).getVisibility());
	}

	/** Switching to another page or pausing the app closes the stream; the page plays again when back. */
	@Test
	public void leavingThePageClosesThePlayer() throws Exception {
		// Unlike openVrPage, this test keeps the ActivityController so it can later drive pause
		// and resume itself.
		userWithVrCamera("lena@example.com", "VR00000000004");
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
				TestSupport.nextStarted(TestSupport.launch().get())).setup();
		final MainActivity main = screen.get();
		main.findViewById(R.id.vr).performClick();
		idle();
		pickAndPlay(main, "Lobby");
		TestSupport.waitFor("the VR picture", () -> playing(main));
		// Sound is turned on first, so the later false shows that leaving turned it off, not that
		// it was never on.
		main.findViewById(R.id.mute_vr).performClick();
		assertTrue(NativeMediaPlayer.hearing(1));

		// prew_video switches to another page, which must drop the surface and stop the sound.
		main.findViewById(R.id.prew_video).performClick();
		idle();
		assertFalse(NativeMediaPlayer.hearing(1));
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.surfaceParent)).getChildCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.playDevice).getVisibility());

		main.findViewById(R.id.vr).performClick();
		idle();
		pickAndPlay(main, "Lobby");
		TestSupport.waitFor("the VR picture again", () -> playing(main));
		// Pausing must close the stream as leaving the page does; resume only returns the activity
		// to the resumed state, with no check afterwards.
		screen.pause();
		idle();
		assertEquals(0, ((ViewGroup) main.findViewById(R.id.surfaceParent)).getChildCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.playDevice).getVisibility());
		screen.resume();
	}

	/**
	 * Only the latest toast is compared, so a matching toast replaced by another before a poll is
	 * missed.
	 */
	private static void waitForToast(Activity a, int text) throws Exception {
		final String s = a.getString(text);
		TestSupport.waitFor("the toast " + s, () -> s.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Takes the first album row with this tag and device id, or null when there is none; the
	 * renderer tags snapshots "img" and recording thumbnails "thum".
	 */
	private static ImageInfo albumEntry(String tag, String deviceId) {
		for (ImageInfo i : new DAO(TestSupport.app()).selectAllImage()) {
			if (tag.equals(i.getTag()) && deviceId.equals(i.getdId())) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Builds the same p2p/ root under external storage that the renderer writes its JPEGs into.
	 */
	private static File p2p(String path) {
		return new File(Environment.getExternalStorageDirectory(), "p2p/" + path);
	}

	@Test
	public void snapshotRecordAndSoundInVr() throws Exception {
		final MainActivity main = playOnVrPage("sara@example.com", "VR00000000002");
		// The row is read only after the cutSucc toast. getTime holds the file's base name, so the
		// picture is image/<time>.jpeg.
		main.findViewById(R.id.screen_vr).performClick();
		waitForToast(main, R.string.cutSucc);
		ImageInfo shot = albumEntry("img", "VR00000000002");
		assertEquals("Lobby", shot.getdName());
		assertTrue(p2p("image/" + shot.getTime() + ".jpeg").length() > 0);

		main.findViewById(R.id.video_vr).performClick();
		waitForToast(main, R.string.beginRecord);
		// thumbName is read after the beginRecord toast. The wait needs both a "thum" row and a
		// non-empty h264/<name>.h264, and that row's time must equal the name.
		final String name = (String) StringCache.getInstance().getBusinessDate("thumbName");
		TestSupport.waitFor("the recording", () -> albumEntry("thum", "VR00000000002") != null
				&& p2p("h264/" + name + ".h264").length() > 0);
		assertEquals(name, albumEntry("thum", "VR00000000002").getTime());
		main.findViewById(R.id.video_vr).performClick();
		waitForToast(main, R.string.stopRecord);
		// The MP4 must be over 32 bytes rather than just present, so a file holding only a few
		// bytes does not pass.
		TestSupport.waitFor("the MP4 file", () -> p2p("video/" + name + ".mp4").length() > 32);

		main.findViewById(R.id.mute_vr).performClick();
		assertTrue(NativeMediaPlayer.hearing(1));
		main.findViewById(R.id.mute_vr).performClick();
		assertFalse(NativeMediaPlayer.hearing(1));
	}

	/**
	 * Down time and event time are the same moment, at point (10,10) with no meta state.
	 */
	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
		idle();
	}

	/**
	 * Returns the latest popup of the whole application, which is null when none has been shown.
	 */
	private static PopupWindow talkPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Holds the talk button: the device takes the voice while the sound pauses, then both return. */
	private static void holdToTalk(Activity a) throws Exception {
		// Sound is turned on first, so the talk's pause of the sound and its return can both be
		// seen.
		a.findViewById(R.id.mute_vr).performClick();
		assertTrue(NativeMediaPlayer.hearing(1));
		View talk = a.findViewById(R.id.talk_vr);
		// Only ACTION_DOWN is sent here, so the button stays held until the ACTION_UP below.
		touch(talk, MotionEvent.ACTION_DOWN);
		PopupWindow pop = talkPopup();
		assertTrue(pop.isShowing());
		assertEquals(a.getString(R.string.talk_tip_tx),
				((TextView) pop.getContentView().findViewById(R.id.talk_tip)).getText().toString());
		TestSupport.waitFor("the talk", () -> NativeMediaPlayer.talking(1) && !NativeMediaPlayer.hearing(1));
		// Advancing the main looper by 2500 ms shows whole seconds only, so 2.5 s reads as
		// "00:00:02".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("00:00:02", ((TextView) pop.getContentView().findViewById(R.id.talk_time)).getText().toString());
		// Releasing closes the popup, ends talking and brings the sound back.
		touch(talk, MotionEvent.ACTION_UP);
		assertFalse(pop.isShowing());
		TestSupport.waitFor("the talk to end", () -> !NativeMediaPlayer.talking(1) && NativeMediaPlayer.hearing(1));
	}

	@Test
	public void pressAndHoldToTalk() throws Exception {
		userWithVrCamera("tina@example.com", "VR00000000003");
		final MainActivity main = openVrPage();
		// With nothing playing, a press opens no talk.
		touch(main.findViewById(R.id.talk_vr), MotionEvent.ACTION_DOWN);
		// Either no popup was ever shown or the latest one is not showing.
		assertTrue(talkPopup() == null || !talkPopup().isShowing());
		touch(main.findViewById(R.id.talk_vr), MotionEvent.ACTION_UP);

		pickAndPlay(main, "Lobby");
		TestSupport.waitFor("the VR picture", () -> playing(main));
		holdToTalk(main);
	}

	/** The LAN VR player, opened by its own starter as the manifest declares it. */
	@Test
	public void lanVrPlayerPlaysAndTalks() throws Exception {
		// Only this id is registered with NativeMediaPlayer; the closing test's VL00000000009 is
		// never added.
		NativeMediaPlayer.addDevice("VL00000000001", null, null, 1);
		MainActivity main = (MainActivity) TestSupport.startMain();
		// The activity is started through its own starter and then built from the intent that
		// nextStarted returns.
		VRPlayerActivity.startVRPlayerActivity(main, lanDevice("VL00000000001"));
		ActivityController<VRPlayerActivity> screen = Robolectric.buildActivity(VRPlayerActivity.class,
				TestSupport.nextStarted(main)).setup();
		final VRPlayerActivity vr = screen.get();
		TestSupport.waitFor("the VR picture", () -> playing(vr));
		// thang5 gives displayMode 4 here too, as on the VR page.
		vr.findViewById(R.id.thang5).performClick();
		assertEquals(4, GLFrameRenderer.getInstance().displayMode);
		holdToTalk(vr);

		vr.findViewById(R.id.view_title_left).performClick();
		assertTrue(vr.isFinishing());
		screen.pause().stop().destroy();
		// holdToTalk left the sound on, so false here shows that the back button and destroy
		// stopped it.
		assertFalse(NativeMediaPlayer.hearing(1));
	}

	/** A device that does not answer: the spinner clears and the player closes cleanly. */
	@Test
	public void lanVrPlayerClosesBeforeFirstFrame() throws Exception {
		MainActivity main = (MainActivity) TestSupport.startMain();
		VRPlayerActivity.startVRPlayerActivity(main, lanDevice("VL00000000009"));
		ActivityController<VRPlayerActivity> screen = Robolectric.buildActivity(VRPlayerActivity.class,
				TestSupport.nextStarted(main)).setup();
		final VRPlayerActivity vr = screen.get();
		// Without a first frame the page must fall back to the play icon with the spinner hidden.
		TestSupport.waitFor("the play icon", () -> vr.findViewById(R.id.playDevice).getVisibility() == View.VISIBLE
				&& vr.findViewById(R.id.vrprogress).getVisibility() == View.GONE);
		vr.findViewById(R.id.view_title_left).performClick();
		screen.pause().stop().destroy();
		assertTrue(vr.isFinishing());
	}

	/**
	 * Only the device id varies; the local IP and port are fixed, and JSONObject.put may throw,
	 * hence throws Exception.
	 */
	private static LocalDevice lanDevice(String id) throws Exception {
		return LocalDevice.parse(new JSONObject().put("device_id", id).put("dev_local_ip", "192.168.1.20")
				.put("dev_local_port", 34567));
	}
}
