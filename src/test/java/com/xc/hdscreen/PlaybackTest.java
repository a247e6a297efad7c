/*
 * Robolectric tests cover the playback page of the main screen for a new user with an 8-channel
 * recorder "Yard" bound to the default group. Each test picks channels into the tiles of the
 * window grid through LivePreviewTest helpers, then reads the chosen window's recordings and
 * current time from the grid. The tests check the recordings found for a day, what a date change
 * does, seeking by dragging the time ruler and playing on into the next recording. They also check
 * switching between one and four windows, snapshots, recording, sound and closing windows. After
 * each test the app is closed so the next one starts fresh.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.devices;
import static com.xc.hdscreen.TestSupport.login;
import static com.xc.hdscreen.TestSupport.idle;
import static com.xc.hdscreen.LivePreviewTest.ch;
import static com.xc.hdscreen.LivePreviewTest.click;
import static com.xc.hdscreen.LivePreviewTest.clickLater;
import static com.xc.hdscreen.LivePreviewTest.grid;
import static com.xc.hdscreen.LivePreviewTest.pick;
import static com.xc.hdscreen.LivePreviewTest.tile;
import static com.xc.hdscreen.LivePreviewTest.waitFor;
import static com.xc.hdscreen.LivePreviewTest.waitShowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.TVideoFile;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.p2pVideo.NativeMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import server.DeviceApi;

/** Playback: a day's recordings of a channel on the time ruler, played on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@After
	public void leaveTheApp() {
		// Closing the app after every test keeps one test's screens and playback from carrying
		// into the next.
		LivePreviewTest.closeApp();
	}

	/** A user with an 8-channel recorder "Yard" (model 2101); opens the playback page. */
	private static MainActivity openPlayback(String name) throws Exception {
		String user = login(name);
		// The device id is the first two letters of the name, upper-cased, plus a fixed suffix, so
		// a name starting "wr" gives "WR00000000001"; each test uses a different name, so each
		// gets its own id.
		String id = name.substring(0, 2).toUpperCase() + "00000000001";
		// Registers the recorder with model "2101" and 8 channels.
		devices().addDevice(id, "2101", null, 8);
		devices().bind(user, id, DeviceApi.DEFAULT_GROUP, "Yard", "admin", "y1");
		MainActivity main = LivePreviewTest.startMain();
		click(main.findViewById(R.id.playback));
		return main;
	}

	private static final long HOUR = 3600000L;

	/**
	 * Returns 00:00:00.000 local time a number of days back; Calendar.add rolls over month ends,
	 * so 1 gives yesterday's midnight even on the first of a month.
	 */
	private static Calendar midnight(int daysAgo) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -daysAgo);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** The recordings the ruler of the chosen window shows. */
	private static List<TVideoFile> ruler(MainActivity main) {
		// Returns null when the chosen window has no recordings, as the empty-day case asserts.
		return grid(main).getChooseBackplayRecordTime();
	}

	/** The time the ruler of the chosen window shows, in ms (0 before any). */
	private static long now(MainActivity main) {
		Calendar c = grid(main).getBackPlayNowTime();
		return c == null ? 0 : c.getTimeInMillis();
	}

	/** Picks a date in the title's date picker. */
	private static void pickDate(MainActivity main, Calendar day) {
		// The title's right image opens the date picker; the confirm button then applies the
		// chosen date.
		click(main.getContentFragment().getView().findViewById(R.id.view_title_right_img));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	/** Drags the time ruler so that the time under its centre line moves to target. */
	private static void dragRuler(MainActivity main, long target) {
		View ruler = main.getContentFragment().getView().findViewById(R.id.scalePanel);
		// The ruler is taken to span 80 dp per hour, converted to pixels with the screen density.
		float pxPerHour = 80 * main.getResources().getDisplayMetrics().density;
		// For example, at density 1 with the target 30 minutes after the current time, dx =
		// -1800000 × 80 / 3600000 = -40 px, so a leftward drag moves the later time under the
		// centre line.
		float dx = -(target - now(main)) * pxPerHour / HOUR;
		long t = SystemClock.uptimeMillis();
		// The down, move and up events all share one timestamp and y = 10, and the up event ends
		// at the moved x so the drag ends where it moved.
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
		ruler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
		// Idling lets the ruler handle the gesture and start the seek before the caller waits on
		// the time.
		idle();
	}

	@Test
	public void searchADayAndSeeItsRecordingsOnTheRuler() throws Exception {
		MainActivity main = openPlayback("wren@example.com");
		// Opens the picker from the first tile and chooses Yard, then its channel 2.
		pick(main, tile(main, 0), "Yard", R.id.device_layout, "CH2", R.id.device_layout);
		waitShowing(main, ch("Yard", 2));
		// today's recordings, from the first one at midnight, playing from its start
		List<TVideoFile> files = ruler(main);
		long today = midnight(0).getTimeInMillis();
		// The first recording of the day starts exactly at midnight.
		assertEquals(today, files.get(0).startTime.getTimeInMillis());
		// Every recording must be non-empty, must start after the previous one ends, and must not
		// end in the future.
		for (int i = 0; i < files.size(); i++) {
			assertTrue(files.get(i).endTime.after(files.get(i).startTime));
			assertTrue(i == 0 || files.get(i).startTime.after(files.get(i - 1).endTime));
			assertTrue(files.get(i).endTime.getTimeInMillis() <= System.currentTimeMillis());
		}
		waitFor("the playing time", () -> now(main) >= today);
		// Playback starts inside the first recording rather than at a later one.
		assertTrue(now(main) < files.get(0).endTime.getTimeInMillis());

		// ten days ago the recorder kept nothing
		pickDate(main, midnight(10));
		// For a day with no recordings, the recorderror toast appears, the tile goes back to its
		// free title and the ruler has no list.
		waitFor("no recordings", () -> main.getString(R.string.recorderror).equals(ShadowToast.getTextOfLatestToast()));
		waitShowing(main, main.getString(R.string.setPlayInfo));
		assertNull(ruler(main));
	}

	@Test
	public void pickAnotherDateSeekAndPlayOnIntoTheNextRecording() throws Exception {
		MainActivity main = openPlayback("nell@example.com");
		// Picks four channels in turn, which fill tiles 0 to 3.
		pick(main, tile(main, 0), "Yard", R.id.device_layout, "CH1", R.id.device_layout, "CH2", R.id.device_layout,
				"CH3", R.id.device_layout, "CH4", R.id.device_layout);
		waitShowing(main, ch("Yard", 1), ch("Yard", 2), ch("Yard", 3), ch("Yard", 4));
		// Clicking tile 2 makes it the chosen window, so the date change and the ruler helpers act
		// on channel 3.
		click(tile(main, 2).getVideoLayout());
		long yesterday = midnight(1).getTimeInMillis();
		pickDate(main, midnight(1));
		// Waits until tile 2 plays again, its ruler lists yesterday from midnight, and the time
		// has moved into that day.
		waitFor("yesterday's recordings", () -> playing(main, 2) && ruler(main) != null
				&& ruler(main).get(0).startTime.getTimeInMillis() == yesterday && now(main) >= yesterday);
		List<TVideoFile> files = ruler(main);
		assertTrue(files.size() > 1);
		// Yesterday has more than one recording, and all of them end before the next midnight.
		assertTrue(files.get(files.size() - 1).endTime.getTimeInMillis() < yesterday + 24 * HOUR);

		// three seconds before the end of the first recording the second one follows
		long end = files.get(0).endTime.getTimeInMillis();
		// Aims three seconds before the first recording ends; the wait below allows a window of
		// five seconds before the end to absorb drag rounding.
		dragRuler(main, end - 3000);
		waitFor("the end of the first recording", () -> now(main) > end - 5000 && now(main) < end);
		// Playing past the end must jump to the second recording's start and stay within that
		// recording.
		waitFor("the second recording", () -> now(main) >= files.get(1).startTime.getTimeInMillis());
		assertTrue(now(main) < files.get(1).endTime.getTimeInMillis());
	}

	/**
	 * Tells whether the tile at the given place is playing, using LivePreviewTest's check.
	 */
	private static boolean playing(MainActivity main, int place) {
		return LivePreviewTest.playing(tile(main, place));
	}
	@Test
	public void switchOneAndFourWindowsSnapshotRecordSoundAndClose() throws Exception {
		MainActivity main = openPlayback("hugo@example.com");
		pick(main, tile(main, 0), "Yard", R.id.device_layout, "CH1", R.id.device_layout, "CH2", R.id.device_layout);
		String free = main.getString(R.string.setPlayInfo);
		// Two picked channels, with the other two tiles still free.
		waitShowing(main, ch("Yard", 1), ch("Yard", 2), free, free);
		TextView switcher = text(main, R.id.switch_playback);
		// The switcher shows "single" while four windows are up, and "multi" once one window is
		// shown.
		assertEquals(main.getString(R.string.single), switcher.getText().toString());
		click(switcher);
		waitShowing(main, ch("Yard", 1));
		assertEquals(1, grid(main).getScreen().size());
		assertEquals(main.getString(R.string.multi), switcher.getText().toString());
		click(switcher);
		waitShowing(main, ch("Yard", 1), ch("Yard", 2), free, free);

		// A snapshot adds an album entry named after the device, and its image file must be
		// non-empty.
		click(text(main, R.id.screen_playback));
		waitFor("the snapshot toast", () -> main.getString(R.string.cutSucc).equals(ShadowToast.getTextOfLatestToast()));
		DAO dao = new DAO(main);
		assertEquals("Yard", dao.selectAllImage().get(0).getdName());
		assertTrue(LivePreviewTest.image(dao.selectAllImage().get(0).getTime()).length() > 0);
		// The first tap starts recording, confirmed by the beginRecord toast; the second stops it,
		// adding a thumbnail entry to the album and a "<time>.mp4" file under the video folder.
		clickLater(text(main, R.id.video_playback));
		assertEquals(main.getString(R.string.beginRecord), ShadowToast.getTextOfLatestToast());
		clickLater(text(main, R.id.video_playback));
		waitFor("the record's thumbnail in the album", () -> dao.selectAllImage().size() == 2);
		String record = dao.selectAllImage().get(1).getTime();
		waitFor("the video file", () -> new File(LivePreviewTest.dir("video"), record + ".mp4").length() > 0);

		// Turns sound on, and waits until hearing(1) reports sound.
		click(text(main, R.id.mute_playback));
		waitFor("the sound", () -> NativeMediaPlayer.hearing(1));

		TextView close = text(main, R.id.close_playback);
		// Closing the chosen window frees tile 0, changes the button to single_reconnection and
		// stops the sound.
		click(close);
		assertEquals(free, tile(main, 0).getTitleString());
		assertEquals(main.getString(R.string.single_reconnection), close.getText().toString());
		waitFor("no sound", () -> !NativeMediaPlayer.hearing(1));
		// Closing all windows also frees tile 1 and changes that button's label to reconnection.
		clickLater(text(main, R.id.close_all_playback));
		assertEquals(free, tile(main, 1).getTitleString());
		assertEquals(main.getString(R.string.reconnection), text(main, R.id.close_all_playback).getText().toString());
	}

	/**
	 * Looks up controls in the content fragment's view, which holds the playback page's toolbar.
	 */
	private static TextView text(MainActivity main, int id) {
		return (TextView) main.getContentFragment().getView().findViewById(id);
	}
}
