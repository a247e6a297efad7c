/*
 * Shared helpers for the UI tests: they reach the server, save an account for the splash's
 * auto-login, start the launcher activity, and open the screens that activities start. waitFor
 * runs whatever the main looper has due, without moving its clock, and sleeps between passes so
 * the app's network and device threads can answer. rows, row and tapRow read a ListView through
 * its adapter's views, so a row can be found by the text it shows.
 */
package com.xc.hdscreen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.xc.hdscreen.manage.PlatformManager;
import com.xc.hdscreen.utils.StringCache;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.AccountApi;
import server.DeviceApi;
import server.ReplacementServer;

/**
 * Shared steps of the tests: the replacement server, the launcher, and waiting on the main looper
 * while the app's network and device threads answer.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Every accessor goes through start, so the server is running before any area of it is used.
	 */
	public static ReplacementServer server() {
		return ReplacementServer.start();
	}

	public static AccountApi accounts() {
		return server().area(AccountApi.class);
	}

	public static DeviceApi devices() {
		return server().area(DeviceApi.class);
	}

	/** Saves a new account for the splash's auto-login; answers its user id. */
	public static String login(String name) {
		// The same fixed password is stored on the server and in the cache, so the auto-login
		// matches.
		String id = accounts().addUser(name, "pw12345");
		StringCache.getInstance().addCache("user_name", name);
		StringCache.getInstance().addCache("password", "pw12345");
		// With islogin set, the splash logs in with the cached name and password.
		StringCache.getInstance().saveBooleanPreference("islogin", true);
		return id;
	}

	/** Runs what the main looper has due. */
	public static void idle() {
		// Runs only tasks due at the looper's current time, without advancing its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the activity that the manifest's launcher intent names, as the launcher does. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		// The server is started before the launcher activity is built, so the splash can reach it.
		server();
		// Static platform progress of an earlier test would let the splash run through.
		PlatformManager.percent = 0;
		// getLaunchIntentForPackage resolves the activity that the manifest marks as the launcher.
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Starts the app from the launcher and returns the main screen once the splash opens it. */
	public static Activity startMain() throws Exception {
		return open(launch().get());
	}

	/** Opens the screen that the activity started, as the system would, and returns it. */
	public static Activity open(Activity from) throws Exception {
		// The opened screen's controller is not kept, so callers cannot destroy it later.
		Intent next = nextStarted(from);
		Activity opened = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
				.asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return opened;
	}

	/** Runs the main looper until the condition holds, or fails after 40 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The 40 s budget is wall time, because the looper's clock does not move here.
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			// Sleeping between passes lets worker threads post results for the next idle.
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the activity to start another one and returns that intent. */
	public static Intent nextStarted(final Activity activity) throws Exception {
		waitFor("a started activity", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only peeked while waiting, so the intent stays queued until it is taken below.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		// This takes the intent off the queue, so a second call waits for a newer start.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The texts of the list's rows (a row: its visible texts joined by spaces). */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			// A null convertView makes the adapter build a new row view for each position.
			texts(list.getAdapter().getView(i, null, list), sb);
			rows.add(sb.toString().trim());
		}
		return rows;
	}

	/** The position of the row whose texts start with text. */
	public static int row(ListView list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			// A prefix match is enough, and the first matching row wins when several match.
			if (rows.get(i).startsWith(text)) {
				return i;
			}
		}
		// The failure lists every row text, so the message shows what the list held.
		throw new AssertionError("no row " + text + " in " + rows);
	}

	/** Taps the row that shows the text (a group or device row expands). */
	public static void tapRow(ListView list, String text) {
		int i = row(list, text);
		// The row index is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		idle();
	}

	public static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void waitForToast(String text) throws Exception {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void texts(View v, StringBuilder sb) {
		// Any visibility other than VISIBLE skips the view and all its children.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// A TextView with text adds it, while an empty TextView adds nothing. Only ViewGroups are
		// walked for children.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append(' ');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}
}
