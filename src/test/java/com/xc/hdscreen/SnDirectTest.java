/*
 * Covers logging in by serial number, choosing a serial from the login history, adding a direct IP
 * device and playing it on the Direct page, saving a new device account when the player reports a
 * refused one, and playing a stream URL. Pages here are often fragment or dialog views rather than
 * activities, so type and text take a View. Screens opened through open are kept in screens and
 * destroyed in reverse order after each test, before the app is closed. Waiting and clicking reuse
 * LivePreviewTest's helpers.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.login;
import static com.xc.hdscreen.TestSupport.idle;
import static com.xc.hdscreen.LivePreviewTest.click;
import static com.xc.hdscreen.LivePreviewTest.playing;
import static com.xc.hdscreen.LivePreviewTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.RemotePlayerActivity;
import com.xc.hdscreen.ui.activity.VideoDeviceListActivity;
import com.xc.hdscreen.ui.fragment.PlaybackFragment;
import com.xc.hdscreen.ui.player.DevicePlayer;
import com.xc.hdscreen.ui.player.FrameLayoutScreenView;
import com.xc.hdscreen.ui.player.PlayerScreen;
import com.xc.hdscreen.utils.StringCache;
import com.xc.p2pVideo.NativeMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.DeviceApi;

/** Serial-number login, direct IP/RTSP devices on the Direct page, and the stream URL player. */
@RunWith(RobolectricTestRunner.class)
public class SnDirectTest {

	/**
	 * Controllers of the screens opened in a test, in the order they opened, for teardown.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	/** The screens opened close again, the last first, and then the app. */
	@After
	public void leaveTheApp() {
		// Reverse order destroys the most recently opened screen first.
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).pause().stop().destroy();
		}
		LivePreviewTest.closeApp();
	}

	/** Opens the screen that the activity started, as the system would. */
	private Activity open(Activity from) throws Exception {
		// nextStarted consumes the started intent, so each call opens a different screen.
		Intent next = TestSupport.nextStarted(from);
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		// The controller is recorded before idling, so a screen that fails while idling is still
		// torn down.
		screens.add(c);
		idle();
		return c.get();
	}

	/** A camera the cloud knows, its account on the device admin/pwd. */
	private static void camera(String id, String pwd) {
		// The server learns of the device, and the simulated player gets the device with the
		// account admin and the given password.
		TestSupport.server().area(DeviceApi.class).addDevice(id, "1000", null, 1);
		NativeMediaPlayer.addDevice(id, "admin", pwd, 1);
	}

	/**
	 * Takes a View so it works on fragment pages, dialog decor views and activity windows alike.
	 */
	private static void type(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** Opens the serial-number page from the menu. */
	private static View snPage(MainActivity main) {
		// serial_login replaces the main screen's content fragment, and the new fragment's view is
		// the serial page.
		click(main.findViewById(R.id.serial_login));
		return main.getContentFragment().getView();
	}

	/** Logs in with the serial number and the device account (the serial first: changing it clears the account). */
	private static void snLogin(View page, String sn, String user, String pwd) {
		type(page, R.id.snInput, sn);
		type(page, R.id.deviceUser, user);
		type(page, R.id.devicepassWord, pwd);
		click(page.findViewById(R.id.snLoginAction));
	}

	/** The first tile of the grid the screen shows. */
	private static PlayerScreen tile(View page, int grid) {
		// Index 0 is the top-left tile of the grid whose id is passed.
		return ((FrameLayoutScreenView) page.findViewById(grid)).getScreen().get(0);
	}

	/**
	 * Serial login: an empty serial gives the inputHint toast and opens nothing. A wrong password
	 * opens the device screen, which then finishes with the username_error toast. The right
	 * password plays the live picture, and the title's right image switches to playback, where
	 * today's recording plays.
	 */
	@Test
	public void serialLoginWatchesTheDeviceThenItsPlayback() throws Exception {
		camera("SL00000000001", "s1");
		MainActivity main = LivePreviewTest.startMain();
		View page = snPage(main);
		snLogin(page, "", "admin", "s1");
		assertEquals(main.getString(R.string.inputHint), ShadowToast.getTextOfLatestToast());
		// the device refuses a wrong password: its screen says so and closes
		snLogin(page, "SL00000000001", "admin", "guess");
		Activity refused = open(main);
		waitFor("the device to refuse", refused::isFinishing);
		assertEquals(main.getString(R.string.username_error), ShadowToast.getTextOfLatestToast());
		// The refused screen is removed from screens and destroyed now, so the teardown does not
		// destroy it a second time.
		screens.remove(screens.size() - 1).pause().stop().destroy();

		snLogin(page, "SL00000000001", "admin", "s1");
		BaseActivity sn = (BaseActivity) open(main);
		// The serial screen shows its content through a fragment, and the live tile lives in that
		// fragment's screen_frame grid.
		PlayerScreen live = tile(sn.getContentFragment().getView(), R.id.screen_frame);
		waitFor("the live picture", () -> playing(live));
		assertEquals("SL00000000001", live.getTitleString());

		click(sn.getContentFragment().getView().findViewById(R.id.view_title_right_img));
		waitFor("the playback page", () -> sn.getContentFragment() instanceof PlaybackFragment);
		FrameLayoutScreenView grid = (FrameLayoutScreenView) sn.getContentFragment().getView().findViewById(R.id.back_screen_layout);
		// Playback counts as started only when the tile plays and the grid reports a current
		// playback time; a playing tile alone is not enough.
		waitFor("today's recording playing", () -> playing(grid.getScreen().get(0)) && grid.getBackPlayNowTime() != null);
		assertEquals("SL00000000001", grid.getScreen().get(0).getTitleString());
	}

	/**
	 * Login history: typing a prefix into the focused serial field shows a popup with both earlier
	 * serials. Picking the first row fills in the serial, the user and the password, and closes
	 * the popup.
	 */
	@Test
	public void pickASerialFromTheLoginHistory() throws Exception {
		camera("SH00000000001", "h1");
		camera("SH00000000002", "h2");
		MainActivity main = LivePreviewTest.startMain();
		View page = snPage(main);
		// two logins; their device screens are left unopened
		snLogin(page, "SH00000000001", "admin", "h1");
		// The started intent is consumed and discarded so that the device screen never opens and
		// the next login's intent is not mixed up with it.
		TestSupport.nextStarted(main);
		snLogin(page, "SH00000000002", "admin", "h2");
		TestSupport.nextStarted(main);

		EditText sn = (EditText) page.findViewById(R.id.snInput);
		// Focus is requested before setText, and the popup is checked right after the text
		// changes.
		sn.requestFocus();
		sn.setText("SH");
		idle();
		PopupWindow history = shadowOf((Application) TestSupport.app()).getLatestPopupWindow();
		assertTrue(history.isShowing());
		ListView rows = (ListView) history.getContentView().findViewById(R.id.locale_record);
		assertEquals(2, rows.getAdapter().getCount());
		// The password field is empty before a row is picked, so the h1 checked below can only
		// have come from the history.
		assertEquals("", text(page, R.id.devicepassWord));
		// Row 0 is the first login's serial, as the assertion below expects.
		click(rows.getAdapter().getView(0, null, rows));
		assertEquals("SH00000000001", sn.getText().toString());
		assertEquals("admin", text(page, R.id.deviceUser));
		assertEquals("h1", text(page, R.id.devicepassWord));
		assertFalse(history.isShowing());
	}

	/**
	 * Direct device: the IP choice of the add dialog opens a form, and saving it closes the form.
	 * On the Direct page, a tile's add button opens the device picker, which refuses to confirm
	 * with nothing selected. After the Gate row is selected and confirmed, the tile plays that
	 * camera.
	 */
	@Test
	public void addADirectDeviceAndWatchItOnTheDirectPage() throws Exception {
		// This preference is saved before the app starts, so the main screen already sees it.
		StringCache.getInstance().saveBooleanPreference("isfirststart_1", true);
		MainActivity main = LivePreviewTest.startMain();
		click(main.findViewById(R.id.dev_manager));
		click(main.findViewById(R.id.add_device));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.ipaddress));
		Activity add = open(main);
		// The form fields are looked up on the window's decor view, after add_ipc has been
		// clicked.
		View form = add.getWindow().getDecorView();
		click(add.findViewById(R.id.add_ipc));
		type(form, R.id.device_name, "Gate");
		type(form, R.id.device_address, "10.0.0.30");
		type(form, R.id.device_rtsp, "554");
		type(form, R.id.device_username, "admin");
		type(form, R.id.device_psw, "g1");
		click(add.findViewById(R.id.save_btn));
		assertTrue(add.isFinishing());

		click(main.findViewById(R.id.direct));
		PlayerScreen tile = tile(main.getContentFragment().getView(), R.id.screen_frame);
		click(tile.getAddActionImg());
		// The picker is built directly as VideoDeviceListActivity from the intent main started,
		// and its controller is kept so it can be destroyed below.
		ActivityController<? extends Activity> picker = Robolectric.buildActivity(
				VideoDeviceListActivity.class, TestSupport.nextStarted(main)).setup();
		Activity list = picker.get();
		click(list.findViewById(R.id.view_title_right_text));
		assertEquals(main.getString(R.string.please_select), ShadowToast.getTextOfLatestToast());
		ExpandableListView devices = (ExpandableListView) list.findViewById(R.id.video_list_devices);
		assertEquals("Gate", text(devices.getAdapter().getView(0, null, devices), R.id.device_text));
		// Position 0 is the first group row, the one whose device_text reads Gate.
		devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
		click(list.findViewById(R.id.view_title_right_text));
		assertTrue(list.isFinishing());
		picker.pause().stop().destroy();
		// The picker's result is delivered to main by hand, with the picker's own intent passed as
		// the request that started it.
		shadowOf(main).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		waitFor("the camera's picture", () -> playing(tile));
		assertEquals("Gate", tile.getTitleString());
	}

	/**
	 * Refused account: with the Direct page open, an intent like the one the player sends is
	 * passed straight to the grid's action, which shows the account dialog. Saving admin with a
	 * new password ends on the action_success toast and stores the new password as the binding's
	 * local_pwd on the server.
	 */
	@Test
	public void theDirectPageSavesTheAccountThatADeviceAsksFor() throws Exception {
		String user = login("dora@example.com");
		DeviceApi devices = TestSupport.server().area(DeviceApi.class);
		devices.addDevice("DA00000000001", "1000", null, 1);
		// The device is bound to this user with the account admin and the password old, which the
		// test then replaces.
		devices.bind(user, "DA00000000001", DeviceApi.DEFAULT_GROUP, "Dock", "admin", "old");
		MainActivity main = LivePreviewTest.startMain();
		click(main.findViewById(R.id.direct));
		// the player reports that the device refused its account, as DevicePlayer does
		Intent refused = new Intent("longse.action.CHANGED_DEVICE_ACCOUNT_INFO_DIALOG");
		// Tile 0 is the tile that reports the refusal, for the device bound above.
		refused.putExtra("player_id", 0);
		refused.putExtra("player_deviceid", "DA00000000001");
		refused.putExtra("player_devicename", "Dock");
		refused.putExtra("player_action", DevicePlayer.SHOW_CHANGED_ACCOUNT_DIALOG);
		((FrameLayoutScreenView) main.getContentFragment().getView().findViewById(R.id.screen_frame)).action(refused);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		type(dialog, R.id.account, "admin");
		type(dialog, R.id.password, "new");
		click(dialog.findViewById(R.id.complete));
		waitFor("the answer", () -> main.getString(R.string.action_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("new", devices.devicesOf(user).getJSONObject(0).getString("local_pwd"));
	}

	/**
	 * Stream URL: an empty URL starts no screen, while an rtsp URL opens the player, whose tile
	 * then plays.
	 */
	@Test
	public void watchAStreamUrl() throws Exception {
		MainActivity main = LivePreviewTest.startMain();
		RemotePlayerActivity.start(main, "");
		idle();
		// Nothing was started for the empty URL, so no player screen is pending.
		assertNull(shadowOf(main).peekNextStartedActivity());
		RemotePlayerActivity.start(main, "rtsp://10.0.0.40:554/live");
		Activity player = open(main);
		PlayerScreen tile = tile(player.getWindow().getDecorView(), R.id.player);
		waitFor("the stream", () -> playing(tile));
	}
}
