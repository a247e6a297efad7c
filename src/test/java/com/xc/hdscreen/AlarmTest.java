/*
 * Robolectric tests cover the alarm message screens, with devices and alarms seeded on the test
 * server through DeviceApi and AlarmApi. Each test logs in a new account, binds devices, adds
 * alarms at fixed local times in May 2024 with small JPEG pictures, then walks from the launcher
 * to the screens. The helpers turn adapter rows into strings such as "2024-05-02 Porch 10:03", so
 * the assertions compare whole ordered lists, and waitFor lets the loading in the background
 * finish. Touch sequences act out pull-to-refresh and swipe-to-delete on laid-out rows.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.click;
import static com.xc.hdscreen.TestSupport.devices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.jpush.JPushHelper;
import com.xc.hdscreen.ui.activity.EventDetailActivity;
import com.xc.hdscreen.ui.activity.EventGroupActivity;
import com.xc.hdscreen.utils.StringCache;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import server.AlarmApi;
import server.DeviceApi;

/** Alarm messages (https): devices with alarms, messages by day, detail and picture, delete, push. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

	private static AlarmApi alarms() {
		return TestSupport.server().area(AlarmApi.class);
	}

	/** Saves a new account for the splash's auto-login; answers its user id. */
	private static String login(String name) {
		// Besides the account from TestSupport.login, the isfirststart_1 flag is set in
		// StringCache; the returned user id is what bind and push need.
		String id = TestSupport.login(name);
		StringCache.getInstance().saveBooleanPreference("isfirststart_1", true);
		return id;
	}

	private static void bind(String user, String deviceId, String name) {
		// The device is first created on the server, then bound to the user in the default group
		// under the display name, with admin and pw as its credentials.
		devices().addDevice(deviceId, "1000", null, 1);
		devices().bind(user, deviceId, DeviceApi.DEFAULT_GROUP, name, "admin", "pw");
	}

	/** Epoch ms of that local time in May 2024. */
	private static long may(int day, int hour, int minute) {
		// clear() zeroes seconds and milliseconds, so the value is the exact minute in the default
		// time zone; may(2, 10, 6) is 10:06 on 2 May 2024.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MAY, day, hour, minute);
		return c.getTimeInMillis();
	}

	private static byte[] jpeg() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image is all black; any valid JPEG bytes serve as the alarm picture.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpeg", out);
		return out.toByteArray();
	}

	/** Launcher, side menu avatar, Mine, "msg_set": the devices with alarms. */
	private static Activity openAlarmDevices() throws Exception {
		Activity main = TestSupport.startMain();
		click(main, R.id.head_img_layout);
		Activity mine = TestSupport.open(main);
		click(mine, R.id.msg_set);
		return TestSupport.open(mine);
	}

	/** From the devices with alarms, the messages of the device whose row shows name. */
	private static EventGroupActivity openMessages(Activity deviceScreen, String name) throws Exception {
		// The device list loads in the background, so the wait lasts until a row shows the name;
		// its group_content area is then clicked.
		ListView list = (ListView) deviceScreen.findViewById(R.id.event_device_list);
		TestSupport.waitFor("the device " + name, () -> texts(rows(list)).contains(name));
		rows(list).get(texts(rows(list)).indexOf(name)).findViewById(R.id.group_content).performClick();
		return (EventGroupActivity) TestSupport.open(deviceScreen);
	}

	private static List<View> rows(ListView list) {
		// The wrapped adapter is used so header and footer views are not counted as devices.
		BaseAdapter a = (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++) {
			// Each row is built fresh with getView, so rows not on screen count too and no layout
			// is needed.
			rows.add(a.getView(i, null, list));
		}
		return rows;
	}

	/** The device names of the rows. */
	private static List<String> texts(List<View> rows) {
		List<String> names = new ArrayList<>();
		for (View r : rows) {
			names.add(((TextView) r.findViewById(R.id.name)).getText().toString());
		}
		return names;
	}

	/** Every message row of the day groups as "<day header> <name> <HH:mm>", in display order. */
	private static List<String> messages(EventGroupActivity screen) {
		List<String> shown = new ArrayList<>();
		// Each day group row holds a date header and a nested list whose adapter rows give name
		// and time.
		for (View group : rows(list(screen))) {
			String day = ((TextView) group.findViewById(R.id.msg_date_name)).getText().toString();
			ListView child = (ListView) group.findViewById(R.id.alarm_msg_details_lv);
			for (int i = 0; i < child.getAdapter().getCount(); i++) {
				View row = child.getAdapter().getView(i, null, child);
				shown.add(day + " " + ((TextView) row.findViewById(R.id.name)).getText() + " "
						+ ((TextView) row.findViewById(R.id.time)).getText());
			}
		}
		return shown;
	}

	private static ListView list(EventGroupActivity screen) {
		return (ListView) screen.findViewById(R.id.event_group_list);
	}

	/** The laid-out row of the n-th message of the first day group. */
	private static ViewGroup shownRow(EventGroupActivity screen, int n) {
		ListView list = list(screen);
		// Unlike rows, this takes views that are really laid out, skipping the list's header
		// views, because touches and widths need sizes.
		ViewGroup group = (ViewGroup) list.getChildAt(list.getHeaderViewsCount());
		return (ViewGroup) ((ViewGroup) group.findViewById(R.id.alarm_msg_details_lv)).getChildAt(n);
	}

	private static void waitForMessages(EventGroupActivity screen, List<String> expected) throws Exception {
		TestSupport.waitFor("messages " + expected, () -> messages(screen).equals(expected));
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same moment and meta state is 0; only the action and
		// position matter here.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	@Test
	public void devicesWithAlarmsThenMessagesByDayRefreshAndMore() throws Exception {
		String user = login("alma@example.com");
		bind(user, "AL00000000001", "Porch");
		bind(user, "AL00000000002", "");
		bind(user, "AL00000000003", "Quiet");
		List<String> porch = new ArrayList<>();
		// Five alarms on 1 May at 08:00 to 08:04, then seven on 2 May at 10:00 to 10:06; porch
		// collects the 2 May ones newest first.
		for (int i = 0; i < 5; i++) {
			alarms().addAlarm("AL00000000001", may(1, 8, i), jpeg());
		}
		for (int i = 0; i < 7; i++) {
			alarms().addAlarm("AL00000000001", may(2, 10, i), jpeg());
			porch.add(0, "2024-05-02 Porch 10:0" + i);
		}
		// The unnamed device gets one later alarm; the third device gets none and so is not
		// listed.
		alarms().addAlarm("AL00000000002", may(3, 7, 30), jpeg());

		Activity deviceScreen = openAlarmDevices();
		ListView devicesList = (ListView) deviceScreen.findViewById(R.id.event_device_list);
		TestSupport.waitFor("two devices", () -> rows(devicesList).size() == 2);
		// the latest alarm first; an unnamed device shows no name
		assertEquals(Arrays.asList("", "Porch"), texts(rows(devicesList)));
		// The second row shows the date of Porch's latest alarm, formatted as the app does with
		// the default date format.
		assertEquals(DateFormat.getDateInstance().format(new Date(may(2, 10, 6))),
				((TextView) rows(devicesList).get(1).findViewById(R.id.time)).getText().toString());

		EventGroupActivity screen = openMessages(deviceScreen, "Porch");
		// The first load shows ten rows: all seven of 2 May, then the three newest of 1 May.
		List<String> expected = new ArrayList<>(porch);
		expected.addAll(Arrays.asList("2024-05-01 Porch 08:04", "2024-05-01 Porch 08:03", "2024-05-01 Porch 08:02"));
		waitForMessages(screen, expected);

		// "more" at the bottom brings the older ones
		ListView list = list(screen);
		// The last entry of the list's adapter, headers and footers included, is the "more"
		// control.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		expected.addAll(Arrays.asList("2024-05-01 Porch 08:01", "2024-05-01 Porch 08:00"));
		waitForMessages(screen, expected);

		// a new alarm, then pull to refresh: the newest page again
		alarms().addAlarm("AL00000000001", may(2, 11, 15), jpeg());
		// The finger goes down near the top and drags about 900 pixels down before lifting, far
		// enough to start a refresh.
		touch(list, MotionEvent.ACTION_DOWN, 50, 5);
		touch(list, MotionEvent.ACTION_MOVE, 50, 400);
		touch(list, MotionEvent.ACTION_MOVE, 50, 900);
		touch(list, MotionEvent.ACTION_UP, 50, 900);
		// After refresh the newest ten again: the 11:15 alarm, the seven of 2 May and two of 1
		// May.
		expected = new ArrayList<>(porch);
		expected.add(0, "2024-05-02 Porch 11:15");
		expected.addAll(Arrays.asList("2024-05-01 Porch 08:04", "2024-05-01 Porch 08:03"));
		waitForMessages(screen, expected);

		// the screen handed another device: its message replaces these
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(screen,
				new Intent(screen, EventGroupActivity.class).putExtra("device_id", "AL00000000002"));
		TestSupport.waitFor("the other device's message", () -> messages(screen).size() == 1
				&& messages(screen).get(0).startsWith("2024-05-03"));
	}

	@Test
	public void alarmDetailWithItsPictureFullScreen() throws Exception {
		String user = login("bert@example.com");
		bind(user, "BE00000000001", "Garage");
		alarms().addAlarm("BE00000000001", may(4, 21, 5), jpeg());
		EventGroupActivity messages = openMessages(openAlarmDevices(), "Garage");
		waitForMessages(messages, Arrays.asList("2024-05-04 Garage 21:05"));

		shownRow(messages, 0).findViewById(R.id.group_content).performClick();
		Activity detail = TestSupport.open(messages);
		assertEquals("Garage", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		// The detail shows the alarm time in the default date-time format.
		assertEquals(DateFormat.getDateTimeInstance().format(new Date(may(4, 21, 5))),
				((TextView) detail.findViewById(R.id.time)).getText().toString());
		ImageView picture = (ImageView) detail.findViewById(R.id.img);
		TestSupport.waitFor("the alarm picture", () -> picture.getDrawable() instanceof GlideBitmapDrawable);

		picture.performClick();
		Activity browser = TestSupport.open(detail);
		// The browser gets exactly one image to show and hides its delete button for alarm
		// pictures.
		assertEquals(1, browser.getIntent().getStringArrayListExtra("images").size());
		assertEquals(View.INVISIBLE, browser.findViewById(R.id.delete).getVisibility());
		ViewGroup pager = (ViewGroup) browser.findViewById(R.id.viewPager);
		TestSupport.waitFor("the full-screen picture", () -> pager.getChildCount() == 1
				&& ((ImageView) pager.getChildAt(0)).getDrawable() instanceof GlideBitmapDrawable);
	}

	@Test
	public void deleteOneBySwipeThenSeveralChosen() throws Exception {
		String user = login("cleo@example.com");
		bind(user, "CL00000000001", "Hall");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			// ids keeps the server ids oldest first, so 12:00 is at index 0 and 12:03 at index 3.
			ids.add(alarms().addAlarm("CL00000000001", may(6, 12, i), jpeg()));
		}
		EventGroupActivity screen = openMessages(openAlarmDevices(), "Hall");
		waitForMessages(screen, Arrays.asList("2024-05-06 Hall 12:03", "2024-05-06 Hall 12:02",
				"2024-05-06 Hall 12:01", "2024-05-06 Hall 12:00"));

		// swipe the newest one to the left and delete it
		ViewGroup row = shownRow(screen, 0);
		int y = row.getHeight() / 2;
		// The finger goes from near the right edge to 5 pixels from the left, crossing the middle,
		// a left swipe.
		touch(row, MotionEvent.ACTION_DOWN, row.getWidth() - 5, y);
		touch(row, MotionEvent.ACTION_MOVE, row.getWidth() / 2, y);
		touch(row, MotionEvent.ACTION_MOVE, 5, y);
		touch(row, MotionEvent.ACTION_UP, 5, y);
		// The row scrolls by exactly the width of its delete label, which brings the label into
		// view.
		assertEquals(row.findViewById(R.id.del_text).getWidth(), row.getScrollX());
		row.findViewById(R.id.del_text).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The confirmation dialog reuses the logout layout, with del_tips as its text.
		assertEquals(screen.getString(R.string.del_tips), ((TextView) confirm.findViewById(R.id.logout)).getText().toString());
		confirm.findViewById(R.id.sure_logout).performClick();
		waitForMessages(screen, Arrays.asList("2024-05-06 Hall 12:02", "2024-05-06 Hall 12:01", "2024-05-06 Hall 12:00"));
		// The newest alarm is gone on the server; the three older ids remain.
		assertEquals(ids.subList(0, 3), alarms().alarmsOf("CL00000000001"));

		// edit: nothing chosen, then two chosen
		click(screen, R.id.view_title_right_img);
		// Deleting in edit mode with nothing chosen only shows select_message.
		click(screen, R.id.delete_btn);
		assertEquals(screen.getString(R.string.select_message), ShadowToast.getTextOfLatestToast());
		// Choosing rows 0 and 2, the 12:02 and 12:00 messages, leaves only 12:01, whose id is
		// ids[1].
		shownRow(screen, 0).findViewById(R.id.choose_img).performClick();
		shownRow(screen, 2).findViewById(R.id.choose_img).performClick();
		click(screen, R.id.delete_btn);
		waitForMessages(screen, Arrays.asList("2024-05-06 Hall 12:01"));
		assertEquals(ids.subList(1, 2), alarms().alarmsOf("CL00000000001"));
		assertEquals(View.GONE, screen.findViewById(R.id.image_bottom_ll).getVisibility());
	}

	/** The device left the account before its messages were opened; editing the empty screen is harmless. */
	@Test
	public void deviceGoneBeforeItsMessagesOpen() throws Exception {
		String user = login("dina@example.com");
		bind(user, "DI00000000001", "Shed");
		alarms().addAlarm("DI00000000001", may(7, 9, 0), jpeg());
		Activity deviceScreen = openAlarmDevices();
		ListView list = (ListView) deviceScreen.findViewById(R.id.event_device_list);
		TestSupport.waitFor("the device", () -> rows(list).size() == 1);
		// The unbind happens after the device list has loaded, so the row is still there to open.
		devices().unbind(user, "DI00000000001");
		EventGroupActivity screen = openMessages(deviceScreen, "Shed");
		TestSupport.waitFor("the error", () -> screen.getString(R.string.intent_or_web).equals(ShadowToast.getTextOfLatestToast()));
		// Edit mode still opens on the empty screen, with select_null as the label of the
		// choose-all control.
		click(screen, R.id.view_title_right_img);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.image_bottom_ll).getVisibility());
		assertEquals(screen.getString(R.string.select_null), ((TextView) screen.findViewById(R.id.selece_all)).getText().toString());
	}

	@Test
	public void alarmPushOpensItsDetail() throws Exception {
		String user = login("emil@example.com");
		bind(user, "EM00000000001", "Gate");
		String am = alarms().addAlarm("EM00000000001", may(8, 6, 45), jpeg());
		Activity main = TestSupport.startMain();
		click(main, R.id.head_img_layout);
		TestSupport.open(main);
		// Push is switched on in the background after the mine screen opens; the push must wait
		// for it.
		TestSupport.waitFor("push on", JPushHelper.getInstance()::isOpen);

		// The server reports true when the push reached the user.
		assertTrue(alarms().push(user, am));
		Application app = (Application) TestSupport.app();
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Alarm: Gate", shadowOf(shown.get(0)).getContentText().toString());
		// Sending the notification's intent starts the detail screen from the application, so the
		// wait watches the application's started intents.
		shown.get(0).contentIntent.send();
		TestSupport.waitFor("the alarm to open", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent opened = shadowOf(app).getNextStartedActivity();
		// The detail screen is built from the started intent to check that it names the alarm's
		// device.
		Activity detail = Robolectric.buildActivity(EventDetailActivity.class, opened).setup().get();
		assertEquals("Gate", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		// the success is not reported as a failure afterwards
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			assertTrue(!"com.longse.freeip.geteventmsg".equals(sent.getAction()));
		}
	}
}
