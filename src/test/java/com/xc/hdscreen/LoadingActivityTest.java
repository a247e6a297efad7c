/*
 * Robolectric tests launch the splash screen and check which screen it starts next and what login
 * state the StringCache singleton holds afterwards. Each test first seeds the account server
 * through TestSupport.accounts() and the saved credentials through saveLogin, because the splash
 * reads both when it starts. It then asserts on the started intent, the main screen's header and
 * the cache keys "user_name", "password" and "islogin".
 */
package com.xc.hdscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.ui.activity.LoadingActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.utils.StringCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The splash: server lookup, auto-login with the saved account, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoadingActivityTest {

	/**
	 * Writes the three cache keys the splash reads for auto-login, so it has to run before
	 * launch() or startMain().
	 */
	private static void saveLogin(String name, String password) {
		StringCache.getInstance().addCache("user_name", name);
		StringCache.getInstance().addCache("password", password);
		StringCache.getInstance().saveBooleanPreference("islogin", true);
	}

	@Test
	public void startWithoutLoginOpensMain() throws Exception {
		Activity splash = TestSupport.launch().get();
		assertTrue(splash instanceof LoadingActivity);
		Intent next = TestSupport.nextStarted(splash);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// With no saved account the flag stays false, so the splash goes straight on without
		// logging in.
		assertFalse(StringCache.getInstance().getBooleanPreference("islogin"));
	}

	@Test
	public void splashLeftAndResumedStillOpensMain() throws Exception {
		ActivityController<? extends Activity> controller = TestSupport.launch();
		ProgressBar bar = (ProgressBar) controller.get().findViewById(R.id.loading_progress);
		// Waiting until the bar reaches at least 20 makes the pause and resume land while loading
		// is still in progress, and the splash must still reach MainActivity from there.
		TestSupport.waitFor("the bar to move on", () -> bar.getProgress() >= 20);
		controller.pause().resume();
		Intent next = TestSupport.nextStarted(controller.get());
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void autoLoginWithSavedAccount() throws Exception {
		TestSupport.accounts().addUser("ann@example.com", "secret1");
		saveLogin("ann@example.com", "secret1");
		// The header and the cached userInfo only carry the saved name if auto-login succeeded
		// against the account added above.
		Activity main = TestSupport.startMain();
		assertTrue(main instanceof MainActivity);
		assertEquals("ann@example.com", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
		UserInfo info = (UserInfo) StringCache.getInstance().getBusinessDate("userInfo");
		assertEquals("ann@example.com", info.getEmail());
		assertTrue(StringCache.getInstance().getBooleanPreference("islogin"));
		// After a successful login the saved password is kept as it was.
		assertEquals("secret1", StringCache.getInstance().queryCache("password", ""));
	}

	@Test
	public void wrongSavedPasswordClearsLogin() throws Exception {
		TestSupport.accounts().addUser("bob@example.com", "right-one");
		// The saved password differs from the one on the server, so auto-login fails.
		saveLogin("bob@example.com", "wrong-one");
		Activity splash = TestSupport.launch().get();
		Intent next = TestSupport.nextStarted(splash);
		// The failure still leads to MainActivity, but the flag, name and password are reset, and
		// the two strings come back as the "" default.
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(StringCache.getInstance().getBooleanPreference("islogin"));
		assertEquals("", StringCache.getInstance().queryCache("user_name", ""));
		assertEquals("", StringCache.getInstance().queryCache("password", ""));
	}
}
