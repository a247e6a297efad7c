/*
 * Robolectric tests that drive the live-preview grid of MainActivity, each one logging in a user
 * with devices, starting the app and filling tiles through the device picker. After each step they
 * run the main looper in real time until the tiles show the expected titles and play. The helpers
 * share one piece of state, mainScreen: startMain sets it and closeApp destroys it, and @After
 * calls closeApp after every test. pick must receive the MainActivity that started the picker,
 * because it takes the started intent from it and hands the result back to it. Tiles are counted
 * from the top left, and a tile whose title is the setPlayInfo string is free.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.text;
import static com.xc.hdscreen.TestSupport.idle;
import static com.xc.hdscreen.TestSupport.login;
import static com.xc.hdscreen.TestSupport.devices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.ui.activity.AddDevicePlayActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.player.FrameLayoutScreenView;
import com.xc.hdscreen.ui.player.PlayerScreen;
import com.xc.hdscreen.ui.views.ChangedDeviceAccoutInfoDialog;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.view.GLPlayView;
import com.xc.p2pVideo.NativeMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import server.DeviceApi;

/** Live preview: the split-screen grid playing the user's devices on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {

	/** Runs the main looper, its clock following real time, until the condition holds (40 s at most). */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline uses the wall clock rather than the looper's clock, because other threads
		// answer in real time; 40000 ms bounds the whole wait.
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			// Each turn moves the looper's clock 20 ms, so delayed messages come due as time
			// passes; a message delayed by 1 s runs after about 50 turns.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// Boolean.TRUE.equals reads a null result as false instead of failing on unboxing.
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			// The sleep gives other threads real time to post their work before the next turn.
			Thread.sleep(20);
		}
		// This is reached only after the deadline passes, and the message names what was awaited.
		fail("timed out waiting for " + what);
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	/** Taps a bottom-bar button after the bar's one-second pause since the last tap. */
	static void clickLater(View v) throws InterruptedException {
		// The extra 50 ms keeps the tap clear of the one-second edge.
		Thread.sleep(1050);
		click(v);
	}

	/** The grid of the content page. */
	static FrameLayoutScreenView grid(MainActivity main) {
		View page = main.getContentFragment().getView();
		View grid = page.findViewById(R.id.screen_frame);
		// When the page has no screen_frame, its back_screen_layout is taken as the grid; if
		// neither is found, null is returned.
		return (FrameLayoutScreenView) (grid != null ? grid : page.findViewById(R.id.back_screen_layout));
	}

	/** The tile at that place of the grid (0 = top left). */
	static PlayerScreen tile(MainActivity main, int place) {
		return grid(main).getScreen().get(place);
	}

	/** The first text of each row of the list. */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Each row view is built fresh by getView with no view to reuse, so rows that are off
		// screen are read as well.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = firstText(list.getAdapter().getView(i, null, list));
			// A row with no visible text gives "", which keeps list indexes equal to adapter
			// positions.
			rows.add(t == null ? "" : t.getText().toString());
		}
		return rows;
	}

	private static TextView firstText(View v) {
		// The search is depth first: a visible TextView with text wins before its siblings, and
		// hidden or empty text views are passed over.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) {
			return (TextView) v;
		}
		// The loop condition also tests instanceof, so a leaf that is not a group ends the search
		// without looping.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView t = firstText(((ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Taps a view inside the row that shows the text. */
	static void tapInRow(ListView list, String text, int id) {
		// indexOf returns the first match, so when two rows share a text the upper one is tapped.
		int row = rows(list).indexOf(text);
		// The failure message lists every row, to show what the list held.
		assertTrue(text + " in " + rows(list), row >= 0);
		// The click goes to a view that getView built for this position, not to the one on screen.
		list.getAdapter().getView(row, null, list).findViewById(id).performClick();
		idle();
	}

	/**
	 * Taps the "+" of the tile, picks in the device list (each pick: the row's text and the view
	 * to tap in it, the device row to pick a camera, its check box for all of a recorder's
	 * channels, a channel row for one) and hands the choice back.
	 */
	static void pick(MainActivity main, PlayerScreen tile, Object... picks) throws Exception {
		// The "+" tap starts the picker, and nextStarted(main) supplies that started intent to
		// build it.
		click(tile.getAddActionImg());
		ActivityController<AddDevicePlayActivity> controller = Robolectric.buildActivity(AddDevicePlayActivity.class,
				TestSupport.nextStarted(main)).setup();
		Activity picker = controller.get();
		ListView list = (ListView) picker.findViewById(R.id.device_list);
		// The list fills in asynchronously, so the group row must appear before it can be tapped
		// open.
		waitFor("the groups", () -> rows(list).contains("My devices"));
		tapInRow(list, "My devices", R.id.group_layout);
		// picks are read in pairs of a row text and a view id, for example ("Yard",
		// R.id.nvr_choose_img), so their count must be even.
		for (int i = 0; i < picks.length; i += 2) {
			tapInRow(list, (String) picks[i], (Integer) picks[i + 1]);
		}
		click(picker.findViewById(R.id.add_device));
		// the list closes, as the system ends a finished screen
		controller.pause().stop().destroy();
		// receiveResult gives main the picker's result code and data, matched to the intent that
		// started the picker.
		shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		idle();
	}

	static boolean playing(PlayerScreen tile) {
		// A tile counts as playing once it has a GL view, its loading bar is not visible and its
		// "+" is hidden.
		return tile.getGlView() != null && tile.getLoadingBar().getVisibility() != View.VISIBLE
				&& tile.getAddActionImg().getVisibility() != View.VISIBLE;
	}

	/** Waits until the first tiles show these titles and all play. */
	static void waitShowing(MainActivity main, String... titles) throws Exception {
		waitFor("tiles " + Arrays.toString(titles), () -> {
			for (int i = 0; i < titles.length; i++) {
				PlayerScreen t = tile(main, i);
				// An expected free tile only needs the title, while any other tile must also play;
				// tiles past titles.length are not checked.
				if (!titles[i].equals(t.getTitleString()) || !(playing(t) || titles[i].equals(main.getString(R.string.setPlayInfo)))) {
					return false;
				}
			}
			return true;
		});
	}

	static List<String> titles(MainActivity main) {
		List<String> t = new ArrayList<>();
		// The titles follow the order of getScreen(), one for each tile in the grid.
		for (int i = 0; i < grid(main).getScreen().size(); i++) {
			t.add(tile(main, i).getTitleString());
		}
		return t;
	}

	/** A one-finger swipe across the grid (negative: to the left, the next page). */
	static void swipe(MainActivity main, int dx) {
		View grid = grid(main);
		// Every event carries the same time stamp, so the gesture takes no time.
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
		// The finger moves in four equal steps; with dx = -600, x goes from 500 to 350, 200, 50
		// and -100, and the finger lifts at -100.
		for (int i = 1; i <= 4; i++) {
			grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 500 + dx * i / 4, 300, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 500 + dx, 300, 0));
		idle();
	}

	static void doubleTap(PlayerScreen tile) {
		// The two clicks come with no pause between them.
		click(tile.getVideoLayout());
		click(tile.getVideoLayout());
	}

	static int drawable(TextView button) {
		// Index 1 of getCompoundDrawables is the top drawable, and the shadow reports the resource
		// it was made from.
		return shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	static String ch(String name, int n) {
		// For example, ch("Yard", 3) gives "Yard,CH3", the title of a recorder channel's tile.
		return name + ",CH" + n;
	}

	/** A user with a camera "Porch" and a 16-channel recorder "Yard" (model 2201). */
	private static String userWithDevices(String name) {
		String user = login(name);
		// The first two letters, upper-cased, start both serials; a name beginning "ab" gives
		// AB00000000001 and AB00000000002, so each test has its own devices.
		String tag = name.substring(0, 2).toUpperCase();
		devices().addDevice(tag + "00000000001", "1000", null, 1);
		devices().addDevice(tag + "00000000002", "2201", null, 16);
		// Both devices are bound into DEFAULT_GROUP with the account "admin" and a password of
		// their own.
		devices().bind(user, tag + "00000000001", DeviceApi.DEFAULT_GROUP, "Porch", "admin", "p1");
		devices().bind(user, tag + "00000000002", DeviceApi.DEFAULT_GROUP, "Yard", "admin", "y1");
		return user;
	}

	/**
	 * This holds the open main screen so that closeApp can destroy it; it is null when no main
	 * screen is open.
	 */
	private static ActivityController<MainActivity> mainScreen;

	/** Starts the app from the launcher (as TestSupport.startMain) and keeps its main screen. */
	static MainActivity startMain() throws Exception {
		// nextStarted takes the intent that the launcher screen started, so MainActivity receives
		// the intent of the app's own start.
		mainScreen = Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted(TestSupport.launch().get())).setup();
		idle();
		return mainScreen.get();
	}

	/** The user leaves the app: its screens close their players. */
	static void closeApp() {
		if (mainScreen != null) {
			mainScreen.pause().stop().destroy();
			// Clearing the field makes a second call do nothing, so a test may call closeApp and
			// @After can still run.
			mainScreen = null;
		}
	}

	/**
	 * Screens of a finished test would go on reacting to the native side (a late failure of a
	 * waiting request closes its player id, which a later test uses again).
	 */
	@After
	public void leaveTheApp() {
		closeApp();
	}

	@Test
	public void watchChannelsInSplitScreensPageAndChoose() throws Exception {
		userWithDevices("quinn@example.com");
		MainActivity main = startMain();
		// nvr_choose_img selects all 16 channels; at four tiles a page they fill four pages, so
		// the counter reads 1/4.
		pick(main, tile(main, 0), "Yard", R.id.nvr_choose_img);
		waitShowing(main, ch("Yard", 1), ch("Yard", 2), ch("Yard", 3), ch("Yard", 4));
		assertEquals("1/4", text(main, R.id.page));
		// A swipe of -600 moves to the next page, which shows channels 5 to 8.
		swipe(main, -600);
		waitShowing(main, ch("Yard", 5), ch("Yard", 6), ch("Yard", 7), ch("Yard", 8));
		assertEquals("2/4", text(main, R.id.page));

		// Tapping a tile selects it: its frame gets video_item_shape_two while the others keep
		// shape_one.
		click(tile(main, 2).getVideoLayout());
		assertEquals(R.drawable.video_item_shape_two, shadowOf(tile(main, 2).getScreen().getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.video_item_shape_one, shadowOf(tile(main, 0).getScreen().getBackground()).getCreatedFromResId());

		click(main.findViewById(R.id.sixteen_screen));
		String[] all = new String[16];
		for (int i = 0; i < 16; i++) {
			all[i] = ch("Yard", i + 1);
		}
		waitShowing(main, all);
		// the last tile alone, then nine tiles around it
		doubleTap(tile(main, 15));
		waitShowing(main, ch("Yard", 16));
		assertEquals("16/16", text(main, R.id.page));
		// A swipe to the right goes back one channel.
		swipe(main, 600);
		waitShowing(main, ch("Yard", 15));
		swipe(main, -600);
		waitShowing(main, ch("Yard", 16));
		clickLater(main.findViewById(R.id.nine_screen));
		// Nine tiles from the single view of channel 16 end at that channel: copyOfRange(all, 7,
		// 16) gives CH8 to CH16.
		waitShowing(main, Arrays.copyOfRange(all, 7, 16));
	}

	@Test
	public void addChannelsThroughThePlusTile() throws Exception {
		userWithDevices("xena@example.com");
		MainActivity main = startMain();
		// the first pick goes where the "+" was tapped, the others fill the free tiles from the top
		pick(main, tile(main, 1), "Yard", R.id.device_layout, "CH3", R.id.device_layout, "CH1", R.id.device_layout,
				"CH2", R.id.device_layout);
		// Traced: CH3 goes to the tapped tile 1, CH1 then fills tile 0 and CH2 tile 2, leaving
		// tile 3 free; all four fit on one page, so 1/1.
		waitShowing(main, ch("Yard", 1), ch("Yard", 3), ch("Yard", 2), main.getString(R.string.setPlayInfo));
		assertEquals("1/1", text(main, R.id.page));
	}

	@Test
	public void ptzAndDigitalZoomInSingleView() throws Exception {
		userWithDevices("yuri@example.com");
		MainActivity main = startMain();
		pick(main, tile(main, 0), "Porch", R.id.device_layout);
		waitShowing(main, "Porch");
		// one_screen switches to single view, after which the tile must play again.
		click(main.findViewById(R.id.one_screen));
		waitShowing(main, "Porch");
		PlayerScreen tile = tile(main, 0);
		click(main.findViewById(R.id.ptz_prew));
		assertTrue(tile.ptzIsShowing());
		View up = tile.getScreen().findViewById(R.id.turnTop);
		long t = SystemClock.uptimeMillis();
		// While turnTop is held, ptzCommand for the camera's serial reads 1; after the finger
		// lifts it reads 2.
		up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		waitFor("the camera turning up", () -> NativeMediaPlayer.ptzCommand("YU00000000001") == 1);
		up.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor("the camera stopping", () -> NativeMediaPlayer.ptzCommand("YU00000000001") == 2);
		click(main.findViewById(R.id.ptz_prew));
		assertTrue(!tile.ptzIsShowing());

		// two fingers moving apart enlarge the picture beyond the tile
		int width = tile.getVideoLayout().getWidth();
		pinch(grid(main), 300, 400);
		waitFor("a larger picture", () -> grid(main).getPlayerConfig().getWidth() > width);
	}

	/** Two fingers on the grid, moving apart from distance `from` to `to`. */
	private static void pinch(View v, int from, int to) {
		long t = SystemClock.uptimeMillis();
		// Pointer 0 keeps the default id 0 and pointer 1 gets id 1.
		MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		props[1].id = 1;
		int y = v.getHeight() / 2;
		int cx = v.getWidth() / 2;
		for (int step = 0; step <= 4; step++) {
			// The distance grows linearly over five steps; for 300 to 400 it is 300, 325, 350,
			// 375, 400.
			int d = from + (to - from) * step / 4;
			MotionEvent.PointerCoords a = new MotionEvent.PointerCoords();
			MotionEvent.PointerCoords b = new MotionEvent.PointerCoords();
			// The two fingers sit on either side of the centre, each d/2 away in x and d/4 in y.
			a.x = cx - d / 2;
			a.y = y - d / 4;
			b.x = cx + d / 2;
			b.y = y + d / 4;
			// At step 0 the first finger goes down alone and the second follows; later steps move
			// both fingers.
			if (step == 0) {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, new MotionEvent.PointerCoords[] {a}, 0, 0, 1, 1, 0, 0, 0, 0));
				// Pointer index 1, shifted by ACTION_POINTER_INDEX_SHIFT, marks the second finger
				// as the one going down.
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, props,
						new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
			} else {
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, props, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
			}
			idle();
		}
	}

	@Test
	public void snapshotToAlbumAndRecordToFile() throws Exception {
		userWithDevices("zane@example.com");
		MainActivity main = startMain();
		pick(main, tile(main, 0), "Porch", R.id.device_layout);
		waitShowing(main, "Porch");
		click(main.findViewById(R.id.screen_prew));
		// The cutSucc toast shows that the snapshot has been taken.
		waitFor("the snapshot toast", () -> main.getString(R.string.cutSucc).equals(ShadowToast.getTextOfLatestToast()));
		DAO dao = new DAO(main);
		List<ImageInfo> album = dao.selectAllImage();
		assertEquals(1, album.size());
		assertEquals("Porch", album.get(0).getdName());
		// The album entry's time names the JPEG file under p2p/image.
		assertTrue(image(album.get(0).getTime()).length() > 0);

		// The first tap starts recording, and the button's top icon changes to btn_video_hov3x;
		// the second tap stops it.
		clickLater(main.findViewById(R.id.video_prew));
		assertEquals(main.getString(R.string.beginRecord), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.btn_video_hov3x, drawable((TextView) main.findViewById(R.id.video_prew)));
		clickLater(main.findViewById(R.id.video_prew));
		assertEquals(R.drawable.icon_index_video3x, drawable((TextView) main.findViewById(R.id.video_prew)));
		// Stopping adds a second album entry, whose time names both an .mp4 under p2p/video and a
		// JPEG thumbnail.
		waitFor("the record's thumbnail in the album", () -> dao.selectAllImage().size() == 2);
		String record = dao.selectAllImage().get(1).getTime();
		waitFor("the video file", () -> new File(dir("video"), record + ".mp4").length() > 0);
		assertTrue(image(record).length() > 0);
	}

	static File dir(String name) {
		// For example, dir("video") is the p2p/video folder in external storage.
		return new File(Environment.getExternalStorageDirectory(), "p2p/" + name);
	}

	static File image(String name) {
		return new File(dir("image"), name + ".jpeg");
	}

	@Test
	public void soundOnOffAndStreamSwitch() throws Exception {
		userWithDevices("ines@example.com");
		MainActivity main = startMain();
		pick(main, tile(main, 0), "Porch", R.id.device_layout);
		waitShowing(main, "Porch");
		TextView mute = (TextView) main.findViewById(R.id.mute_prew);
		// The first tap turns sound on, setting icon_index_mute3x and making hearing(1) true; the
		// second tap undoes both.
		click(mute);
		assertEquals(R.drawable.icon_index_mute3x, drawable(mute));
		waitFor("the sound", () -> NativeMediaPlayer.hearing(1));
		click(mute);
		assertEquals(R.drawable.btn_mute3x, drawable(mute));
		waitFor("no sound", () -> !NativeMediaPlayer.hearing(1));

		TextView stream = (TextView) main.findViewById(R.id.flunt);
		assertEquals(main.getString(R.string.fluency_tv), stream.getText().toString());
		// The stream button opens a popup, and picking hd_resolution changes its text from
		// fluency_tv to hd_text once the switch is done.
		click(stream);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		click(popup.getContentView().findViewById(R.id.hd_resolution));
		waitFor("the HD stream", () -> main.getString(R.string.hd_text).equals(stream.getText().toString()));
	}

	@Test
	public void closeReconnectAndReconnectAfterTheDeviceDrops() throws Exception {
		userWithDevices("juno@example.com");
		MainActivity main = startMain();
		// Six channels fill page 1 with CH1 to CH4 and two tiles of page 2, which leaves two tiles
		// free.
		pick(main, tile(main, 0), "Yard", R.id.device_layout, "CH1", R.id.device_layout, "CH2", R.id.device_layout,
				"CH3", R.id.device_layout, "CH4", R.id.device_layout, "CH5", R.id.device_layout, "CH6", R.id.device_layout);
		waitShowing(main, ch("Yard", 1), ch("Yard", 2), ch("Yard", 3), ch("Yard", 4));
		swipe(main, -600);
		String free = main.getString(R.string.setPlayInfo);
		waitShowing(main, ch("Yard", 5), ch("Yard", 6), free, free);

		TextView close = (TextView) main.findViewById(R.id.close_prew);
		TextView closeAll = (TextView) main.findViewById(R.id.close_all_prew);
		// close acts on tile 0, which holds Yard,CH5; it frees the tile and becomes
		// single_reconnection, so the next tap reopens the channel.
		clickLater(close);
		assertEquals(free, tile(main, 0).getTitleString());
		assertEquals(main.getString(R.string.single_reconnection), close.getText().toString());
		clickLater(close);
		waitShowing(main, ch("Yard", 5), ch("Yard", 6));
		assertEquals(main.getString(R.string.close), close.getText().toString());

		// close_all frees every tile and becomes reconnection; the second tap brings back CH5 and
		// CH6.
		clickLater(closeAll);
		assertEquals(Arrays.asList(free, free, free, free), titles(main));
		assertEquals(main.getString(R.string.reconnection), closeAll.getText().toString());
		clickLater(closeAll);
		waitShowing(main, ch("Yard", 5), ch("Yard", 6));
		assertEquals(main.getString(R.string.close_all), closeAll.getText().toString());

		// the recorder drops off the network for a moment: both tiles connect again by themselves
		GLPlayView before = tile(main, 0).getGlView();
		NativeMediaPlayer.dropDevice("JU00000000002");
		waitFor("new pictures", () -> tile(main, 0).getGlView() != before && playing(tile(main, 0)) && playing(tile(main, 1)));
		assertEquals(ch("Yard", 5), tile(main, 0).getTitleString());
	}

	@Test
	public void correctTheAccountTheDeviceRejects() throws Exception {
		String user = userWithDevices("otto@example.com");
		// the camera's own password was changed since it was bound
		NativeMediaPlayer.addDevice("OT00000000001", "admin", "new1", 1);
		MainActivity main = startMain();
		// four recorder channels on the first page, the camera on the second
		pick(main, tile(main, 0), "Yard", R.id.device_layout, "CH1", R.id.device_layout, "CH2", R.id.device_layout,
				"CH3", R.id.device_layout, "CH4", R.id.device_layout, "Porch", R.id.device_layout);
		waitShowing(main, ch("Yard", 1), ch("Yard", 2), ch("Yard", 3), ch("Yard", 4));
		swipe(main, -600);
		waitFor("the account dialog", () -> ShadowDialog.getLatestDialog() instanceof ChangedDeviceAccoutInfoDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.account)).setText("admin");
		click(dialog.findViewById(R.id.complete));
		// Submitting with an empty password is refused with password_is_null.
		assertEquals(main.getString(R.string.password_is_null), ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.password)).setText("new1");
		click(dialog.findViewById(R.id.complete));
		waitFor("the saved account", () -> main.getString(R.string.action_success).equals(ShadowToast.getTextOfLatestToast()));
		// The corrected password is saved as local_pwd of the user's first device.
		assertEquals("new1", devices().devicesOf(user).getJSONObject(0).getString("local_pwd"));
		TextView closeAll = (TextView) main.findViewById(R.id.close_all_prew);
		// After the account is saved, close_all reads reconnection, and tapping it plays Porch
		// with the new password.
		waitFor("the reconnect button", () -> main.getString(R.string.reconnection).equals(closeAll.getText().toString()));
		clickLater(closeAll);
		waitShowing(main, "Porch", main.getString(R.string.setPlayInfo));
	}

	@Test
	public void theGridKeepsItsChannelsWhenTheAppOpensAgain() throws Exception {
		userWithDevices("ivo@example.com");
		StringCache.getInstance().saveBooleanPreference("isfirststart_1", true);
		MainActivity main = startMain();
		// Porch goes into tile 0; the Yard row and then CH2 put channel 2 into tile 1.
		pick(main, tile(main, 0), "Porch", R.id.device_layout, "Yard", R.id.device_layout, "CH2", R.id.device_layout);
		waitShowing(main, "Porch", ch("Yard", 2));

		// the camera is deleted in the device manager: it leaves the grid
		click(main.findViewById(R.id.dev_manager));
		ListView list = (ListView) main.getContentFragment().getView().findViewById(R.id.device_list);
		waitFor("the groups", () -> rows(list).contains("My devices"));
		int group = rows(list).indexOf("My devices");
		// performItemClick on the group row opens the group as a tap would.
		list.performItemClick(list.getAdapter().getView(group, null, list), group, group);
		tapInRow(list, "Porch", R.id.nvr_choose_img);
		Activity details = TestSupport.open(main);
		click(details.findViewById(R.id.del_dev));
		// The positive button of the confirmation dialog deletes the device.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor("the details to close", details::isFinishing);
		click(main.findViewById(R.id.prew_video));
		TextView closeAll = (TextView) main.findViewById(R.id.close_all_prew);
		// Back on the preview, the tiles are closed and close_all offers reconnection; tapping it
		// leaves Porch's tile free.
		assertEquals(main.getString(R.string.reconnection), closeAll.getText().toString());
		click(closeAll);
		String free = main.getString(R.string.setPlayInfo);
		waitShowing(main, free, ch("Yard", 2));

		// the user leaves the app and opens it again
		closeApp();
		// A new main screen restores the same grid, with the camera's place still free.
		MainActivity again = startMain();
		waitShowing(again, free, ch("Yard", 2));
	}
}
