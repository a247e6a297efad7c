/*
 * Robolectric tests drive the app's account screens by tapping views, typing text and feeding back
 * activity results, then check toasts, the StringCache preferences and the records of the account
 * server reached through TestSupport.accounts(). Screens are reached through helper chains:
 * loginScreen walks from the launcher through the drawer header to the login screen, while
 * startLoggedIn seeds an account and saved credentials so the splash goes straight to the main
 * screen. A lifecycle listener added before each test keeps the list of created, not yet destroyed
 * activities, which destroyFinished and endProcess use to destroy finished screens and to act out
 * a restarted process. Lost connections are acted out by pointing a proxy port property at a port
 * just closed and restoring it in a finally block.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.text;
import static com.xc.hdscreen.TestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.jpush.JPushHelper;
import com.xc.hdscreen.ui.activity.ChangePswActivity;
import com.xc.hdscreen.ui.activity.CheckVersionActivity;
import com.xc.hdscreen.ui.activity.FindPswLastActivity;
import com.xc.hdscreen.ui.activity.ForgetPswActivity;
import com.xc.hdscreen.ui.activity.LoginActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.RegisterActivity;
import com.xc.hdscreen.ui.activity.SettingActivity;
import com.xc.hdscreen.ui.activity.SuggestionActivity;
import com.xc.hdscreen.ui.activity.UserMessageActivity;
import com.xc.hdscreen.ui.activity.UserMsg_SettingActivity;
import com.xc.hdscreen.utils.StringCache;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import cn.jpush.android.api.JPushInterface;

/** The account jobs: log in, register, passwords, profile, feedback, update, push switch, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/** The app's screens not yet destroyed. */
	private final List<Activity> live = new ArrayList<>();

	/**
	 * Runs before every test, so live gains each activity as it is created and loses it once
	 * destroyed; the other callbacks stay empty because only creation and destruction change the
	 * list.
	 */
	@Before
	public void trackScreens() {
		((Application) TestSupport.app()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity a, Bundle state) {
				live.add(a);
			}

			@Override
			public void onActivityDestroyed(Activity a) {
				live.remove(a);
			}

			@Override
			public void onActivityStarted(Activity a) {
			}

			@Override
			public void onActivityResumed(Activity a) {
			}

			@Override
			public void onActivityPaused(Activity a) {
			}

			@Override
			public void onActivityStopped(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle state) {
			}
		});
	}

	/** Robolectric leaves finished screens alive (and listening); the system destroys them. */
	private void destroyFinished() {
		// The loop walks a copy because callActivityOnDestroy leads to onActivityDestroyed, which
		// removes from live; walking live itself would throw ConcurrentModificationException.
		for (Activity a : new ArrayList<>(live)) {
			// Only screens that called finish() are destroyed; screens still shown stay in live
			// and keep working.
			if (a.isFinishing()) {
				InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
			}
		}
	}

	/** The app's process ends: every screen goes; what the app stored stays. */
	private void endProcess() {
		// Finishing every screen first makes each one pass the isFinishing check in
		// destroyFinished, so all are destroyed, while StringCache and shared preferences are left
		// untouched for the next launch.
		for (Activity a : new ArrayList<>(live)) {
			a.finish();
		}
		destroyFinished();
	}

	/**
	 * The app's own store for login state, saved credentials and tokens; tests seed and read it
	 * under the same keys the app uses.
	 */
	private static StringCache cache() {
		return StringCache.getInstance();
	}

	/** Taps the view and waits for the toast the tap leads to. */
	private static void tapExpectingToast(View v, String toast) throws Exception {
		// Clearing earlier toasts first means a matching toast shown before the tap cannot satisfy
		// the wait; only one shown after this click counts.
		ShadowToast.reset();
		v.performClick();
		TestSupport.waitFor("toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The screen the activity started for a result, taken off both of Robolectric's lists of starts. */
	private static ShadowActivity.IntentForResult startedForResult(Activity a) {
		// Robolectric records a start for result on both the for-result list and the plain list of
		// started intents; the assertion checks that the two entries match by filterEquals
		// (action, data, type, class, categories) and takes the plain one off, so a later
		// nextStarted or open does not find this start again.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertTrue(started.intent.filterEquals(shadowOf(a).getNextStartedActivity()));
		return started;
	}

	/**
	 * Clicks the view, then returns whatever TestSupport.open yields for the screen the click
	 * started from.
	 */
	private static Activity open(Activity from, int viewId) throws Exception {
		from.findViewById(viewId).performClick();
		return TestSupport.open(from);
	}

	/** Launcher, then drawer header, then the setting row of the mine screen: the login screen when logged out. */
	private static Activity loginScreen() throws Exception {
		// The first open gives the mine screen from the drawer header; its setting row opens the
		// login screen only while nobody is logged in, and the assertion fails otherwise.
		Activity login = open(open(TestSupport.startMain(), R.id.head_img_layout), R.id.main_setting);
		assertTrue(login instanceof LoginActivity);
		return login;
	}

	/**
	 * Fills both fields, taps login and waits for the success toast, then returns the screen the
	 * login opened, failing unless it is MainActivity.
	 */
	private static Activity logIn(Activity login, String name, String password) throws Exception {
		type(login, R.id.username, name);
		type(login, R.id.password, password);
		tapExpectingToast(login.findViewById(R.id.login), login.getString(R.string.login_success));
		Activity main = TestSupport.open(login);
		assertTrue(main instanceof MainActivity);
		return main;
	}

	/** A new account, saved as the app's last login, and the splash's auto-login up to the main screen. */
	private static ActivityController<? extends Activity> startLoggedIn(String name, String password) throws Exception {
		// The server account and the cached user_name, password and islogin keys are set before
		// the launch, because the splash reads them to log in by itself.
		TestSupport.accounts().addUser(name, password);
		cache().addCache("user_name", name);
		cache().addCache("password", password);
		cache().saveBooleanPreference("islogin", true);
		// The splash is launched and the intent it started is taken; that intent's component names
		// the next screen.
		Intent next = TestSupport.nextStarted(TestSupport.launch().get());
		// The next screen is built from that intent by class name, and setup takes it through
		// create, start and resume as the system would.
		ActivityController<? extends Activity> main = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
		assertTrue(main.get() instanceof MainActivity);
		return main;
	}

	private static byte[] fetch(String url) throws Exception {
		// Proxy.NO_PROXY keeps the test's own download off the proxy ports that cutOff changes, so
		// the test can still read from the server while the app's traffic is cut.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads in 8 KB chunks until read returns -1 at end of stream; the bytes are compared
			// whole by the callers.
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		}
	}

	private static File pictureFile(String name) throws Exception {
		File f = new File(TestSupport.app().getCacheDir(), name);
		// A 240x180 bitmap in one solid colour; PNG is lossless, so the quality value of 100 has
		// no effect on the bytes.
		Bitmap b = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	@Test
	public void loginWithPassword() throws Exception {
		TestSupport.accounts().addUser("lena@example.com", "lena-pass");
		Activity login = loginScreen();
		type(login, R.id.username, "lena@example.com");
		// With only the name filled in, the app answers with the paw_null toast before checking
		// anything else.
		tapExpectingToast(login.findViewById(R.id.login), login.getString(R.string.paw_null));
		type(login, R.id.password, "wrong-pass");
		tapExpectingToast(login.findViewById(R.id.login), "Wrong password");
		// A rejected password must leave the login flag unset.
		assertFalse(cache().getBooleanPreference("islogin"));

		Activity main = logIn(login, "lena@example.com", "lena-pass");
		assertEquals("lena@example.com", text(main, R.id.user_name));
		assertTrue(cache().getBooleanPreference("islogin"));
		// A successful login stores the server's user record as a UserInfo object under userInfo,
		// whose email matches the name typed.
		assertEquals("lena@example.com", ((UserInfo) cache().getBusinessDate("userInfo")).getEmail());
	}

	/** A cancelled Google sign-in, WeChat right after it; the next start logs in with the saved token. */
	@Test
	public void weChatLoginAndAutoLoginWithToken() throws Exception {
		Activity login = loginScreen();
		login.findViewById(R.id.google_login).performClick();
		ShadowActivity.IntentForResult google = startedForResult(login);
		// The test pins the request code the Google button uses for its sign-in screen.
		assertEquals(21, google.requestCode);
		ShadowToast.reset();
		// A cancelled sign-in shows authorized_failed at once, without waiting, since no request
		// is needed.
		shadowOf(login).receiveResult(google.intent, Activity.RESULT_CANCELED, null);
		assertEquals(login.getString(R.string.authorized_failed), ShadowToast.getTextOfLatestToast());

		tapExpectingToast(login.findViewById(R.id.weixin_login), login.getString(R.string.login_success));
		assertTrue(TestSupport.open(login) instanceof MainActivity);
		// The WeChat token saved by the app is the key of the server account, prefixed with wx:.
		String token = cache().queryCache("wechat_token", "");
		assertNotNull(TestSupport.accounts().user("wx:" + token));

		// With every screen gone and the cache kept, the next launch must log in again using the
		// saved token.
		endProcess();
		Activity splash = TestSupport.launch().get();
		assertEquals(MainActivity.class.getName(), TestSupport.nextStarted(splash).getComponent().getClassName());
		TestSupport.waitFor("the splash to close", splash::isFinishing);
		// A second start of the main screen from the splash would be left on the list and fail
		// this check.
		assertNull("main screen opened twice", shadowOf(splash).getNextStartedActivity());
		assertTrue(cache().getBooleanPreference("islogin"));
		// The auto-login must refresh userInfo with the id of the same WeChat account created
		// above.
		assertEquals(TestSupport.accounts().user("wx:" + token).getString("user_id"),
				((UserInfo) cache().getBusinessDate("userInfo")).getUserId());
	}

	@Test
	public void twitterLogin() throws Exception {
		Activity login = loginScreen();
		// Twitter login needs no activity result; the tap alone leads to the success toast, and
		// the account is keyed tw: plus the saved token.
		tapExpectingToast(login.findViewById(R.id.twitter_login), login.getString(R.string.login_success));
		assertTrue(TestSupport.open(login) instanceof MainActivity);
		assertNotNull(TestSupport.accounts().user("tw:" + cache().queryCache("twitter_token", "")));
		assertTrue(cache().getBooleanPreference("islogin"));
	}

	@Test
	public void googleLogin() throws Exception {
		Activity login = loginScreen();
		login.findViewById(R.id.google_login).performClick();
		ShadowActivity.IntentForResult google = startedForResult(login);
		ShadowToast.reset();
		// An OK result with an empty intent is accepted as a sign-in; the login then runs on its
		// own, so the toast is waited for instead of read at once.
		shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, new Intent());
		TestSupport.waitFor("login", () -> login.getString(R.string.login_success).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(TestSupport.open(login) instanceof MainActivity);
		assertNotNull(TestSupport.accounts().user("google:" + cache().queryCache("google_token", "")));
	}

	/** Log out from the drawer, then pick and delete the remembered account on the login screen. */
	@Test
	public void logoutAndLoginHistory() throws Exception {
		TestSupport.accounts().addUser("nina@example.com", "nina-pass");
		Activity main = logIn(loginScreen(), "nina@example.com", "nina-pass");
		// Logging in turns push on; the logout below must stop it again.
		assertFalse(JPushInterface.isPushStopped(TestSupport.app()));

		main.findViewById(R.id.logout).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// The logout button only opens a confirmation dialog; nothing is cleared until sure_logout
		// is tapped.
		confirm.findViewById(R.id.sure_logout).performClick();
		assertFalse(confirm.isShowing());
		assertFalse(cache().getBooleanPreference("islogin"));
		assertEquals("", cache().queryCache("user_name", ""));
		assertTrue(JPushInterface.isPushStopped(TestSupport.app()));
		assertEquals(main.getString(R.string.please_login), text(main, R.id.user_name));
		// A second logout tap finds nobody logged in and shows no_login instead of a dialog.
		tapExpectingToast(main.findViewById(R.id.logout), main.getString(R.string.no_login));

		Activity login = open(open(main, R.id.head_img_layout), R.id.main_setting);
		EditText name = (EditText) login.findViewById(R.id.username);
		// The field needs focus before the text changes, or the history popup is not opened.
		name.requestFocus();
		name.setText("n");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.down_username);
		ListAdapter rows = list.getAdapter();
		// The one remembered account matches the typed "n".
		assertEquals(1, rows.getCount());
		// Picking the row fills both the name and the remembered password.
		rows.getView(0, null, list).performClick();
		assertEquals("nina@example.com", name.getText().toString());
		assertEquals("nina-pass", text(login, R.id.password));

		// Typing "n" again brings the matching row back before its delete button is tapped.
		name.setText("n");
		rows.getView(0, null, list).findViewById(R.id.del).performClick();
		// Deleting the only entry empties the list, closes the popup and clears both the p2pUser
		// history and the saved password.
		assertEquals(0, rows.getCount());
		assertFalse(popup.isShowing());
		assertEquals("", login.getSharedPreferences("p2pUser", 0).getString("history", ""));
		assertEquals("", cache().queryCache("password", ""));
	}

	@Test
	public void registerThenLogIn() throws Exception {
		Activity login = loginScreen();
		Activity register = open(login, R.id.register);
		assertTrue(register instanceof RegisterActivity);
		// The session cookie stored while the register screen opened is what the server ties the
		// captcha to, so the test reads the right captcha for that session.
		String session = cache().queryCache("cookie", "");
		ImageView captcha = (ImageView) register.findViewById(R.id.register_code_img);
		// The captcha image loads in the background; typing before it arrives could send a code
		// for an older session.
		TestSupport.waitFor("the captcha image", () -> captcha.getDrawable() instanceof BitmapDrawable);

		type(register, R.id.register_name, "rex@example.com");
		type(register, R.id.register_psw, "rex-pass1");
		// Passwords that differ are refused with two_psw_same even though name and captcha are
		// valid.
		type(register, R.id.register_sure_psw, "rex-pass2");
		type(register, R.id.register_code, TestSupport.accounts().captchaOf(session));
		tapExpectingToast(register.findViewById(R.id.register_commit), register.getString(R.string.two_psw_same));
		type(register, R.id.register_sure_psw, "rex-pass1");
		tapExpectingToast(register.findViewById(R.id.register_commit), register.getString(R.string.register_success));
		// On success the register screen closes itself, leaving the earlier login screen to log in
		// from.
		assertTrue(register.isFinishing());
		assertNotNull(TestSupport.accounts().user("rex@example.com"));

		Activity main = logIn(login, "rex@example.com", "rex-pass1");
		assertEquals("rex@example.com", text(main, R.id.user_name));
	}

	@Test
	public void resetForgottenPasswordByMail() throws Exception {
		TestSupport.accounts().addUser("rosa@example.com", "old-pass1");
		Activity login = loginScreen();
		Activity forget = open(login, R.id.forget_psw);
		assertTrue(forget instanceof ForgetPswActivity);
		// A mail address without a full domain is refused with mail_error before leaving this
		// screen.
		type(forget, R.id.input_email_find, "rosa@example");
		tapExpectingToast(forget.findViewById(R.id.view_title_right_text), forget.getString(R.string.mail_error));
		type(forget, R.id.input_email_find, "rosa@example.com");
		forget.findViewById(R.id.view_title_right_text).performClick();
		// A valid address moves on to the second step, which shows the address it was given.
		Activity last = TestSupport.open(forget);
		assertTrue(last instanceof FindPswLastActivity);
		assertEquals("rosa@example.com", text(last, R.id.name_mail));

		type(last, R.id.input_new_psw, "new-pass1");
		type(last, R.id.input_sure_psw, "new-pass2");
		tapExpectingToast(last.findViewById(R.id.view_title_right_text), last.getString(R.string.two_psw_same));
		type(last, R.id.input_sure_psw, "new-pass1");
		// The code is the one the server mailed to that address.
		type(last, R.id.input_yzm, TestSupport.accounts().mailCodeOf("rosa@example.com"));
		tapExpectingToast(last.findViewById(R.id.view_title_right_text), "The password has been reset");
		assertTrue(last.isFinishing());

		// The login screen opened at the start is still there and accepts the new password.
		logIn(login, "rosa@example.com", "new-pass1");
	}

	private static Activity profile(Activity main) throws Exception {
		// From the drawer header's mine screen, the about_me row opens the user's profile.
		Activity user = open(open(main, R.id.head_img_layout), R.id.about_me);
		assertTrue(user instanceof UserMessageActivity);
		return user;
	}

	@Test
	public void changePassword() throws Exception {
		Activity profile = profile(startLoggedIn("carla@example.com", "carla-pass").get());
		// with plain http cut off: the passwords travel over TLS only
		String port = cutOff("http.proxyPort");
		// The finally block puts the old port back even when the change fails, so later tests are
		// not cut off.
		try {
			changePasswordAndLogIn(profile);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	private static void changePasswordAndLogIn(Activity profile) throws Exception {
		Activity change = open(profile, R.id.changepsw_rel);
		assertTrue(change instanceof ChangePswActivity);
		// The new and confirming passwords match here, so only the wrong old password can cause
		// the refusal.
		type(change, R.id.input_before_psw, "wrong-pass");
		type(change, R.id.input_new_psw, "carla-new1");
		type(change, R.id.input_sure_psw, "carla-new1");
		tapExpectingToast(change.findViewById(R.id.view_title_right_text), change.getString(R.string.before_psw_wrong));
		type(change, R.id.input_before_psw, "carla-pass");
		change.findViewById(R.id.view_title_right_text).performClick();
		// A successful change sends the user back to the login screen and forgets the saved
		// password.
		Activity login = TestSupport.open(change);
		assertTrue(login instanceof LoginActivity);
		assertEquals("", cache().queryCache("password", ""));
		logIn(login, "carla@example.com", "carla-new1");
	}

	@Test
	public void profileNicknameAndRealName() throws Exception {
		Activity main = startLoggedIn("pia@example.com", "pia-pass").get();
		Activity mine = open(main, R.id.head_img_layout);
		assertEquals("pia@example.com", text(mine, R.id.name_mine));
		Activity user = open(mine, R.id.about_me);
		assertEquals("pia@example.com", text(user, R.id.email_textview));

		Activity editor = open(user, R.id.nickname_rel);
		assertTrue(editor instanceof UserMsg_SettingActivity);
		// A single space counts as empty input and is refused with input_empty.
		type(editor, R.id.usermsg_input, " ");
		tapExpectingToast(editor.findViewById(R.id.view_title_right_text), editor.getString(R.string.input_empty));
		type(editor, R.id.usermsg_input, "Pia");
		editor.findViewById(R.id.view_title_right_text).performClick();
		// The editor closes once the server accepts the name, so the wait covers the request.
		TestSupport.waitFor("the editor to close", editor::isFinishing);
		assertEquals("Pia", text(user, R.id.name_nick));
		// The mine screen further back shows the new nickname too, not just the profile screen.
		assertEquals("Pia", text(mine, R.id.name_mine));

		editor = open(user, R.id.realname_rel);
		type(editor, R.id.usermsg_input, "Pia Park");
		editor.findViewById(R.id.view_title_right_text).performClick();
		TestSupport.waitFor("the editor to close", editor::isFinishing);
		assertEquals("Pia Park", text(user, R.id.name_real));
		// The server record holds both fields, nickname and real_name, after the two edits.
		JSONObject stored = TestSupport.accounts().user("pia@example.com");
		assertEquals("Pia", stored.getString("nickname"));
		assertEquals("Pia Park", stored.getString("real_name"));
	}

	/** A picture file picked, cropped by the host, uploaded; the drawer header shows it on return. */
	@Test
	public void uploadAvatar() throws Exception {
		ActivityController<? extends Activity> main = startLoggedIn("alba@example.com", "alba-pass");
		ImageView header = (ImageView) main.get().findViewById(R.id.head_img);
		// The header has no picture before the upload; the check at the end shows it came from the
		// new avatar.
		assertNull(header.getDrawable());
		Activity user = profile(main.get());
		user.findViewById(R.id.pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_picture).performClick();
		ShadowActivity.IntentForResult pick = startedForResult(user);
		// Choosing a picture asks the system for ACTION_PICK; the picked file then goes to the
		// crop screen unchanged.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picture = Uri.fromFile(pictureFile("alba.png"));
		shadowOf(user).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		ShadowActivity.IntentForResult crop = startedForResult(user);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(picture, crop.intent.getData());
		// The crop screen returns its result as a bitmap in the data extra.
		shadowOf(user).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(130, 110, Bitmap.Config.ARGB_8888)));

		// The upload runs in the background; userIconPath stays empty until the server answers
		// with the picture's address.
		TestSupport.waitFor("the new avatar", () -> !((UserInfo) cache().getBusinessDate("userInfo")).getUserIconPath().isEmpty());
		String url = ((UserInfo) cache().getBusinessDate("userInfo")).getUserIconPath();
		assertEquals(url, TestSupport.accounts().user("alba@example.com").getString("user_img"));
		// Exactly one JPEG is saved in freeipIcon, and its bytes must be what the server now
		// serves from the stored address.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "freeipIcon").listFiles((d, n) -> n.endsWith(".jpeg"));
		assertEquals(1, saved.length);
		assertArrayEquals(Files.readAllBytes(saved[0].toPath()), fetch(url));

		// The drawer header only reloads the avatar when the main screen resumes, hence the pause
		// and resume.
		main.pause().resume();
		TestSupport.waitFor("the avatar in the drawer header", () -> header.getDrawable() != null);
	}

	/** A crop without a picture, a picture folder that takes no file, a connection lost in the upload. */
	@Test
	public void avatarFailuresShowTheFailMessage() throws Exception {
		Activity user = profile(startLoggedIn("ava@example.com", "ava-pass").get());
		String fail = user.getString(R.string.icon_fail);
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(130, 110, Bitmap.Config.ARGB_8888));
		File folder = new File(Environment.getExternalStorageDirectory(), "freeipIcon");
		// Swapping the picture folder for a plain file makes saving the cropped picture fail; the
		// assertion checks the empty folder really was replaced.
		assertTrue(folder.delete() && folder.createNewFile());
		cropAvatar(user, cropped);
		TestSupport.waitForToast(fail);
		// The folder is made a directory again so the next failure comes from its own cause only.
		assertTrue(folder.delete() && folder.mkdir());

		// A crop result whose data extra is null gives no picture to save.
		cropAvatar(user, new Intent().putExtra("data", (Bitmap) null));
		TestSupport.waitForToast(fail);

		// With the https port cut off, the upload itself fails after the picture is saved.
		String port = cutOff("https.proxyPort");
		try {
			cropAvatar(user, cropped);
			TestSupport.waitForToast(fail);
		} finally {
			System.setProperty("https.proxyPort", port);
		}
	}

	/** Points that proxy port at a closed one, as when the network is gone; answers the port to restore. */
	private static String cutOff(String property) throws Exception {
		// Port 0 lets the system pick a free port; the socket closes when the try block ends, so
		// connections to that port are refused. The old value, possibly null, is returned for
		// restoring.
		String before = System.getProperty(property);
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty(property, String.valueOf(closed.getLocalPort()));
		}
		return before;
	}

	private static void cropAvatar(Activity user, Intent cropResult) throws Exception {
		// Clearing toasts first keeps a failure toast from the previous attempt from satisfying
		// the next wait.
		ShadowToast.reset();
		user.findViewById(R.id.pic).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choose_picture).performClick();
		// The pick result goes in first, which makes the screen start the crop; the crop result is
		// then given to that second start.
		shadowOf(user).receiveResult(startedForResult(user).intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(pictureFile("ava.png"))));
		shadowOf(user).receiveResult(startedForResult(user).intent, Activity.RESULT_OK, cropResult);
	}

	/**
	 * The daily dialog of the main screen downloads the APK to the file the code names; the manual
	 * check downloads it as well and rejects it, as it is not signed like the app.
	 */
	@Test
	public void updateDownloads() throws Exception {
		// The server announces version 9.9 so an update is offered; the finally block sets it back
		// to 1.0 for other tests.
		TestSupport.accounts().setVersionName("9.9");
		try {
			Activity main = TestSupport.startMain();
			TestSupport.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Intent install = TestSupport.nextStarted(main);
			// This dialog is remembered so the waits below skip it and find only the dialogs of
			// the manual check.
			Dialog dailyDownload = ShadowDialog.getLatestDialog();
			File apk = new File(Environment.getExternalStorageDirectory(), "p2p/apk/Amiko_Security.apk");
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(Uri.fromFile(apk), install.getData());
			// The file at the fixed path under p2p/apk must be a real zip with the server's
			// version.json entry, proving the download completed.
			try (ZipFile zip = new ZipFile(apk)) {
				assertNotNull(zip.getEntry("version.json"));
			}

			Activity check = open(open(main, R.id.head_img_layout), R.id.version_look);
			assertTrue(check instanceof CheckVersionActivity);
			check.findViewById(R.id.check_version_btn).performClick();
			TestSupport.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
					&& ShadowDialog.getLatestDialog() != dailyDownload);
			ShadowToast.reset();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitFor("the download", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
					&& ShadowDialog.getLatestDialog() != dailyDownload);
			ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
			TestSupport.waitFor("the rejection", () -> check.getString(R.string.upfailed).equals(ShadowToast.getTextOfLatestToast()));
			// A progress at its maximum shows the whole file arrived; the rejection then deletes
			// it and starts no installer.
			assertTrue(download.getMax() > 0);
			assertEquals(download.getMax(), download.getProgress());
			assertFalse(apk.exists());
			assertNull(shadowOf(check).getNextStartedActivity());
		} finally {
			TestSupport.accounts().setVersionName("1.0");
		}
	}

	@Test
	public void feedbackWithAndWithoutPicture() throws Exception {
		// Feedback needs no login; the test starts from the launcher as a visitor.
		Activity mine = open(TestSupport.startMain(), R.id.head_img_layout);
		Activity sugg = open(mine, R.id.suggest);
		assertTrue(sugg instanceof SuggestionActivity);
		type(sugg, R.id.write_down, "fay@example.com");
		// An email alone is refused with content_null, since the message text is still empty.
		tapExpectingToast(sugg.findViewById(R.id.tj), sugg.getString(R.string.content_null));
		type(sugg, R.id.sugg_edit, "The live view stalls");
		tapExpectingToast(sugg.findViewById(R.id.tj), sugg.getString(R.string.send_success));
		assertTrue(sugg.isFinishing());
		// The finished suggestion screen is destroyed before another one opens, so it no longer
		// reacts to what the new one does.
		destroyFinished();

		sugg = open(mine, R.id.suggest);
		sugg.findViewById(R.id.add_img).performClick();
		ShadowActivity.IntentForResult pick = startedForResult(sugg);
		// The picked picture is attached to this second message only.
		shadowOf(sugg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pictureFile("shot.png"))));
		type(sugg, R.id.sugg_edit, "See the picture");
		type(sugg, R.id.write_down, "fay@example.com");
		tapExpectingToast(sugg.findViewById(R.id.tj), sugg.getString(R.string.send_success));

		List<JSONObject> received = TestSupport.accounts().feedback();
		// The two newest feedback entries are these two messages, in the order they were sent.
		JSONObject plain = received.get(received.size() - 2);
		JSONObject withPic = received.get(received.size() - 1);
		assertEquals("The live view stalls", plain.getString("message"));
		// A message sent without a picture stores an empty pic field, while the other's pic is an
		// address the server serves.
		assertEquals("", plain.getString("pic"));
		assertEquals("fay@example.com", plain.getString("email"));
		assertEquals("See the picture", withPic.getString("message"));
		assertTrue(fetch(withPic.getString("pic")).length > 0);
	}

	@Test
	public void pushSwitchInSettings() throws Exception {
		Activity mine = open(startLoggedIn("paul@example.com", "paul-pass").get(), R.id.head_img_layout);
		// Push turns on in the background after the auto-login, hence the wait.
		TestSupport.waitFor("push on", JPushHelper.getInstance()::isOpen);
		Activity settings = open(mine, R.id.main_setting);
		assertTrue(settings instanceof SettingActivity);
		settings.findViewById(R.id.msg_check).performClick();
		// Switching off writes 0 under jpushswitch and stops push at once.
		assertEquals("0", cache().queryCache("jpushswitch", ""));
		assertTrue(JPushInterface.isPushStopped(TestSupport.app()));
		assertFalse(JPushHelper.getInstance().isOpen());
		// A second tap on the same settings screen only shows noti_click and leaves push stopped.
		tapExpectingToast(settings.findViewById(R.id.msg_check), settings.getString(R.string.noti_click));
		assertTrue(JPushInterface.isPushStopped(TestSupport.app()));

		// A freshly opened settings screen can switch push back on, writing 1.
		settings = open(mine, R.id.main_setting);
		settings.findViewById(R.id.msg_check).performClick();
		assertEquals("1", cache().queryCache("jpushswitch", ""));
		assertFalse(JPushInterface.isPushStopped(TestSupport.app()));
		TestSupport.waitFor("push on again", JPushHelper.getInstance()::isOpen);
	}
}
