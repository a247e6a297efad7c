/*
 * Exercises the demo-device grid, the demo player, the device manager's first-run walkthrough and
 * the traffic statistics page under Robolectric, against the test server's DemoApi. That server
 * counts views and can take a demo offline. Helpers open the grid from the menu, find a cell by
 * its name and open its player. playing() reads the player screen's state, and the cover files on
 * external storage show which stream drew the picture. Some steps reach private fields through
 * reflection, to make the calls that a drawn frame or the player would make.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.opengles.GLFrameRenderer;
import com.android.opengles.GLFrameSurface;
import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.ui.activity.DemostrationActivity;
import com.xc.hdscreen.ui.activity.DeviceManagerDemoActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.WebviewActivity;
import com.xc.hdscreen.utils.StringCache;
import com.xc.hdscreen.view.GLPlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import server.DemoApi;

/** Demo devices, the device manager walkthrough and the traffic statistics page. */
@RunWith(RobolectricTestRunner.class)
public class DemoTest {

	private static DemoApi demos() {
		return TestSupport.server().area(DemoApi.class);
	}

	/** Opens the demo page from the menu and waits for the list. */
	private static GridView openDemoList(MainActivity main) throws Exception {
		// The click is followed by an idle so that the demo page exists before the grid is looked
		// up.
		main.findViewById(R.id.demo).performClick();
		idle();
		final GridView grid = (GridView) main.findViewById(R.id.demodevice);
		// The server has three demo devices, so a full count of 3 marks the list as loaded.
		TestSupport.waitFor("the demo list", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		return grid;
	}

	private static View row(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View v = grid.getAdapter().getView(i, null, grid);
			// Cells are matched on their full name text. A missing name fails the test at once
			// instead of returning null.
			if (name.equals(((TextView) v.findViewById(R.id.demodevice_name)).getText().toString())) {
				return v;
			}
		}
		throw new AssertionError("no demo row " + name);
	}

	/** Taps the demo device in the list and returns the screen that opens. */
	private static DemostrationActivity watch(MainActivity main, GridView grid, String name) throws Exception {
		row(grid, name).findViewById(R.id.item_parent).performClick();
		return (DemostrationActivity) TestSupport.open(main);
	}

	private static boolean playing(Activity demo) {
		ViewGroup surface = (ViewGroup) demo.findViewById(R.id.surfaceParent);
		// Playing means one view sits in the surface parent and the spinner is gone. Neither check
		// is enough on its own: a failed start also hides the spinner but leaves no surface.
		return surface.getChildCount() == 1 && demo.findViewById(R.id.vrprogress).getVisibility() == View.GONE;
	}

	private static File cover(String name) {
		// Covers are saved as p2p/demoimg/<name>.jpeg on external storage, with the demo's name
		// used as it is, spaces included.
		return new File(Environment.getExternalStorageDirectory(), "p2p/demoimg/" + name + ".jpeg");
	}

	private static int coverWidth(String name) {
		try {
			// Reads the cover's width with ImageIO. A missing or unreadable file gives width 0, so
			// waits keep polling instead of failing.
			return ImageIO.read(cover(name)).getWidth();
		} catch (Exception e) {
			return 0;
		}
	}

	/** A pull down on the list, as the finger does it. */
	private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
		long t = SystemClock.uptimeMillis();
		// Touch down at y 10, then a move every 40 pixels up to y 800, then up at y 800. The event
		// times are spread over 900 ms, so the layout sees one long downward drag.
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 800; y += 40) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 100, 800, 0));
		// The drag itself must have started the refresh before the listener is called by hand.
		assertTrue(swipe.isRefreshing());
		// The layout reports the refresh when its spinner animation ends, at a drawn frame;
		// Robolectric draws none, so report it as the layout would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		// mListener is a private field of SwipeRefreshLayout, so it is read through reflection.
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	@Test
	public void watchDemoSwitchStreamAndRefreshList() throws Exception {
		// Deleting the cover first makes the width checks wait for a cover written during this
		// run.
		cover("Shop entrance").delete();
		// The server keeps view counts across tests, so the count is read first and later checked
		// as an offset from it.
		int watched = demos().timesWatched("Shop entrance");
		MainActivity main = (MainActivity) TestSupport.startMain();
		GridView grid = openDemoList(main);
		View shop = row(grid, "Shop entrance");
		assertEquals("IPC", ((TextView) shop.findViewById(R.id.device_type)).getText().toString());
		assertEquals(String.valueOf(watched), ((TextView) shop.findViewById(R.id.play_num)).getText().toString());

		final DemostrationActivity demo = watch(main, grid, "Shop entrance");
		TestSupport.waitFor("the demo stream", () -> playing(demo));
		assertTrue(((ViewGroup) demo.findViewById(R.id.surfaceParent)).getChildAt(0) instanceof GLPlayView);
		// The BD (sub) stream plays first; its picture becomes the device's cover.
		TestSupport.waitFor("the BD cover", () -> coverWidth("Shop entrance") == 240);

		// flunt opens the stream choice popup. Choosing hd_resolution relabels the button and
		// plays the HD stream.
		demo.findViewById(R.id.flunt).performClick();
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pop.getContentView().findViewById(R.id.hd_resolution).performClick();
		idle();
		assertEquals(demo.getString(R.string.hd_text), ((TextView) demo.findViewById(R.id.flunt)).getText().toString());
		// The HD picture is 320 wide against 240 for BD, so a cover width of 320 proves it was
		// written from the new stream.
		TestSupport.waitFor("the HD stream", () -> playing(demo) && coverWidth("Shop entrance") == 320);
		// Each stream that plays counts as a view, first BD and then HD, hence two more than
		// before.
		TestSupport.waitFor("both views counted", () -> demos().timesWatched("Shop entrance") == watched + 2);

		demo.onBackPressed();
		idle();
		// Back on the grid, the pull refresh reloads the list from the server so the cell shows
		// the new count.
		pullDown((SwipeRefreshLayout) main.findViewById(R.id.grid_swipe_refresh));
		TestSupport.waitFor("the refreshed list", () -> grid.getAdapter().getCount() == 3 && String.valueOf(watched + 2)
				.equals(((TextView) row(grid, "Shop entrance").findViewById(R.id.play_num)).getText().toString()));
		assertNotNull(row(grid, "Shop entrance").findViewById(R.id.background_img).getBackground());
	}

	@Test
	public void vrDemoModes() throws Exception {
		// The cover is deleted so the VR cover wait can only pass on a file written now.
		cover("Lobby 360").delete();
		MainActivity main = (MainActivity) TestSupport.startMain();
		final DemostrationActivity demo = watch(main, openDemoList(main), "Lobby 360");
		assertEquals(View.VISIBLE, demo.findViewById(R.id.is_vr).getVisibility());
		TestSupport.waitFor("the VR stream", () -> playing(demo));
		ViewGroup surface = (ViewGroup) demo.findViewById(R.id.surfaceParent);
		// The VR demo's surface is a GLFrameSurface, where the plain demo used a GLPlayView.
		assertTrue(surface.getChildAt(0) instanceof GLFrameSurface);
		// The VR demo plays the HD (main) stream into the renderer, which takes the cover from it.
		TestSupport.waitFor("the VR cover", () -> coverWidth("Lobby 360") == 320);

		// Each button's effect is read from the shared renderer's displayMode and eyeMode fields.
		GLFrameRenderer render = GLFrameRenderer.getInstance();
		demo.findViewById(R.id.thang3).performClick();
		assertEquals(3, render.displayMode);
		demo.findViewById(R.id.thang1).performClick();
		assertEquals(0, render.displayMode);
		assertEquals(3, render.eyeMode);
		demo.findViewById(R.id.thang4).performClick();
		assertEquals(2, render.eyeMode);
		// carousel toggles the surface's isRun flag: it is on before the click and off after it.
		assertTrue(((GLFrameSurface) surface.getChildAt(0)).isRun);
		assertEquals(View.VISIBLE, demo.findViewById(R.id.carousel).getVisibility());
		demo.findViewById(R.id.carousel).performClick();
		assertFalse(((GLFrameSurface) surface.getChildAt(0)).isRun);
		demo.findViewById(R.id.status2).performClick();
		// status2 shows the side_hang row and sets display mode 6; shang2 in that row then sets 7.
		assertEquals(View.VISIBLE, demo.findViewById(R.id.side_hang).getVisibility());
		assertEquals(6, render.displayMode);
		demo.findViewById(R.id.shang2).performClick();
		assertEquals(7, render.displayMode);
		// status1 switches back to the top_hang row and resets both modes to 0.
		demo.findViewById(R.id.status1).performClick();
		assertEquals(View.VISIBLE, demo.findViewById(R.id.top_hang).getVisibility());
		assertEquals(0, render.displayMode);
		assertEquals(0, render.eyeMode);

		// Closing VR removes the surface and shows the play button again.
		demo.findViewById(R.id.close_vr).performClick();
		assertEquals(0, surface.getChildCount());
		assertEquals(View.VISIBLE, demo.findViewById(R.id.playDevice).getVisibility());
	}

	/** A refused stream address clears the spinner and lets the user try again; a repeated first-frame report is harmless. */
	@Test
	public void demoFailureAndRepeatedFirstFrame() throws Exception {
		MainActivity main = (MainActivity) TestSupport.startMain();
		GridView grid = openDemoList(main);
		// Offline is switched back in finally, because the server is shared between tests and a
		// failed assertion must not leave Warehouse refusing streams.
		demos().setOffline("Warehouse", true);
		final DemostrationActivity demo;
		try {
			demo = watch(main, grid, "Warehouse");
			// A refused address ends with the spinner gone, the play button shown and no surface,
			// which playing() reads as not playing.
			TestSupport.waitFor("the spinner to clear", () -> demo.findViewById(R.id.vrprogress).getVisibility() == View.GONE);
			assertEquals(View.VISIBLE, demo.findViewById(R.id.playDevice).getVisibility());
			assertEquals(0, ((ViewGroup) demo.findViewById(R.id.surfaceParent)).getChildCount());
		} finally {
			demos().setOffline("Warehouse", false);
		}
		// With the demo online again, the play button retries the stream.
		demo.findViewById(R.id.playDevice).performClick();
		TestSupport.waitFor("the demo stream", () -> playing(demo));

		// The player reports its first frame once more.
		Field f = DemostrationActivity.class.getDeclaredField("handler");
		// handler is private, so it is reached through reflection. The message repeats, after play
		// has begun, one the screen has already handled, and the screen must still be playing
		// afterwards.
		f.setAccessible(true);
		Handler h = (Handler) f.get(demo);
		h.obtainMessage(7650, 1).sendToTarget();
		idle();
		assertTrue(playing(demo));
		// Backs out and idles, so the screen's exit work runs inside this test.
		demo.onBackPressed();
		idle();
	}

	@Test
	public void walkthroughShowsOnceOnFirstDeviceManager() throws Exception {
		MainActivity main = (MainActivity) TestSupport.startMain();
		// With the walkthrough flag unset, the first tap on the device manager starts the
		// walkthrough screen.
		main.findViewById(R.id.dev_manager).performClick();
		idle();
		Activity walk = TestSupport.open(main);
		assertTrue(walk instanceof DeviceManagerDemoActivity);
		// Each step view is visible until it is tapped and hidden after; demo4 then closes the
		// walkthrough.
		for (int step : new int[] {R.id.demo1, R.id.demo2, R.id.demo3}) {
			assertEquals(View.VISIBLE, walk.findViewById(step).getVisibility());
			walk.findViewById(step).performClick();
			assertEquals(View.GONE, walk.findViewById(step).getVisibility());
		}
		walk.findViewById(R.id.demo4).performClick();
		assertTrue(walk.isFinishing());

		main.findViewById(R.id.demo).performClick();
		main.findViewById(R.id.dev_manager).performClick();
		idle();
		// Switching away and back starts no new activity, and isfirststart_1 now records that the
		// walkthrough was seen.
		assertNull(shadowOf(main).peekNextStartedActivity());
		assertTrue(StringCache.getInstance().getBooleanPreference("isfirststart_1"));
	}

	@Test
	public void trafficStatisticsFromMenu() throws Exception {
		MainActivity main = (MainActivity) TestSupport.startMain();
		main.findViewById(R.id.dataStatis).performClick();
		Activity page = TestSupport.open(main);
		assertTrue(page instanceof WebviewActivity);
		final WebView web = (WebView) page.findViewById(R.id.webview_web);
		// Waits for the web view's first load, then fetches the same address over HTTP, since
		// Robolectric's web view renders nothing.
		TestSupport.waitFor("the page address", () -> shadowOf(web).getLastLoadedUrl() != null);
		String url = shadowOf(web).getLastLoadedUrl();
		String html = fetch(url);
		// The page must carry the heading and the value the server serves. The html itself is
		// passed as the failure message.
		assertTrue(html, html.contains("Traffic statistics") && html.contains("9872222849958"));
		// The server checks the signature the address carries (of key, secret and time).
		String forged = fetch(url.replaceAll("time=\\d+", "time=1"));
		// Only the time parameter is replaced, with 1, so the signature no longer matches the time
		// and the server answers code 403.
		assertTrue(forged, forged.contains("\"code\":403"));
	}

	private static String fetch(String url) throws Exception {
		// Reads the body in 4096-byte chunks until read returns no bytes, then decodes it as
		// UTF-8. The stream is closed even if reading fails.
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
