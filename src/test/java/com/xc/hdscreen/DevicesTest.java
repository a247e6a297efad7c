/*
 * Drives the device manager, groups, device adding, details, sharing, members and direct devices
 * under Robolectric, with the test server's DeviceApi holding each user's devices and groups. Each
 * test seeds the server, opens the manager through openManager, then reads the list as row texts
 * and taps views inside rows found by their text. Server round trips are awaited by polling, with
 * waitForProgress for the screen's ProcessDialog. Results of opened screens are handed back by
 * returnResult. The mainScreen field keeps the last main screen, so backToMain can pause and
 * resume it.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.type;
import static com.xc.hdscreen.TestSupport.click;
import static com.xc.hdscreen.TestSupport.text;
import static com.xc.hdscreen.TestSupport.waitForToast;
import static com.xc.hdscreen.TestSupport.row;
import static com.xc.hdscreen.TestSupport.tapRow;
import static com.xc.hdscreen.TestSupport.login;
import static com.xc.hdscreen.TestSupport.devices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.xc.hdscreen.TestSupport.rows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.ChooseItem;
import com.xc.hdscreen.ui.activity.DeviceUseMemberActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.QRActivity;
import com.xc.hdscreen.ui.dialog.ProcessDialog;
import com.xc.hdscreen.utils.StringCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.DeviceApi;

/** Device manager and groups: the list, groups, adding, details, sharing, direct devices. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

	/**
	 * The controller from the latest openManager call, kept so backToMain can pause and resume
	 * that same screen. Each openManager call replaces it.
	 */
	private static ActivityController<MainActivity> mainScreen;

	/** Starts the app and opens the device manager from the menu. */
	private static MainActivity openManager() throws Exception {
		// Marks the walkthrough as seen, so the dev_manager tap opens the manager itself and not
		// the walkthrough screen.
		StringCache.getInstance().saveBooleanPreference("isfirststart_1", true);
		// The main screen is built from the intent the launch screen started, then set up through
		// to resumed.
		mainScreen = Robolectric.buildActivity(MainActivity.class, TestSupport.nextStarted(TestSupport.launch().get())).setup();
		MainActivity main = mainScreen.get();
		main.findViewById(R.id.dev_manager).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** The main screen comes to the front again, as when the screen opened from it closes. */
	private static void backToMain() {
		// Pause then resume repeats what the main screen goes through when a screen on top of it
		// closes, and the idle runs whatever that posts.
		mainScreen.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device manager's list. */
	private static ListView managerList(MainActivity main) {
		// The manager lives in the main screen's content fragment, so its list is looked up in the
		// fragment's view.
		return (ListView) main.getContentFragment().getView().findViewById(R.id.device_list);
	}

	/** Taps a view inside the row that shows the text. */
	private static void tapInRow(ListView list, String text, int id) {
		// TestSupport.row gives the row's position. The row is inflated afresh, so the click acts
		// through the adapter's data and not on a laid-out child.
		list.getAdapter().getView(row(list, text), null, list).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a row whose texts start with text. */
	private static void waitForRow(ListView list, String text) throws Exception {
		TestSupport.waitFor("a row " + text, () -> {
			for (String r : rows(list)) {
				// A prefix match, so 'My devices' is found whatever its count suffix is, for
				// example 'My devices 0/1'.
				if (r.startsWith(text)) {
					return true;
				}
			}
			return false;
		});
	}

	private static void waitForRows(ListView list, String... expected) throws Exception {
		// The expected rows must all be present, in any order and among others. Exact order is
		// asserted separately through rows(list).
		TestSupport.waitFor("rows " + Arrays.toString(expected), () -> rows(list).containsAll(Arrays.asList(expected)));
	}

	/** Long-presses the row and drags it by that many rows. */
	private static void drag(ListView list, String text, int rowsDown) {
		int pos = row(list, text);
		// The row is scrolled into view so it has a laid-out child to long-press.
		list.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();
		// Child indexes count from the first visible row, so the position is offset by
		// getFirstVisiblePosition.
		View child = list.getChildAt(pos - list.getFirstVisiblePosition());
		list.getOnItemLongClickListener().onItemLongClick(list, child, pos, pos);
		ViewGroup layer = (ViewGroup) list.getParent();
		long t = SystemClock.uptimeMillis();
		// The touch starts at y 300 and ends rowsDown rows away, one extra pixel per row included.
		// With rows 50 pixels high, rowsDown -1 gives 300 - 51 = 249.
		int y = 300 + rowsDown * (child.getHeight() + 1);
		// Down, move and up all go to the list's parent after the long press and share one event
		// time.
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the screen's progress dialog has closed. */
	private static void waitForProgress() throws Exception {
		TestSupport.waitFor("the progress dialog to close", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// Passes when the newest dialog is not a ProcessDialog, or is one that has closed.
			return !(d instanceof ProcessDialog) || !d.isShowing();
		});
	}

	/** Finishes the opened screen and hands its result back to the screen that started it. */
	private static void returnResult(Activity from, Activity opened) {
		// The opened screen's own intent stands in as the request, and its result code and data go
		// to the screen that started it.
		shadowOf(from).receiveResult(opened.getIntent(), shadowOf(opened).getResultCode(), shadowOf(opened).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the device's details from the manager's list (its group is expanded first). */
	private static Activity openDetails(MainActivity main, String group, String device) throws Exception {
		ListView list = managerList(main);
		waitForRow(list, group);
		// Device rows join name and state with a space, so 'Hall ' already in the rows means the
		// group is open. Tapping the group row again would close it.
		if (!rows(list).toString().contains(device + " ")) {
			tapRow(list, group);
		}
		tapInRow(list, device, R.id.nvr_choose_img);
		return TestSupport.open(main);
	}

	/** Shows the text's QR code to the scanner's camera, as one preview frame. */
	private static void scan(QRActivity qr, String text) throws Exception {
		// The camera is opened only to learn the preview size the scanner works with, and is then
		// released.
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPreviewSize();
		camera.release();
		// A YUV 4:2:0 buffer: width*height luminance bytes and half as much again for colour. For
		// example, 640x480 gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 leaves the colour bytes neutral; the luminance part is overwritten below.
		Arrays.fill(frame, (byte) 128);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The 200x200 code sits in the top-left corner: dark modules get luminance 0 and
				// every other pixel, inside the code or outside it, gets 255.
				boolean dark = x < 200 && y < 200 && code.get(x, y);
				frame[y * size.width + x] = (byte) (dark ? 0 : 255);
			}
		}
		// The frame goes straight to the scanner's preview callback, with no camera involved.
		qr.onPreviewFrame(frame, null);
	}

	/** Opens the add-device choices and scans a code with the camera. */
	private static QRActivity startScan(MainActivity main, String code) throws Exception {
		click(main, R.id.add_device);
		// serial_add in the add dialog opens the scanner. The camera permission is granted before
		// TestSupport.open takes the new screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.serial_add).performClick();
		shadowOf((Application) TestSupport.app()).grantPermissions(Manifest.permission.CAMERA);
		QRActivity qr = (QRActivity) TestSupport.open(main);
		scan(qr, code);
		return qr;
	}

	/** The text of the QR code that the image view shows. */
	private static String qrText(ImageView view) throws Exception {
		Bitmap bm = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Reads every ARGB pixel of the shown bitmap and decodes the pixels with ZXing. A picture
		// with no QR code fails the test.
		int[] px = new int[bm.getWidth() * bm.getHeight()];
		bm.getPixels(px, 0, bm.getWidth(), 0, 0, bm.getWidth(), bm.getHeight());
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(bm.getWidth(), bm.getHeight(), px)))).getText();
	}

	@Test
	public void listShowsGroupsOnlineCountsAndChannels() throws Exception {
		String user = login("lisa@example.com");
		devices().addDevice("LS0001", "1000", null, 1);
		devices().addDevice("LS0002", "2001", null, 4);
		devices().setOnline("LS0002", false);
		String garage = devices().addGroup(user, "Garage");
		devices().bind(user, "LS0001", garage, "Gate", "admin", "a1");
		devices().bind(user, "LS0002", DeviceApi.DEFAULT_GROUP, "Recorder", "admin", "a2");
		MainActivity main = openManager();
		ListView list = managerList(main);
		// Group rows read name then online/total: 'My devices 0/1' holds the offline Recorder and
		// 'Garage 1/1' the online Gate. Groups start collapsed.
		waitForRows(list, "My devices 0/1", "Shared with me 0/0", "Garage 1/1");
		tapRow(list, "My devices");
		// Tapping the recorder's row lists its channels, CH1 to CH4 for the four-channel device.
		tapRow(list, "Recorder");
		assertEquals(Arrays.asList("My devices 0/1", "Recorder DVR Offline", "CH1", "CH2", "CH3", "CH4",
				"Shared with me 0/0", "Garage 1/1"), rows(list));
	}

	@Test
	public void renameAndDeleteGroups() throws Exception {
		String user = login("gina@example.com");
		devices().addGroup(user, "Attic");
		String basement = devices().addGroup(user, "Basement");
		devices().addDevice("GR00000000001", "1000", null, 1);
		devices().bind(user, "GR00000000001", basement, "Boiler", "admin", "g1");
		MainActivity main = openManager();
		ListView list = managerList(main);
		waitForRows(list, "Attic 0/0", "Basement 1/1");
		// The title's right icon puts the list into edit mode, which shows the edit and del
		// buttons on group rows.
		main.getContentFragment().getView().findViewById(R.id.view_title_right_img).performClick();
		tapInRow(list, "Attic", R.id.edit);
		Dialog rename = ShadowDialog.getLatestDialog();
		((EditText) rename.findViewById(R.id.dialog_edt)).setText(" ");
		// Confirming a blank name is refused with group_name_is_empty, and the dialog stays open
		// for the next try.
		rename.findViewById(R.id.yes_button).performClick();
		assertEquals(main.getString(R.string.group_name_is_empty), ShadowToast.getTextOfLatestToast());
		((EditText) rename.findViewById(R.id.dialog_edt)).setText("Loft");
		rename.findViewById(R.id.yes_button).performClick();
		waitForRows(list, "Loft 0/0");
		// Deleting Basement moves its device into My devices, which then reads 1/1.
		tapInRow(list, "Basement", R.id.del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForRows(list, "My devices 1/1");
		assertEquals(Arrays.asList("My devices 1/1", "Shared with me 0/0", "Loft 0/0"), rows(list));
	}

	@Test
	public void reorderGroupsDevicesAndChannels() throws Exception {
		String user = login("rita@example.com");
		devices().addGroup(user, "Attic");
		String cellar = devices().addGroup(user, "Cellar");
		devices().addDevice("RO00000000001", "1000", null, 1);
		devices().addDevice("RO00000000002", "1000", null, 1);
		devices().addDevice("RO00000000003", "2001", null, 4);
		devices().bind(user, "RO00000000001", DeviceApi.DEFAULT_GROUP, "Door", "admin", "r1");
		devices().bind(user, "RO00000000002", DeviceApi.DEFAULT_GROUP, "Boiler", "admin", "r2");
		devices().bind(user, "RO00000000003", cellar, "Recorder", "admin", "r3");
		MainActivity main = openManager();
		ListView list = managerList(main);
		waitForRows(list, "Attic 0/0", "Cellar 1/1");
		// Dragging Cellar up one row puts it above Attic. Each move waits for the progress dialog
		// of the server call to close.
		drag(list, "Cellar", -1);
		waitForProgress();
		tapRow(list, "My devices");
		drag(list, "Boiler", -1);
		waitForProgress();
		tapRow(list, "Cellar");
		tapRow(list, "Recorder");
		// Channels reorder within their recorder: CH3 moves above CH2.
		drag(list, "CH3", -1);
		waitForProgress();
		assertEquals(Arrays.asList("My devices 2/2", "Boiler IPC Online", "Door IPC Online", "Shared with me 0/0",
				"Cellar 1/1", "Recorder DVR Online", "CH1", "CH3", "CH2", "CH4", "Attic 0/0"), rows(list));
		// a move that the server refuses puts the rows back
		List<String> before = rows(list);
		// With Door unbound on the server, the next move fails there, and the list must end
		// exactly as it was before the drag.
		devices().unbind(user, "RO00000000001");
		drag(list, "Door", -1);
		waitForProgress();
		assertEquals(before, rows(list));
	}

	@Test
	public void addDeviceBySerialIntoChosenGroup() throws Exception {
		String user = login("sam@example.com");
		devices().addDevice("SA00000000001", "1000", null, 1);
		devices().addGroup(user, "Yard");
		MainActivity main = openManager();
		// Scanning a bare serial opens the serial form with the serial already filled in.
		Activity serial = TestSupport.open(startScan(main, "SA00000000001"));
		assertEquals("SA00000000001", text(serial, R.id.serial_input));
		type(serial, R.id.device_account_input, "admin");
		type(serial, R.id.device_password_input, "s1");
		click(serial, R.id.commit);
		Activity edit = TestSupport.open(serial);
		TestSupport.waitFor("the default group", () -> "My devices".equals(text(edit, R.id.group_name)));
		click(edit, R.id.device_name_layout);
		Activity input = TestSupport.open(edit);
		type(input, R.id.input, "Porch");
		click(input, R.id.commit);
		// The name input's result is handed to the edit screen by hand, as RESULT_OK with the
		// input's result intent.
		shadowOf(edit).receiveResult(input.getIntent(), Activity.RESULT_OK, shadowOf(input).getResultIntent());
		click(edit, R.id.group_layout);
		Activity choose = TestSupport.open(edit);
		ListView groups = (ListView) choose.findViewById(R.id.device_list);
		tapInRow(groups, "Yard", R.id.item_layout);
		click(choose, R.id.view_title_right_text);
		// Confirming the group choice adds the device. The server must then hold the typed name,
		// the chosen group and the password.
		waitForToast(main.getString(R.string.addsucc));
		JSONObject d = devices().devicesOf(user).getJSONObject(0);
		assertEquals("Porch", d.getString("device_name"));
		assertEquals("Yard", d.getString("cate_name"));
		assertEquals("s1", d.getString("local_pwd"));
	}

	@Test
	public void serialAddRefusals() throws Exception {
		login("ugo@example.com");
		String other = TestSupport.accounts().addUser("vera@example.com", "v1");
		devices().addDevice("SR00000000001", "1000", null, 1);
		devices().bind(other, "SR00000000001", DeviceApi.DEFAULT_GROUP, "Vera's cam", "admin", "v1");
		MainActivity main = openManager();
		// A scanned code of the wrong length toasts lengthError and still opens the serial form.
		Activity serial = TestSupport.open(startScan(main, "SR0001"));
		assertEquals(main.getString(R.string.lengthError), ShadowToast.getTextOfLatestToast());
		type(serial, R.id.serial_input, "SR00000000001");
		click(serial, R.id.commit);
		assertEquals(main.getString(R.string.input_device_account), ShadowToast.getTextOfLatestToast());
		type(serial, R.id.device_account_input, "admin");
		type(serial, R.id.device_password_input, "guess");
		click(serial, R.id.commit);
		Activity edit = TestSupport.open(serial);
		TestSupport.waitFor("the groups", () -> text(edit, R.id.group_name).length() > 0);
		// An empty device name is refused with input_device_name_toast.
		click(edit, R.id.commit);
		assertEquals(main.getString(R.string.input_device_name_toast), ShadowToast.getTextOfLatestToast());
		((TextView) edit.findViewById(R.id.dev_name)).setText("Mine now");
		click(edit, R.id.commit);
		// The server refuses a device already bound to another account, and that owner's name for
		// it stays unchanged.
		waitForToast("The device has been bound by another account");
		assertEquals("Vera's cam", devices().devicesOf(other).getJSONObject(0).getString("device_name"));
	}

	@Test
	public void shareCodeAddsTheDeviceToAnotherAccount() throws Exception {
		String owner = login("owen@example.com");
		devices().addDevice("SH00000000001", "1000", null, 1);
		devices().bind(owner, "SH00000000001", DeviceApi.DEFAULT_GROUP, "Hall", "admin", "h1");
		Activity details = openDetails(openManager(), "My devices", "Hall");
		click(details, R.id.dev_share_layout);
		ImageView qr = (ImageView) TestSupport.open(details).findViewById(R.id.qr_big_show);
		TestSupport.waitFor("the share code", () -> qr.getDrawable() != null);
		String code = qrText(qr);
		// The share code joins serial, account and password with semicolons.
		assertEquals("SH00000000001;admin;h1", code);

		String friend = login("paula@example.com");
		MainActivity main = openManager();
		// Scanning a share code opens the edit screen directly, and there a remark is required.
		Activity edit = TestSupport.open(startScan(main, code));
		click(edit, R.id.commit);
		assertEquals(main.getString(R.string.input_remark), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edit_device_name, "Owen's hall");
		click(edit, R.id.commit);
		waitForToast(main.getString(R.string.add_device_success));
		JSONObject d = devices().devicesOf(friend).getJSONObject(0);
		assertEquals("Owen's hall", d.getString("device_name"));
		// Shared devices land in SHARED_GROUP and are counted under 'Shared with me'.
		assertEquals(DeviceApi.SHARED_GROUP, d.getString("cate_id"));
		waitForRows(managerList(main), "Shared with me 1/1");
	}

	@Test
	public void ownerListsAndRemovesMembers() throws Exception {
		String owner = login("omar@example.com");
		String una = TestSupport.accounts().addUser("una@example.com", "u1");
		String vic = TestSupport.accounts().addUser("vic@example.com", "v1");
		devices().addDevice("MB00000000001", "1000", null, 1);
		devices().bind(owner, "MB00000000001", DeviceApi.DEFAULT_GROUP, "Gate", "admin", "m1");
		devices().share("MB00000000001", una, "Omar's gate");
		devices().share("MB00000000001", vic, "Gate");
		Activity details = openDetails(openManager(), "My devices", "Gate");
		// dev_share shows the member count, 2 after the two shares.
		TestSupport.waitFor("the member count", () -> "2".equals(text(details, R.id.dev_share)));
		click(details, R.id.dev_share_layout);
		// The members screen is built from the intent that details started, and its controller is
		// kept for the pause and resume at the end.
		ActivityController<DeviceUseMemberActivity> screen = Robolectric.buildActivity(DeviceUseMemberActivity.class,
				TestSupport.nextStarted(details)).setup();
		Activity members = screen.get();
		GridView grid = (GridView) members.findViewById(R.id.member_gv);
		TestSupport.waitFor("two members", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// The title icon enters delete mode, the tap selects the first member, and delete_btn
		// removes that member on the server.
		click(members, R.id.view_title_right_img);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.member_rl).performClick();
		click(members, R.id.delete_btn);
		TestSupport.waitFor("one member", () -> grid.getAdapter().getCount() == 1);
		assertEquals(0, devices().devicesOf(una).length());
		assertEquals(1, devices().devicesOf(vic).length());
		// the last member leaves while the screen is away; back on it, none is listed
		devices().unbind(vic, "MB00000000001");
		screen.pause().resume();
		TestSupport.waitFor("no member", () -> grid.getAdapter().getCount() == 0);
	}

	@Test
	public void directDevicesAddEditDeleteLoggedOut() throws Exception {
		// The test runs logged out, and devices are added by address instead.
		StringCache.getInstance().saveBooleanPreference("islogin", false);
		MainActivity main = openManager();
		ListView list = managerList(main);
		click(main, R.id.add_device);
		ShadowDialog.getLatestDialog().findViewById(R.id.ipaddress).performClick();
		Activity add = TestSupport.open(main);
		click(add, R.id.add_dvr);
		click(add, R.id.save_btn);
		// Saving with the fields still empty toasts rtspInputError.
		assertEquals(main.getString(R.string.rtspInputError), ShadowToast.getTextOfLatestToast());
		type(add, R.id.device_name, "Shop");
		type(add, R.id.device_address, "10.0.0.20");
		type(add, R.id.device_rtsp, "8000");
		type(add, R.id.device_username, "admin");
		type(add, R.id.device_psw, "pw");
		click(add, R.id.save_btn);
		// A valid save closes the screen; the manager's list shows the device after the main
		// screen comes back.
		assertTrue(add.isFinishing());
		backToMain();
		waitForRows(list, "Direct devices 1/1");
		tapRow(list, "Direct devices");
		// Direct device rows read name, type and state, like server devices.
		assertEquals(Arrays.asList("Direct devices 1/1", "Shop DVR Online"), rows(list));

		tapInRow(list, "Shop", R.id.nvr_choose_img);
		Activity edit = TestSupport.open(main);
		assertEquals("10.0.0.20", text(edit, R.id.device_address));
		type(edit, R.id.device_name, "Shop front");
		click(edit, R.id.save_btn);
		backToMain();
		waitForRows(list, "Shop front DVR Online");
		// A second device with the same address and port is refused with devicehasbind.
		click(main, R.id.add_device);
		ShadowDialog.getLatestDialog().findViewById(R.id.ipaddress).performClick();
		Activity again = TestSupport.open(main);
		type(again, R.id.device_name, "Shop twice");
		type(again, R.id.device_address, "10.0.0.20");
		type(again, R.id.device_rtsp, "8000");
		click(again, R.id.save_btn);
		assertEquals(main.getString(R.string.devicehasbind), ShadowToast.getTextOfLatestToast());
		tapInRow(list, "Shop front", R.id.nvr_choose_img);
		// The edit screen's title text deletes the device, after which the list has no rows at
		// all, not even the group.
		click(TestSupport.open(main), R.id.view_title_right_text);
		backToMain();
		TestSupport.waitFor("an empty list", () -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void detailsRenameMoveToNewGroupAndAlarm() throws Exception {
		String user = login("dora@example.com");
		devices().addDevice("DD00000000001", "1000", null, 1);
		devices().bind(user, "DD00000000001", DeviceApi.DEFAULT_GROUP, "Cam", "admin", "d1");
		MainActivity main = openManager();
		Activity details = openDetails(main, "My devices", "Cam");
		assertEquals("Cam", text(details, R.id.device_name));
		assertEquals("My devices", text(details, R.id.group));
		ImageView alarm = (ImageView) details.findViewById(R.id.alert_check);
		TestSupport.waitFor("the alarm switch", () -> details.findViewById(R.id.alert_rl).getVisibility() == View.VISIBLE);
		// Drawable level 0 is the switch off; the wait below takes level 1 as on.
		assertEquals(0, alarm.getDrawable().getLevel());
		alarm.performClick();
		TestSupport.waitFor("alarm on", () -> alarm.getDrawable().getLevel() == 1);
		// Tapping warning_tv and waiting out its progress dialog must leave the switch on.
		click(details, R.id.warning_tv);
		waitForProgress();
		assertEquals(1, alarm.getDrawable().getLevel());

		click(details, R.id.device_name_layout);
		Activity input = TestSupport.open(details);
		// An empty name toasts change_dev_name_tips and the input screen stays open.
		type(input, R.id.input, "");
		click(input, R.id.commit);
		assertEquals(main.getString(R.string.change_dev_name_tips), ShadowToast.getTextOfLatestToast());
		type(input, R.id.input, "Front cam");
		click(input, R.id.commit);
		TestSupport.waitFor("the rename", input::isFinishing);
		// The new name reaches details only through the result handed back.
		returnResult(details, input);
		assertEquals("Front cam", text(details, R.id.device_name));

		click(details, R.id.group_layout);
		Activity choose = TestSupport.open(details);
		waitForProgress();
		click(choose, R.id.put_new_group);
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.dialog_edt)).setText("My devices");
		// A group name that already exists is refused with its own message.
		add.findViewById(R.id.yes_button).performClick();
		waitForToast("A group of this name already exists");
		((EditText) add.findViewById(R.id.dialog_edt)).setText("Shed");
		add.findViewById(R.id.yes_button).performClick();
		ListView groups = (ListView) choose.findViewById(R.id.device_list);
		waitForRows(groups, "Shed");
		waitForProgress();
		// Choosing the new group and confirming finishes the chooser, whose result carries the
		// group back to details.
		tapInRow(groups, "Shed", R.id.item_layout);
		click(choose, R.id.view_title_right_text);
		TestSupport.waitFor("the move", choose::isFinishing);
		returnResult(details, choose);
		assertEquals("Shed", text(details, R.id.group));
		JSONObject d = devices().devicesOf(user).getJSONObject(0);
		assertEquals("Front cam", d.getString("device_name"));
		assertEquals("Shed", d.getString("cate_name"));
	}

	@Test
	public void renameChannelSwitchItsAlarmAndDeleteDevice() throws Exception {
		String user = login("nina@example.com");
		devices().addDevice("CN00000000001", "2001", null, 4);
		devices().bind(user, "CN00000000001", DeviceApi.DEFAULT_GROUP, "Recorder", "admin", "n1");
		MainActivity main = openManager();
		Activity details = openDetails(main, "My devices", "Recorder");
		assertEquals("4", text(details, R.id.dev_channel));
		click(details, R.id.dev_channel_layout);
		Activity channels = TestSupport.open(details);
		ListView list = (ListView) channels.findViewById(R.id.channel_listview);
		// Row 1 is CH2. Its alarm icon shows once the channel alarms have loaded.
		TestSupport.waitFor("the channel alarms", () -> list.getAdapter().getView(1, null, list)
				.findViewById(R.id.device_channel_status).getVisibility() == View.VISIBLE);
		tapInRow(list, "CH2", R.id.device_channel_status);
		// The icon's resource reflects the state: icon_you_nor after the tap.
		TestSupport.waitFor("CH2 alarm on", () -> shadowOf(((ImageView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.device_channel_status)).getDrawable()).getCreatedFromResId() == R.drawable.icon_you_nor);

		// In edit mode, the same status view opens the name field instead of switching the alarm.
		click(channels, R.id.view_title_right_img);
		tapInRow(list, "CH2", R.id.device_channel_status);
		View row = list.getAdapter().getView(1, null, list);
		((EditText) row.findViewById(R.id.input_channel_name)).setText("");
		// An empty channel name toasts input_empty.
		row.findViewById(R.id.complete_channel_name).performClick();
		assertEquals(channels.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
		((EditText) row.findViewById(R.id.input_channel_name)).setText("Garden");
		row.findViewById(R.id.complete_channel_name).performClick();
		waitForRows(list, "Garden");
		channels.findViewById(R.id.view_title_left).performClick();
		returnResult(details, channels);
		// Channels keep their order on the server, so index 1 of the device's channels is CH2.
		assertEquals("Garden", devices().devicesOf(user).getJSONObject(0).getJSONArray("channels").getJSONObject(1).getString("channel_name"));

		click(details, R.id.del_dev);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete closes details, and the manager's group then reads 0/0.
		TestSupport.waitFor("the details to close", details::isFinishing);
		assertEquals(0, devices().devicesOf(user).length());
		waitForRows(managerList(main), "My devices 0/0");
	}

	@Test
	public void offlineAlarmAndStaleDeleteRefused() throws Exception {
		String user = login("walt@example.com");
		devices().addDevice("OF00000000001", "1000", null, 1);
		devices().setOnline("OF00000000001", false);
		devices().bind(user, "OF00000000001", DeviceApi.DEFAULT_GROUP, "Pier", "admin", "w1");
		MainActivity main = openManager();
		Activity details = openDetails(main, "My devices", "Pier");
		click(details, R.id.alert_check);
		// On an offline device, the alarm switch only toasts device_is_off.
		assertEquals(main.getString(R.string.device_is_off), ShadowToast.getTextOfLatestToast());
		// meanwhile the device left the account (deleted on another phone)
		devices().unbind(user, "OF00000000001");
		click(details, R.id.del_dev);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The stale delete is refused with the server's message, and details stay open.
		waitForToast("The device is not in your list");
		assertTrue(!details.isFinishing());
	}

	@Test
	public void pickDeviceAndChannelForThePlayers() throws Exception {
		String user = login("pia@example.com");
		devices().addDevice("PK00000000001", "1000", null, 1);
		devices().addDevice("PK00000000002", "2001", null, 4);
		devices().bind(user, "PK00000000001", DeviceApi.DEFAULT_GROUP, "Porch cam", "admin", "p1");
		devices().bind(user, "PK00000000002", DeviceApi.DEFAULT_GROUP, "Yard DVR", "admin", "p2");
		devices().addDevice("PK00000000003", "1000", null, 1);
		devices().setOnline("PK00000000003", false);
		devices().bind(user, "PK00000000003", DeviceApi.DEFAULT_GROUP, "Barn cam", "admin", "p3");
		MainActivity main = (MainActivity) TestSupport.startMain();
		click(main, R.id.add_video_img);
		Activity picker = TestSupport.open(main);
		ListView list = (ListView) picker.findViewById(R.id.device_list);
		waitForRow(list, "My devices");
		tapInRow(list, "My devices", R.id.group_layout);
		tapInRow(list, "Barn cam", R.id.device_layout);
		// The offline camera cannot be picked and toasts device_unline.
		assertEquals(picker.getString(R.string.device_unline), ShadowToast.getTextOfLatestToast());
		tapInRow(list, "Porch cam", R.id.device_layout);
		tapInRow(list, "Yard DVR", R.id.device_layout);
		// A recorder's channel is picked inside its row: CH2 gives mode 1, while the single camera
		// gives mode 0.
		tapInRow(list, "CH2", R.id.device_layout);
		click(picker, R.id.add_device);
		// The picker returns its choices as a serializable list named 'devices', inside a bundle
		// extra of the same name.
		List<ChooseItem> chosen = (List<ChooseItem>) shadowOf(picker).getResultIntent().getBundleExtra("devices").getSerializable("devices");
		List<String> picked = new ArrayList<>();
		for (ChooseItem item : chosen) {
			picked.add(item.getInfo().getEqupId() + "/" + item.getMode());
		}
		assertEquals(Arrays.asList("PK00000000001/0", "PK00000000002/1"), picked);
	}

	@Test
	public void deviceSnapshotOpensInTheImageBrowser() throws Exception {
		String user = login("sara@example.com");
		devices().addDevice("SN00000000001", "1000", null, 1);
		devices().bind(user, "SN00000000001", DeviceApi.DEFAULT_GROUP, "Drive", "admin", "s1");
		// A small JPEG is written to p2p/demoimg/<serial>.jpeg, the same folder the demo covers
		// use, for the row's image to open.
		File snapshot = new File(Environment.getExternalStorageDirectory(), "p2p/demoimg/SN00000000001.jpeg");
		snapshot.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(snapshot)) {
			Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		MainActivity main = openManager();
		ListView list = managerList(main);
		waitForRow(list, "My devices");
		tapRow(list, "My devices");
		tapInRow(list, "Drive", R.id.device_img);
		Activity browser = TestSupport.open(main);
		// Tapping the row's image opens the browser with that one file path as its images extra.
		assertEquals(Arrays.asList(snapshot.getPath()), browser.getIntent().getStringArrayListExtra("images"));
		assertTrue(browser.getClass().getSimpleName(), !browser.isFinishing());
	}

	@Test
	public void setSummerTime() throws Exception {
		login("tess@example.com");
		MainActivity main = (MainActivity) TestSupport.startMain();
		click(main, R.id.head_img_layout);
		Activity mine = TestSupport.open(main);
		click(mine, R.id.main_setting);
		Activity settings = TestSupport.open(mine);
		click(settings, R.id.sum_set);
		Activity summer = TestSupport.open(settings);
		// sixty selects the +60 shift that the settings screen later shows.
		click(summer, R.id.sixty);
		click(summer, R.id.view_title_right_text);
		assertTrue(summer.isFinishing());
		// The settings screen is opened again to read the saved value back.
		click(mine, R.id.main_setting);
		assertEquals("+60", text(TestSupport.open(mine), R.id.summ_show));
	}
}
