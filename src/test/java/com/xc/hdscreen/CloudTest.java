/*
 * Drives the app's cloud-storage screens end to end under Robolectric, against the test server's
 * CloudApi and DeviceApi areas. startAs creates a user who owns the given cameras and saves that
 * user's login, so the app starts already logged in. Tap helpers then open each screen in turn
 * from the main screen and poll until its list has loaded. Plans and videos seeded on the server
 * are checked against list rows, the date search dialog, the video player, the download popup and
 * the purchase sheets. Several helpers idle the main looper after a click so that posted work runs
 * before the next assertion.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.paypal.android.sdk.payments.PaymentActivity;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.adapter.CloudVideoAdapter;
import com.xc.hdscreen.ui.dialog.DownLoadPopupWindow;
import com.xc.hdscreen.utils.FileUtil;
import com.xc.hdscreen.utils.StringCache;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.Calendar;
import java.util.Random;

import server.CloudApi;
import server.DeviceApi;

/** Cloud storage: devices with a plan, their cloud videos, playing and downloading them, buying plans. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

	private static CloudApi cloud() {
		// Looks up the cloud area of the shared test server. Tests use it both to seed plans and
		// videos and to read plan end times back for their assertions.
		return TestSupport.server().area(CloudApi.class);
	}

	/** A new user owning these cameras (named as their ids), logged in by the splash's auto-login. */
	private static Activity startAs(String user, String... cameras) throws Exception {
		// The password given here must match the one cached below, because the splash logs in with
		// the cached name and password. The returned user id is what the cameras are bound to.
		String id = TestSupport.accounts().addUser(user, "pw12345");
		DeviceApi devices = TestSupport.server().area(DeviceApi.class);
		for (String d : cameras) {
			// Each camera is registered with one channel and bound to the default group with its
			// own id as its display name, so list rows show the id.
			devices.addDevice(d, "1000", null, 1);
			devices.bind(id, d, DeviceApi.DEFAULT_GROUP, d, "admin", "");
		}
		StringCache.getInstance().addCache("user_name", user);
		StringCache.getInstance().addCache("password", "pw12345");
		// The islogin flag together with the cached name and password lets the app start logged
		// in. Without the flag the main screen would open logged out.
		StringCache.getInstance().saveBooleanPreference("islogin", true);
		return TestSupport.startMain();
	}

	private static Activity tapAndOpen(Activity from, View v) throws Exception {
		// TestSupport.open is passed the screen the tap was made on, so that it can pick up the
		// activity this click started.
		v.performClick();
		return TestSupport.open(from);
	}

	private static void tap(View v) {
		v.performClick();
		// Idling the main looper runs whatever the click posted, so callers can assert on the
		// outcome straight away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Cloud devices from the drawer's header, then the mine screen's row, then the list's first device. */
	private static Activity cloudVideos(Activity main) throws Exception {
		Activity mine = tapAndOpen(main, main.findViewById(R.id.head_img_layout));
		Activity cloudDevices = tapAndOpen(mine, mine.findViewById(R.id.cloud_device));
		ListView list = (ListView) cloudDevices.findViewById(R.id.cloud_device_lv);
		// Polls until the list has an adapter. Throughout these tests, a non-null adapter is the
		// sign that the server's answer has arrived.
		TestSupport.waitFor("the cloud devices", () -> list.getAdapter() != null);
		// The row view is built through the adapter rather than taken from the laid-out ListView,
		// so the first device can be reached even though no layout pass has run.
		return tapAndOpen(cloudDevices, row(list, 0).findViewById(R.id.device_item));
	}

	private static ListAdapter adapter(ListView list) {
		ListAdapter a = list.getAdapter();
		// A list with a header or footer wraps its adapter in HeaderViewListAdapter. Unwrapping it
		// makes counts and positions refer to data rows only: for example, 10 videos plus a
		// load-more footer count as 10.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static int count(ListView list) {
		// A list that has no adapter yet counts as empty, so waits on a count can start polling
		// before the first load finishes.
		return adapter(list) == null ? 0 : adapter(list).getCount();
	}

	private static View row(ListView list, int i) {
		// Passing null as convertView makes the adapter inflate a new row on every call. The view
		// it returns is detached and is only good for reading texts and clicking its children.
		return adapter(list).getView(i, null, list);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Epoch seconds of a time of day on 15 June last year. */
	private static long lastJune(int hour) {
		Calendar c = Calendar.getInstance();
		// Seconds and minutes are set to zero, but the milliseconds keep the current clock value.
		// Dividing by 1000 drops them, so two calls with the same hour give the same epoch
		// seconds.
		c.set(c.get(Calendar.YEAR) - 1, Calendar.JUNE, 15, hour, 0, 0);
		return c.getTimeInMillis() / 1000;
	}

	/** Picks the time in the screen's date dialog and confirms it. */
	private static void searchDate(Activity videos, long seconds) {
		// The title bar's right icon opens the date dialog. tap idles the looper, so the dialog
		// exists by the time getLatestDialog reads it.
		tap(videos.findViewById(R.id.view_title_right_img));
		Dialog d = ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(seconds * 1000);
		// Each pair is a picker id and the value to set on it. Calendar months count from 0, so
		// the month picker gets MONTH + 1; for example, June (5) is set as 6.
		int[][] wheels = {{R.id.dialog_date_choose_year, c.get(Calendar.YEAR)}, {R.id.dialog_date_choose_month, c.get(Calendar.MONTH) + 1},
				{R.id.dialog_date_choose_day, c.get(Calendar.DAY_OF_MONTH)}, {R.id.dialog_date_choose_hour, c.get(Calendar.HOUR_OF_DAY)},
				{R.id.dialog_date_choose_minute, c.get(Calendar.MINUTE)}};
		for (int[] w : wheels) {
			((NumberPicker) d.findViewById(w[0])).setValue(w[1]);
		}
		// Confirming runs the search with the picked time. The caller then waits for the list to
		// change or for a toast.
		tap(d.findViewById(R.id.dialog_date_choose_ok));
	}

	@Test
	public void devicesWithAPlanAndTheirVideosByPageAndDate() throws Exception {
		Activity main = startAs("cloud-list@example.com", "CL-A1", "CL-A2");
		Activity mine = tapAndOpen(main, main.findViewById(R.id.head_img_layout));
		// no device has a plan yet
		Activity empty = tapAndOpen(mine, mine.findViewById(R.id.cloud_device));
		// With no device on a plan, the screen shows the none_device_open_cloud text in can_fresh
		// and hides the swipe list instead of showing an empty one.
		TestSupport.waitFor("the empty list", () -> empty.getString(R.string.none_device_open_cloud)
				.equals(text(empty.getWindow().getDecorView(), R.id.can_fresh)));
		assertEquals(View.GONE, empty.findViewById(R.id.device_swipe_refresh).getVisibility());

		// Only CL-A1 gets a 30-day plan, so the list must hold one row even though the user owns
		// two cameras.
		cloud().addPlan("CL-A1", 30);
		long[] times = new long[12];
		// Twelve videos, one hour apart and newest first: times[0] is 20:00 and times[11] is
		// 09:00. A page of ten therefore ends at times[9], and the second page adds times[10] and
		// times[11].
		for (int i = 0; i < times.length; i++) {
			times[i] = lastJune(20 - i);
			cloud().addVideo("CL-A1", times[i], new byte[16]);
		}
		// The cloud devices screen is opened again from the mine screen, so that it loads its list
		// now that the plan exists.
		Activity cloudDevices = tapAndOpen(mine, mine.findViewById(R.id.cloud_device));
		ListView devices = (ListView) cloudDevices.findViewById(R.id.cloud_device_lv);
		TestSupport.waitFor("the cloud devices", () -> devices.getAdapter() != null);
		assertEquals(1, count(devices));
		assertEquals("CL-A1", text(row(devices, 0), R.id.device_name));
		// The row's date is the plan's end in epoch seconds, formatted with the same
		// FileUtil.timedate call the app uses.
		assertEquals(FileUtil.timedate(String.valueOf(cloud().planEnd("CL-A1"))), text(row(devices, 0), R.id.device_time));

		Activity videos = tapAndOpen(cloudDevices, row(devices, 0).findViewById(R.id.device_item));
		ListView list = (ListView) videos.findViewById(R.id.cloud_video_lv);
		// The first page holds ten videos, newest first.
		TestSupport.waitFor("the first page", () -> count(list) == 10);
		assertEquals("CL-A1", text(row(list, 0), R.id.device_id));
		assertEquals(FileUtil.timedate(String.valueOf(times[0])), text(row(list, 0), R.id.video_time));
		assertEquals(FileUtil.timedate(String.valueOf(times[9])), text(row(list, 9), R.id.video_time));
		// the footer loads the page after the last video
		HeaderViewListAdapter all = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the last view of the wrapping adapter, one position past the data rows.
		// Tapping it requests the next page.
		tap(all.getView(all.getCount() - 1, null, list));
		TestSupport.waitFor("the second page", () -> count(list) == 12);
		assertEquals(FileUtil.timedate(String.valueOf(times[11])), text(row(list, 11), R.id.video_time));

		searchDate(videos, times[4]);
		// Searching at 16:00 (times[4]) lists the videos from that time back: times[4] through
		// times[11], which is 8 rows, with times[4] first.
		TestSupport.waitFor("the videos up to 16:00", () -> count(list) == 8);
		assertEquals(FileUtil.timedate(String.valueOf(times[4])), text(row(list, 0), R.id.video_time));
		// before the first video: nothing found, the list stays
		ShadowToast.reset();
		// One hour before the earliest video means 08:00, which matches no video. The search
		// toasts no_record and leaves the earlier 8 rows in place.
		searchDate(videos, times[11] - 3600);
		waitForToast(videos.getString(R.string.no_record));
		assertEquals(8, count(list));
	}

	@Test
	public void playDownloadAndCancelCloudVideos() throws Exception {
		Activity main = startAs("cloud-play@example.com", "CL-B1");
		cloud().addPlan("CL-B1", 30);
		// 200000 random bytes drawn from a generator seeded with 1, so every run downloads the
		// same content.
		byte[] mp4 = new byte[200000];
		new Random(1).nextBytes(mp4);
		long[] times = {lastJune(12), lastJune(11), lastJune(10)};
		// addVideo returns the video's address, which the player must be given unchanged.
		String first = cloud().addVideo("CL-B1", times[0], mp4);
		cloud().addVideo("CL-B1", times[1], mp4);
		// The third video's transfer is set to break off, for the failed-download case at the end
		// of the test.
		cloud().breakOff(cloud().addVideo("CL-B1", times[2], mp4));
		Activity videos = cloudVideos(main);
		ListView list = (ListView) videos.findViewById(R.id.cloud_video_lv);
		TestSupport.waitFor("the videos", () -> count(list) == 3);

		// play: the player streams the video's address until it ends
		Activity play = tapAndOpen(videos, row(list, 0).findViewById(R.id.video_item));
		ShadowVideoView player = shadowOf((VideoView) play.findViewById(R.id.videoView));
		// The player receives the stored address and is started at once.
		assertEquals(first, player.getVideoURIString());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// A loading dialog shows until the player reports that it is prepared. The listeners are
		// called by hand because the shadow video view plays nothing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		player.getOnPreparedListener().onPrepared(null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		player.getOnCompletionListener().onCompletion(null);
		// Reaching the end of the video closes the player screen.
		assertTrue(play.isFinishing());

		// download with progress into the downloads folder; a second tap finds it there
		File dir = new File(Environment.getExternalStorageDirectory(), "p2p/cloudvideo");
		// Downloads are saved in p2p/cloudvideo under external storage. Each name is the device
		// id, a '#', the video's epoch seconds and .mp4.
		File[] files = {new File(dir, "CL-B1#" + times[0] + ".mp4"), new File(dir, "CL-B1#" + times[1] + ".mp4"),
				new File(dir, "CL-B1#" + times[2] + ".mp4")};
		tap(row(list, 0).findViewById(R.id.download_video_img));
		// The popup is a field of the adapter itself. It is read directly so that its state can be
		// polled while the download runs.
		DownLoadPopupWindow popup = ((CloudVideoAdapter) adapter(list)).mDownLoadPopupWindow;
		String size = Formatter.formatFileSize(videos, mp4.length);
		// The download counts as done when the file holds all 200000 bytes, the popup has closed,
		// and its size line reads total/total in the platform's file-size format.
		TestSupport.waitFor("the download", () -> files[0].length() == mp4.length && !popup.isShowing()
				&& (size + "/" + size).equals(text(popup.getContentView(), R.id.pop_mb)));
		assertEquals(FileUtil.timedate(String.valueOf(times[0])), text(popup.getContentView(), R.id.pop_title));
		ShadowToast.reset();
		// The file is now on disk, so the same tap toasts video_was_downloaded instead of
		// downloading again.
		tap(row(list, 0).findViewById(R.id.download_video_img));
		assertEquals(videos.getString(R.string.video_was_downloaded), ShadowToast.getTextOfLatestToast());

		// cancel while the progress shows: the file goes
		row(list, 1).findViewById(R.id.download_video_img).performClick();
		// The click above is not idled. This loop steps the main looper one task at a time until
		// the popup is showing and the file is complete. It stops stepping once the popup shows,
		// so the cancel below lands while the popup is still open. While the popup shows or the
		// looper is idle, it sleeps in 10 ms steps to let the download write, and it fails after
		// 40 seconds.
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 40000;
		while (!popup.isShowing() || files[1].length() < mp4.length) {
			assertTrue("the progress", System.currentTimeMillis() < end);
			if (popup.isShowing() || looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
		// Cancelling must delete the file, even though every byte had already been written.
		tap(popup.getContentView().findViewById(R.id.cancel_download));
		TestSupport.waitFor("the popup to close", () -> !popup.isShowing());
		assertFalse(files[1].exists());

		// a transfer that breaks off: an error, and no partial file left behind
		ShadowToast.reset();
		tap(row(list, 2).findViewById(R.id.download_video_img));
		// The broken transfer ends with the system_error toast and the popup closes. The partial
		// file must be gone afterwards.
		waitForToast(videos.getString(R.string.system_error));
		TestSupport.waitFor("the popup to close", () -> !popup.isShowing());
		assertFalse(files[2].exists());
	}

	/** Device manager from the drawer, the device's details, then its cloud service row. */
	private static Activity service(MainActivity main, String device) throws Exception {
		// the manager's guide was seen before
		StringCache.getInstance().saveBooleanPreference("isfirststart_1", true);
		// One-element arrays let the lambda below keep state between polls, since a lambda can
		// only capture locals that are effectively final.
		long[] shown = {0};
		ListView[] list = {null};
		TestSupport.waitFor(device, () -> {
			// Every 3 seconds the menu item is tapped again so the manager reloads its list;
			// between taps, the same list is polled.
			if (System.currentTimeMillis() - shown[0] > 3000) {
				// the manager fetches its list each time the menu shows it
				tap(main.findViewById(R.id.dev_manager));
				shown[0] = System.currentTimeMillis();
				list[0] = (ListView) main.getContentFragment().getView().findViewById(R.id.device_list);
			}
			// Done once the list has an adapter and shows the device. While there is no adapter
			// yet, this returns false and the wait goes on.
			if (list[0].getAdapter() == null || rowOf(list[0], device) >= 0) {
				return list[0].getAdapter() != null;
			}
			// the group's row opens and closes the group
			int group = rowOf(list[0], "My devices");
			// If the device is still missing, the "My devices" row is clicked, which toggles the
			// group. A later poll may close it again, until a reload shows the device.
			if (group >= 0) {
				list[0].performItemClick(list[0].getAdapter().getView(group, null, list[0]), group, group);
			}
			return false;
		});
		// nvr_choose_img on the device's row opens the device's details screen.
		tap(list[0].getAdapter().getView(rowOf(list[0], device), null, list[0]).findViewById(R.id.nvr_choose_img));
		Activity details = TestSupport.open(main);
		Activity service = tapAndOpen(details, details.findViewById(R.id.cloud_service));
		ListView plans = (ListView) service.findViewById(R.id.order_list);
		// An adapter on the plans list marks the packages as loaded.
		TestSupport.waitFor("the plans", () -> plans.getAdapter() != null);
		return service;
	}

	/** The position of the row that shows the text, or -1. */
	private static int rowOf(ListView list, String text) {
		// Positions are those of the raw adapter, group rows included. The first row whose joined
		// texts contain the string wins, so a substring is enough for a match.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	private static String texts(View v) {
		if (v instanceof TextView) {
			// Each text is followed by a space, which keeps neighbouring texts apart once they are
			// joined.
			return ((TextView) v).getText() + " ";
		}
		StringBuilder sb = new StringBuilder();
		// Walks the children depth-first. Views that are neither a TextView nor a ViewGroup add
		// nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	private static PopupWindow latestPopup() {
		// Returns the popup most recently shown in the application. Callers read it right after
		// the tap that opens it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the package's price, then the plan in the list of plans that opens. */
	private static void choosePlan(Activity service, int pack, int plan) {
		ListView packages = (ListView) service.findViewById(R.id.order_list);
		// The package's price opens a popup that lists its plans. For the free gift package,
		// tapping the plan claims it at once, with no pay sheet.
		tap(row(packages, pack).findViewById(R.id.order_pay));
		ListView plans = (ListView) latestPopup().getContentView().findViewById(R.id.detail_type_lv);
		tap(row(plans, plan));
	}

	/** Chooses the plan, the way to pay (pay sheet row) and pays; waits for the toast. */
	private static void buy(Activity service, int pack, int plan, int way, int toast) throws Exception {
		choosePlan(service, pack, plan);
		// Once a plan is chosen, the newest popup is the pay sheet. It holds one row per way to
		// pay and the pay_now_text button.
		PopupWindow sheet = latestPopup();
		tap(sheet.getContentView().findViewById(way));
		// The toast record is reset before paying, so waitForToast can only match the toast this
		// payment produces.
		ShadowToast.reset();
		tap(sheet.getContentView().findViewById(R.id.pay_now_text));
		if (way == R.id.paypal_pay) {
			// PayPal's checkout screen answers the service screen
			ShadowActivity.IntentForResult checkout = shadowOf(service).getNextStartedActivityForResult();
			// PayPal's checkout is started for a result, and the same intent must also be the next
			// one the shadow recorded as started. The test builds the checkout activity from that
			// intent and hands its result code and data back to the service screen.
			assertTrue(checkout.intent.filterEquals(shadowOf(service).getNextStartedActivity()));
			Activity paypal = Robolectric.buildActivity(PaymentActivity.class, checkout.intent).create().get();
			shadowOf(service).receiveResult(checkout.intent, shadowOf(paypal).getResultCode(), shadowOf(paypal).getResultIntent());
		}
		waitForToast(service.getString(toast));
	}

	private static String validUntil(Activity service, String device) {
		// Builds the same valid_date text the screen shows, from the plan's end as stored on the
		// server, so the assertion holds whatever that date turns out to be.
		return service.getString(R.string.valid_date, FileUtil.timedate(String.valueOf(cloud().planEnd(device))));
	}

	@Test
	public void plansFreeGiftAndPaymentsThatMustBeMade() throws Exception {
		MainActivity main = (MainActivity) startAs("cloud-buy@example.com", "CL-C1", "CL-C2");
		// Plan ends are compared with this time at a 5-second tolerance, to cover the time the
		// steps take.
		long now = System.currentTimeMillis() / 1000;

		// a device that never had a plan may claim the gift plan free
		Activity gift = service(main, "CL-C2");
		ListView packages = (ListView) gift.findViewById(R.id.order_list);
		// Row 0 is the gift package, priced send_free because the device never had a plan. Row 1
		// is the 30-day package at 4.99.
		assertEquals("7-day recording", text(row(packages, 0), R.id.order_day));
		assertEquals(gift.getString(R.string.send_free), text(row(packages, 0), R.id.order_pay));
		assertEquals("30 days", text(row(packages, 1), R.id.order_price));
		assertEquals("4.99", text(row(packages, 1), R.id.order_pay));
		assertEquals(View.GONE, gift.findViewById(R.id.expiration_time).getVisibility());
		ShadowToast.reset();
		choosePlan(gift, 0, 0);
		waitForToast(gift.getString(R.string.get_the_success));
		// After the claim, the list reloads and row 0 shows the price 1.99 instead of the free
		// gift.
		TestSupport.waitFor("the plans again", () -> "1.99".equals(text(row(packages, 0), R.id.order_pay)));
		// 7 days is 604800 seconds from now, within the 5-second tolerance.
		assertEquals(7 * 86400, cloud().planEnd("CL-C2") - now, 5);
		assertEquals(validUntil(gift, "CL-C2"), text(gift.getWindow().getDecorView(), R.id.expiration_time));
		assertEquals(View.VISIBLE, gift.findViewById(R.id.img_vip).getVisibility());
		tap(gift.findViewById(R.id.view_title_left));
		// The gift screen is destroyed by hand so that its close completes before the next service
		// screen opens.
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(gift);

		// WeChat Pay: cancelled by default, no plan; paid only when WeChat approves
		Activity service = service(main, "CL-C1");
		TextView expiry = (TextView) service.findViewById(R.id.expiration_time);
		// Without approval the payment is cancelled: the payment_cancle toast shows, the plan end
		// stays 0, and the expiry line stays hidden.
		buy(service, 1, 0, R.id.wechat_pay, R.string.payment_cancle);
		assertEquals(0, cloud().planEnd("CL-C1"));
		assertEquals(View.GONE, expiry.getVisibility());
		// Arms WeChat approval for the payment that follows.
		IWXAPI.approveNextPaymentForTest();
		buy(service, 1, 0, R.id.wechat_pay, R.string.pay_success);
		// 30 days is 2592000 seconds from now.
		assertEquals(30 * 86400, cloud().planEnd("CL-C1") - now, 5);
		assertEquals(View.VISIBLE, expiry.getVisibility());
		assertEquals(validUntil(service, "CL-C1"), expiry.getText().toString());

		// PayPal likewise; a paid plan extends the running one
		buy(service, 1, 1, R.id.paypal_pay, R.string.payment_cancle);
		// Package 1, plan 1 with PayPal, cancelled first, so the plan end stays at 30 days.
		assertEquals(30 * 86400, cloud().planEnd("CL-C1") - now, 5);
		PaymentActivity.approveNextPaymentForTest("PAY-CL-C1");
		buy(service, 1, 1, R.id.paypal_pay, R.string.pay_success);
		// The paid plan adds 90 days to the running 30, for 120 days in all, that is 10368000
		// seconds past now.
		assertEquals(120 * 86400, cloud().planEnd("CL-C1") - now, 5);
		assertEquals(validUntil(service, "CL-C1"), expiry.getText().toString());

		// the service terms page
		Activity web = tapAndOpen(service, service.findViewById(R.id.service_txt));
		// The terms screen shows the service title and loads the server's serviceTerms page.
		assertEquals(web.getString(R.string.service), text(web.getWindow().getDecorView(), R.id.view_title_text));
		WebView page = (WebView) web.findViewById(R.id.webview_web);
		TestSupport.waitFor("the page", () -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://as.camportal.example/order/serviceTerms", shadowOf(page).getLastLoadedUrl());
	}
}
