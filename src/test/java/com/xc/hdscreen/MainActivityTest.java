/*
 * Robolectric tests cover the main screen: the drawer with its menu fragment, the content frame
 * that each menu entry fills, a launch of every app activity in the manifest, and the update check
 * against the version the account server reports. Most tests start through TestSupport.startMain()
 * and read state from the StringCache singleton. everyActivityOpens first collects the intents
 * that each screen's own static starter builds, then launches every manifest activity with the
 * matching intent and lists the ones that did not stay open.
 */
package com.xc.hdscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.annotation.Node;
import com.xc.hdscreen.annotation.TreeHelper;
import com.xc.hdscreen.bean.CloudVideoBean;
import com.xc.hdscreen.bean.DeviceNode;
import com.xc.hdscreen.bean.EqupInfo;
import com.xc.hdscreen.bean.EventMsg;
import com.xc.hdscreen.bean.LocalDevice;
import com.xc.hdscreen.bean.UserInfo;
import com.xc.hdscreen.base.Action;
import com.xc.hdscreen.base.BaseActivity;
import com.xc.hdscreen.ui.activity.ChannelListActivity;
import com.xc.hdscreen.ui.activity.CloudVideoPlayActivity;
import com.xc.hdscreen.ui.activity.DeviceDetailsActivity;
import com.xc.hdscreen.ui.activity.EventDetailActivity;
import com.xc.hdscreen.ui.activity.EventGroupActivity;
import com.xc.hdscreen.ui.activity.LocalePlayerActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.ui.activity.SNLoginActivity;
import com.xc.hdscreen.ui.activity.VRPlayerActivity;
import com.xc.hdscreen.ui.fragment.DemoFragment;
import com.xc.hdscreen.ui.fragment.DeviceManagerFragment;
import com.xc.hdscreen.ui.fragment.DirectFragment;
import com.xc.hdscreen.ui.fragment.ImageFragment;
import com.xc.hdscreen.ui.fragment.MainMenuFragment;
import com.xc.hdscreen.ui.fragment.PanoramicVRFragment;
import com.xc.hdscreen.ui.fragment.PlaybackFragment;
import com.xc.hdscreen.ui.fragment.PrewVideoFragment;
import com.xc.hdscreen.ui.fragment.SnLoginFragment;
import com.xc.hdscreen.utils.StringCache;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The main screen: drawer menu over the content pages, every screen of the tree, update check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Reads the user name shown in the drawer header, which tells whether a user is logged in.
	 */
	private static String headerName(Activity main) {
		return ((TextView) main.findViewById(R.id.user_name)).getText().toString();
	}

	@Test
	public void startShowsMenuAndLivePreviewLoggedOut() throws Exception {
		Activity main = TestSupport.startMain();
		assertTrue(main instanceof MainActivity);
		assertNotNull(main.findViewById(R.id.drawerlayout));
		assertTrue(((MainActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_menu_fragment) instanceof MainMenuFragment);
		assertTrue(((MainActivity) main).getContentFragment() instanceof PrewVideoFragment);
		// While logged out, the header shows the please_login text instead of a name.
		assertEquals(main.getString(R.string.please_login), headerName(main));
	}

	/** Every page of the menu shows in the content frame. */
	@Test
	public void everyContentPageShows() throws Exception {
		MainActivity main = (MainActivity) TestSupport.startMain();
		// HashMap iteration order is unspecified, so pages are clicked in an arbitrary order, and
		// each click must replace whatever page came before it.
		Map<Integer, Class<?>> pages = new HashMap<>();
		pages.put(R.id.playback, PlaybackFragment.class);
		pages.put(R.id.dev_manager, DeviceManagerFragment.class);
		pages.put(R.id.direct, DirectFragment.class);
		pages.put(R.id.img_manager, ImageFragment.class);
		pages.put(R.id.vr, PanoramicVRFragment.class);
		pages.put(R.id.serial_login, SnLoginFragment.class);
		pages.put(R.id.demo, DemoFragment.class);
		pages.put(R.id.prew_video, PrewVideoFragment.class);
		for (Map.Entry<Integer, Class<?>> page : pages.entrySet()) {
			main.findViewById(page.getKey()).performClick();
			// Idling the main looper lets the fragment transaction commit before
			// getContentFragment() is read.
			shadowOf(Looper.getMainLooper()).idle();
			Fragment shown = main.getContentFragment();
			assertEquals(page.getValue(), shown.getClass());
			assertTrue(shown.isVisible());
		}
		assertFalse(main.isFinishing());
	}

	/** Every activity of the manifest opens, with the extras that its own starter passes. */
	@Test
	public void everyActivityOpens() throws Exception {
		TestSupport.server();
		// This plain host activity only records the intents the static starters send; none of them
		// is launched here.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		EqupInfo device = EqupInfo.parse(new JSONObject("{\"device_id\":\"D100\",\"device_name\":\"Door\",\"device_model\":\"1000\",\"if_online\":\"1\"}"));
		DeviceNode group = new DeviceNode(1, 0, "Home");
		DeviceNode node = new DeviceNode(2, 1, "Door");
		node.setType(1);
		node.setDeviceInfo(device);
		// The tree is sorted from parent id 0, so the "Home" group comes first and index 1 holds
		// the "Door" device node, which carries the parsed device info.
		List<Node> nodes = TreeHelper.getSortedNodes(Arrays.asList(group, node), 0);
		LocalDevice local = LocalDevice.parse(new JSONObject("{\"device_id\":\"D100\",\"dev_local_ip\":\"10.0.0.5\",\"dev_local_port\":80}"));
		// A saved user and a set login flag are put in place for screens that rely on a logged-in
		// user.
		StringCache.getInstance().saveBusinessDate("userInfo", new UserInfo());
		StringCache.getInstance().saveBooleanPreference("islogin", true);

		Map<String, Intent> started = new HashMap<>();
		DeviceDetailsActivity.startDeviceDetailsActivity(host, nodes.get(1));
		ChannelListActivity.startChannelListActivity(host, nodes.get(1), 1);
		CloudVideoPlayActivity.startCouldVideoPlayActivity(host, CloudVideoBean.parse(new JSONObject("{\"vl_id\":\"1\",\"device_id\":\"D100\",\"create_time\":\"1600000000\",\"video_url\":\"http://cloud.example/v.mp4\"}")));
		EventDetailActivity.start(host, EventMsg.parse(new JSONObject("{\"am_id\":\"7\",\"device_id\":\"D100\",\"create_time\":\"1600000000000\",\"pic\":\"\"}")));
		EventGroupActivity.start(host, "D100");
		VRPlayerActivity.startVRPlayerActivity(host, local);
		SNLoginActivity.startSNLoginActivity(host, device);
		LocalePlayerActivity.startLocalePlayerActivity(host, local);
		Action.startServiceActivity(host, device);
		Action.startCloudVideoActivity(host, "D100");
		Intent i;
		// Drains every recorded start, keyed by class name; if one class were started twice, the
		// later intent would replace the earlier one.
		while ((i = shadowOf(host).getNextStartedActivity()) != null) {
			started.put(i.getComponent().getClassName(), i);
		}
		// No starter for ChooseGroupActivity is called above, so its intent and extras are built
		// by hand.
		Intent chooseGroup = new Intent(host, com.xc.hdscreen.ui.activity.ChooseGroupActivity.class);
		chooseGroup.putExtra("group_edit_only", true);
		chooseGroup.putExtra("deviceid", "D100");
		chooseGroup.putExtra("devicename", "Door");
		started.put(chooseGroup.getComponent().getClassName(), chooseGroup);

		List<String> failed = new ArrayList<>();
		ActivityInfo[] activities = TestSupport.app().getPackageManager()
				.getPackageInfo(TestSupport.app().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		for (ActivityInfo info : activities) {
			// Skips activities in the manifest that come from libraries rather than from the app's
			// own package.
			if (!info.name.startsWith("com.xc.hdscreen")) {
				continue;
			}
			Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
			// Screens with no collected intent get a bare intent with no extras.
			Intent intent = started.containsKey(info.name) ? started.get(info.name) : new Intent(host, cls);
			Activity a = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			// A screen counts as failed if it is already finishing after setup and a looper idle,
			// or if it does not extend BaseActivity.
			if (a.isFinishing() || !(a instanceof BaseActivity)) {
				failed.add(info.name);
			}
		}
		// Comparing against an empty list reports every failed screen name in one message.
		assertEquals("screens that did not open", new ArrayList<String>(), failed);
	}

	@Test
	public void dailyUpdateCheckOffersNewerVersion() throws Exception {
		// The server reports a version name higher than the app's, so the check shows an
		// AlertDialog.
		TestSupport.accounts().setVersionName("9.9");
		TestSupport.startMain();
		TestSupport.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// Sets the reported version back to "1.0", the value the quiet test also uses.
		TestSupport.accounts().setVersionName("1.0");
	}

	@Test
	public void dailyUpdateCheckQuietOnSameVersion() throws Exception {
		TestSupport.accounts().setVersionName("1.0");
		TestSupport.startMain();
		// A non-empty "checkVersion" entry shows that the check has run, so the missing dialog is
		// not just a check that has not happened yet.
		TestSupport.waitFor("the check to be saved",
				() -> !StringCache.getInstance().queryCache("checkVersion", "").isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
