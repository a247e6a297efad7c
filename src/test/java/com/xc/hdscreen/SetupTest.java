/*
 * Robolectric tests for adding devices by phone broadcast, by a device hotspot, by LAN search and
 * by shaking the phone. Each test sets up the cloud side through TestSupport.devices(), the device
 * side through NativeMediaPlayer and the phone's Wi-Fi through WifiManager's shadow, then opens
 * the device manager and walks through the screens. open builds each screen from the intent the
 * previous screen started and destroys the screens that have finished; their controllers are kept
 * in the instance's screens list. The waits run the main looper in 100 ms steps, with real time
 * passing between them.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.click;
import static com.xc.hdscreen.TestSupport.type;
import static com.xc.hdscreen.TestSupport.text;
import static com.xc.hdscreen.TestSupport.tapRow;
import static com.xc.hdscreen.TestSupport.idle;
import static com.xc.hdscreen.TestSupport.login;
import static com.xc.hdscreen.TestSupport.devices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.xc.hdscreen.TestSupport.rows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.player.FrameLayoutScreenView;
import com.xc.hdscreen.ui.player.PlayerScreen;
import com.xc.hdscreen.utils.StringCache;
import com.xc.p2pVideo.NativeMediaPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;


/** Device set-up and discovery: Wi-Fi set-up by phone broadcast and by the device's hotspot, LAN search, shake. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	/**
	 * This lists the controllers of the screens that open has built; finished ones are destroyed
	 * and dropped at the next open.
	 */
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

	private static WifiManager wifi() {
		return (WifiManager) TestSupport.app().getSystemService(Context.WIFI_SERVICE);
	}

	/** A new device the cloud knows, reset and waiting for its Wi-Fi settings. */
	private static void newDevice(String id) {
		// The cloud knows the device as model 1000 with one channel, and the device side adds it
		// with no account and then resets it.
		devices().addDevice(id, "1000", null, 1);
		NativeMediaPlayer.addDevice(id, null, null, 1);
		NativeMediaPlayer.resetDevice(id);
	}

	/** The phone is on the WPA2 network home (saved on the phone) and sees the other networks around (WPA2). */
	private static void phoneOn(String home, String... around) {
		List<ScanResult> results = new ArrayList<>();
		// The home network gets the stronger signal (-50) on 2412, while the other networks get
		// -60 on 2437 under another BSSID.
		results.add(ShadowScanResult.newInstance(home, "00:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412));
		for (String ssid : around) {
			results.add(ShadowScanResult.newInstance(ssid, "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -60, 2437));
		}
		shadowOf(wifi()).setScanResults(results);
		WifiConfiguration saved = new WifiConfiguration();
		// WifiConfiguration keeps an SSID inside double quotes.
		saved.SSID = "\"" + home + "\"";
		saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(home);
		// addNetwork returns the id of the saved network, which ties the connection to it.
		shadowOf(info).setNetworkId(wifi().addNetwork(saved));
		shadowOf(info).setRssi(-50);
		// COMPLETED makes the supplicant report the phone as connected.
		shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
		shadowOf(wifi()).setConnectionInfo(info);
	}

	private static String phoneSsid() {
		// Removing the quotes lets the SSID compare with a plain name.
		return wifi().getConnectionInfo().getSSID().replace("\"", "");
	}

	/** Starts the app and opens the device manager from the menu. */
	private static MainActivity openManager() throws Exception {
		StringCache.getInstance().saveBooleanPreference("isfirststart_1", true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted(TestSupport.launch().get())).setup().get();
		main.findViewById(R.id.dev_manager).performClick();
		idle();
		return main;
	}

	/** Opens one of the add-device choices. */
	private Activity addBy(MainActivity main, int choice) throws Exception {
		click(main, R.id.add_device);
		// The add choices appear in a dialog, and choice is the id of the option to tap in it.
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return open(main);
	}

	/** Runs the main looper, its clock going on, until the condition holds, or fails after 40 s. */
	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			// Each call moves the looper's clock 100 ms and runs what comes due.
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Opens the screen that the activity started; screens that have finished are destroyed, as the system does. */
	private Activity open(Activity from) throws Exception {
		// peek leaves the intent in the queue, and getNextStartedActivity then takes it, so each
		// started screen is opened only once.
		waitFor("a screen after " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent next = shadowOf(from).getNextStartedActivity();
		// The class comes from the intent's component, and the screen is built with that intent so
		// that its extras reach it.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup();
		idle();
		// The loop walks a copy, so removing from screens during the loop does not throw.
		for (ActivityController<? extends Activity> s : new ArrayList<>(screens)) {
			if (s.get().isFinishing()) {
				s.pause().stop().destroy();
				screens.remove(s);
			}
		}
		// The new screen is added after the cleanup, so it is never destroyed in this same call.
		screens.add(c);
		return c.get();
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The add flow's last screen: names the device and adds it; waits for the confirmation. */
	private void nameAndAdd(Activity serial, String account, String pwd, String name) throws Exception {
		type(serial, R.id.device_account_input, account);
		type(serial, R.id.device_password_input, pwd);
		click(serial, R.id.commit);
		Activity edit = open(serial);
		// The name is set only after the groups have loaded into group_name.
		waitFor("the groups", () -> text(edit, R.id.group_name).length() > 0);
		((TextView) edit.findViewById(R.id.dev_name)).setText(name);
		click(edit, R.id.commit);
		waitFor("the confirmation", () -> edit.getString(R.string.addsucc).equals(toast()));
	}

	@Test
	public void phoneBroadcastSetsUpTheDeviceThenAddsIt() throws Exception {
		String user = login("kay@example.com");
		newDevice("KY00000000001");
		phoneOn("KayHome");
		MainActivity main = openManager();
		Activity choose = addBy(main, R.id.wifi_add);
		// The Wi-Fi choice starts on the phone's current network.
		assertEquals("KayHome", text(choose, R.id.currentSelect));
		click(choose, R.id.view_title_right_text);
		Activity pwd = open(choose);
		// Going on without a password shows input_psw.
		click(pwd, R.id.view_title_right_text);
		assertEquals(main.getString(R.string.input_psw), toast());
		type(pwd, R.id.inputpwd, "kay-home-1");
		click(pwd, R.id.view_title_right_text);
		Activity tips = open(pwd);
		click(tips, R.id.nextSearch);
		// The screen opened from tips starts the serial screen, which shows the serial of the
		// device that was set up.
		Activity serial = open(open(tips));
		assertEquals("KY00000000001", text(serial, R.id.serial_input));
		nameAndAdd(serial, "admin", "k1", "Kay's hall");
		JSONObject d = devices().devicesOf(user).getJSONObject(0);
		assertEquals("KY00000000001", d.getString("device_id"));
		assertEquals("Kay's hall", d.getString("device_name"));
	}

	@Test
	public void hotspotSetsUpTheDeviceThenAddsItWithItsAuthCode() throws Exception {
		String user = login("abe@example.com");
		newDevice("AP00000000001");
		devices().setAuthCode("AP00000000001", "AC77");
		String hotspot = NativeMediaPlayer.hotspot("AP00000000001");
		phoneOn("AbeHome", hotspot);
		MainActivity main = openManager();
		Activity choose = addBy(main, R.id.ap_add);
		ListView hotspots = (ListView) choose.findViewById(R.id.device_list_view);
		waitFor("the hotspots", () -> rows(hotspots).contains(hotspot));
		// The list offers the device's hotspot but not the home network.
		assertFalse(rows(hotspots).contains("AbeHome"));
		tapRow(hotspots, hotspot);
		click(choose, R.id.view_title_right_text);
		Activity pwd = open(choose);
		type(pwd, R.id.inputpwd, "12345678");
		click(pwd, R.id.view_title_right_text);
		Activity serial = open(pwd);
		// The hotspot password step leaves the phone on the device's hotspot.
		assertEquals(hotspot, phoneSsid());
		assertEquals(main.getString(R.string.device_info_title), text(serial, R.id.view_title_text));
		type(serial, R.id.device_account_input, "admin");
		type(serial, R.id.device_password_input, "admin");
		// The code must match the one given by setAuthCode.
		type(serial, R.id.device_auth_code_input, "AC77");
		click(serial, R.id.commit);
		Activity router = open(serial);
		ListView networks = (ListView) router.findViewById(R.id.wifirooterlist);
		waitFor("the networks", () -> rows(networks).contains("AbeHome"));
		tapRow(networks, "AbeHome");
		click(router, R.id.view_title_right_text);
		// Going on without a password shows input_wifi_pwd.
		assertEquals(main.getString(R.string.input_wifi_pwd), toast());
		type(router, R.id.rooterpwdinput, "abe-home-1");
		click(router, R.id.view_title_right_text);
		Activity edit = open(router);
		// Once the device is set up, the phone is back on the home network and no
		// device_conn_failure toast has shown.
		assertEquals("AbeHome", phoneSsid());
		assertFalse(ShadowToast.showedToast(main.getString(R.string.device_conn_failure)));
		waitFor("the groups", () -> text(edit, R.id.group_name).length() > 0);
		((TextView) edit.findViewById(R.id.dev_name)).setText("Abe's gate");
		click(edit, R.id.commit);
		waitFor("the confirmation", () -> main.getString(R.string.addsucc).equals(toast()));
		assertEquals("Abe's gate", devices().devicesOf(user).getJSONObject(0).getString("device_name"));
	}

	@Test
	public void searchTheLanThenAddAFoundDevice() throws Exception {
		String user = login("lou@example.com");
		phoneOn("LouHome");
		MainActivity main = openManager();
		Activity search = addBy(main, R.id.net_add);
		ListView list = (ListView) search.findViewById(R.id.search_local_list);
		// Before any device joins, the search ends with findnodevice and an empty list.
		waitFor("the search to end", () -> main.getString(R.string.findnodevice).equals(text(search, R.id.search_local_empty)));
		assertEquals(0, list.getAdapter().getCount());

		devices().addDevice("LN00000000001", "1000", null, 1);
		NativeMediaPlayer.addDevice("LN00000000001", null, null, 1);
		// The device joins the phone's network, so the next search finds it.
		NativeMediaPlayer.joinWifi("LN00000000001", "LouHome");
		click(search, R.id.view_title_right_text);
		waitFor("the device", () -> rows(list).size() == 1);
		// The row starts with the serial, followed by the device's address.
		assertTrue(rows(list).get(0), rows(list).get(0).startsWith("LN00000000001 192.168.1."));
		tapRow(list, "LN00000000001");
		Activity serial = open(search);
		assertEquals("LN00000000001", text(serial, R.id.serial_input));
		nameAndAdd(serial, "admin", "admin", "Lou's porch");
		assertEquals("Lou's porch", devices().devicesOf(user).getJSONObject(0).getString("device_name"));
	}

	@Test
	public void shakeFindsDevicesOnTheLanAndPlaysOne() throws Exception {
		phoneOn("SueHome");
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) TestSupport.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		MainActivity main = openManager();
		Activity shake = addBy(main, R.id.yaoyiyao);
		SensorManager sensors = (SensorManager) shake.getSystemService(Context.SENSOR_SERVICE);
		// Counting toasts shows that the back-and-forth gives only one search.
		int toasts = ShadowToast.shownToastCount();
		// one shake moves the phone back and forth: a single search
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{3, 24, 9}).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{3, -22, 9}).build());
		waitFor("no device", () -> main.getString(R.string.findnodevice).equals(toast()));
		// The pause and the idle give a second search time to show a toast before the count is
		// checked.
		Thread.sleep(300);
		idle();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		NativeMediaPlayer.addDevice("SK00000000001", null, null, 1);
		NativeMediaPlayer.joinWifi("SK00000000001", "SueHome");
		// A single reading of -20 on x starts another search.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[]{-20, 4, 9}).build());
		waitFor("the devices found", () -> {
			PopupWindow p = shadowOf((android.app.Application) TestSupport.app()).getLatestPopupWindow();
			return p != null && p.isShowing();
		});
		View popup = shadowOf((android.app.Application) TestSupport.app()).getLatestPopupWindow().getContentView();
		assertEquals("1 devices found", ((TextView) popup.findViewById(R.id.shake_device_number)).getText().toString());
		popup.findViewById(R.id.shake_has_device).performClick();
		Activity result = open(shake);
		ListView list = (ListView) result.findViewById(R.id.search_result_list);
		assertEquals(1, list.getAdapter().getCount());
		tapRow(list, "SK00000000001");
		Activity player = open(result);
		// The first fragment of the player screen holds the grid, whose first tile plays the found
		// device.
		View page = ((com.xc.hdscreen.base.BaseActivity) player).getSupportFragmentManager().getFragments().get(0).getView();
		PlayerScreen tile = ((FrameLayoutScreenView) page.findViewById(R.id.screen_frame)).getScreen().get(0);
		waitFor("the picture", () -> tile.getGlView() != null && tile.getLoadingBar().getVisibility() != View.VISIBLE);
		assertTrue(tile.getTitleString(), tile.getTitleString().startsWith("SK00000000001"));
	}

	@Test
	public void shakeThenLeaveBeforeTheSearchEnds() throws Exception {
		phoneOn("SamHome");
		NativeMediaPlayer.addDevice("SK00000000002", null, null, 1);
		NativeMediaPlayer.joinWifi("SK00000000002", "SamHome");
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) TestSupport.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		Activity shake = addBy(openManager(), R.id.yaoyiyao);
		shadowOf((SensorManager) shake.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{-20, 4, 9}).build());
		// The screen is finished while the search it started is still running.
		shake.finish();
		AnimationDrawable searching = (AnimationDrawable) ((ImageView) shake.findViewById(R.id.shake_img)).getDrawable();
		assertTrue(searching.isRunning());
		waitFor("the search to end", () -> !searching.isRunning());
		PopupWindow found = shadowOf((android.app.Application) TestSupport.app()).getLatestPopupWindow();
		// Since the screen has been left, no popup of found devices may show.
		assertTrue(found == null || !found.isShowing());
	}
}
