/*
 * Exercises the local album and the downloaded cloud videos. Files are seeded under external
 * storage and rows are seeded in the image table the way the player leaves them. The tests then
 * open the album from the main screen or from Mine and check day grouping, order, viewing, playing
 * and deleting. Deletes are verified on screen, on disk and in the database, and the rescan or
 * reload that follows is awaited with TestSupport.waitFor or run with idle.
 */
package com.xc.hdscreen;

import static com.xc.hdscreen.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xc.hdscreen.amiko.R;
import com.xc.hdscreen.bean.ImageInfo;
import com.xc.hdscreen.db.DAO;
import com.xc.hdscreen.manage.LocaleFileManager;
import com.xc.hdscreen.ui.activity.DownLoadActivity;
import com.xc.hdscreen.ui.activity.ImageActivity;
import com.xc.hdscreen.ui.activity.ImageBrowseActivity;
import com.xc.hdscreen.ui.activity.MainActivity;
import com.xc.hdscreen.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The local album (snapshots and recordings by day) and the downloaded cloud videos. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

	private static File ext(String path) {
		// Paths are relative to the external storage directory, the same root the album scans.
		return new File(Environment.getExternalStorageDirectory(), path);
	}

	private static void write(File f) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		// The content is three arbitrary bytes; only the files' existence and names matter to the
		// screens.
		out.write(new byte[] { 1, 2, 3 });
		out.close();
	}

	/** A snapshot or recording as the player leaves it: the files and the row in the image table. */
	private static void seed(String name, String device) throws Exception {
		write(ext("p2p/image/" + name + ".jpeg"));
		// A name starting with "thum" marks a recording: it needs a thumbnail image plus mp4 and
		// h264 files. Any other name gets the image only.
		if (name.startsWith("thum")) {
			write(ext("p2p/video/" + name + ".mp4"));
			write(ext("p2p/h264/" + name + ".h264"));
		}
		ImageInfo info = new ImageInfo();
		info.setTag(name.startsWith("thum") ? "thum" : "img");
		info.setCurrUser("");
		info.setdId("D100");
		// The whole name is stored as the time, which is what rows() matches on and from which the
		// screens read the day and the clock time.
		info.setTime(name);
		info.setdName(device);
		DAO dao = new DAO(TestSupport.app());
		dao.addImage(info);
		// Each helper opens and closes its own DAO, so no database handle is held across steps.
		dao.closeDB();
	}

	private static int rows(String name) {
		DAO dao = new DAO(TestSupport.app());
		int n = 0;
		for (ImageInfo i : dao.selectAllImage()) {
			// Counts rows whose time equals the name exactly: 0 after a delete, and more than 1 if
			// the same name was seeded twice.
			n += i.getTime().equals(name) ? 1 : 0;
		}
		dao.closeDB();
		return n;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The day rows of the album list, newest first, once the scan has filled it. */
	private static List<View> days(View screen, final int count) throws Exception {
		final ListView list = (ListView) screen.findViewById(R.id.album_lv);
		// The first laid-out child is not a day row, so count days need count + 1 children and the
		// day rows start at index 1.
		TestSupport.waitFor(count + " day rows", () -> list.getVisibility() == View.VISIBLE
				&& list.getAdapter() != null && list.getChildCount() == count + 1);
		List<View> days = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			days.add(list.getChildAt(i));
		}
		return days;
	}

	private static AdapterView<?> grid(View day) {
		return (AdapterView<?>) day.findViewById(R.id.image_video_details_gv);
	}

	private static void tap(AdapterView<?> grid, int position) {
		// Passes the position as the item id as well and then runs queued tasks so the click's
		// effects settle.
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	private static MainActivity album() throws Exception {
		MainActivity main = (MainActivity) TestSupport.startMain();
		// img_manager switches the main screen's content fragment to the album.
		main.findViewById(R.id.img_manager).performClick();
		idle();
		return main;
	}

	/** Opens a row of the "mine" screen, reached from the avatar in the menu. */
	private static Activity mine(int row) throws Exception {
		Activity main = TestSupport.startMain();
		main.findViewById(R.id.head_img_layout).performClick();
		Activity mine = TestSupport.open(main);
		mine.findViewById(row).performClick();
		return TestSupport.open(mine);
	}

	private static void assertTinted(View cell) {
		// A chosen cell has its picture tinted with group_selector in SRC_ATOP mode and shows its
		// select image.
		PorterDuffColorFilter tint = new PorterDuffColorFilter(
				ContextCompat.getColor(TestSupport.app(), R.color.group_selector), PorterDuff.Mode.SRC_ATOP);
		assertEquals(tint, ((ImageView) cell.findViewById(R.id.grid_image)).getColorFilter());
		assertEquals(View.VISIBLE, cell.findViewById(R.id.select_img).getVisibility());
	}

	@Test
	public void browseByDay() throws Exception {
		seed("img_2024-05-01!10,20,30", "Door");
		seed("img_2024-05-02!08,00,00", "Door");
		seed("thum_2024-05-02!09,00,00", "Yard");
		seed("img_2024-05-03!07,00,00", "Gone");
		// The row stays but its image file is gone, so that entry is not shown and only two day
		// rows appear.
		ext("p2p/image/img_2024-05-03!07,00,00.jpeg").delete();
		View screen = album().getContentFragment().getView();
		List<View> days = days(screen, 2);
		assertEquals("2024-05-02", text(days.get(0), R.id.album_date_neme));
		assertEquals("2024-05-01", text(days.get(1), R.id.album_date_neme));
		// Within a day the newest entry is first: the 09:00:00 recording before the 08:00:00
		// picture. The clock time comes from the part after '!' with the commas shown as colons.
		View rec = grid(days.get(0)).getChildAt(0);
		assertEquals("Yard", text(rec, R.id.image_name));
		assertEquals("09:00:00", text(rec, R.id.media_time));
		assertEquals(View.VISIBLE, rec.findViewById(R.id.play_img).getVisibility());
		View pic = grid(days.get(0)).getChildAt(1);
		assertEquals("08:00:00", text(pic, R.id.media_time));
		assertEquals(View.GONE, pic.findViewById(R.id.play_img).getVisibility());
		assertEquals(1, grid(days.get(1)).getChildCount());
		assertEquals(View.GONE, screen.findViewById(R.id.no_img_and_video).getVisibility());
	}

	@Test
	public void openPictureSwipeAndDelete() throws Exception {
		seed("thum_2024-05-03!12,00,00", "Door");
		seed("img_2024-05-03!11,00,00", "Door");
		seed("img_2024-05-03!10,00,00", "Door");
		MainActivity main = album();
		// Position 0 is the recording, so position 1 is the 11:00 picture. The browser shows "1/2"
		// because only the two pictures are pages.
		tap(grid(days(main.getContentFragment().getView(), 1).get(0)), 1);
		final Activity browse = TestSupport.open(main);
		assertTrue(browse instanceof ImageBrowseActivity);
		assertEquals("1/2", text(browse.getWindow().getDecorView(), R.id.hint));
		((ViewPager) browse.findViewById(R.id.viewPager)).setCurrentItem(1);
		assertEquals("2/2", text(browse.getWindow().getDecorView(), R.id.hint));
		// Deleting page 2, the 10:00 picture, removes its file and its row and leaves a single
		// page.
		browse.findViewById(R.id.delete).performClick();
		TestSupport.waitFor("the page to go", () -> "1/1".equals(text(browse.getWindow().getDecorView(), R.id.hint)));
		assertFalse(ext("p2p/image/img_2024-05-03!10,00,00.jpeg").exists());
		assertEquals(0, rows("img_2024-05-03!10,00,00"));
		assertEquals(1, rows("img_2024-05-03!11,00,00"));
		assertEquals(1, ((ViewPager) browse.findViewById(R.id.viewPager)).getAdapter().getCount());
	}

	@Test
	public void selectSeveralAndDelete() throws Exception {
		seed("thum_2024-05-04!12,00,00", "Door");
		seed("img_2024-05-04!11,00,00", "Door");
		seed("img_2024-05-04!10,00,00", "Door");
		Activity album = mine(R.id.img_set);
		assertTrue(album instanceof ImageActivity);
		View screen = album.getWindow().getDecorView();
		days(screen, 1);
		// The title's right text switches the album into edit mode, which shows the bottom bar.
		screen.findViewById(R.id.view_title_right_text).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.image_bottom_ll).getVisibility());
		screen.findViewById(R.id.delete_btn).performClick();
		assertEquals(album.getString(R.string.select_photos), ShadowToast.getTextOfLatestToast());
		AdapterView<?> grid = grid(days(screen, 1).get(0));
		// Choosing positions 0 and 1 selects the recording and the 11:00 picture, leaving the
		// 10:00 picture.
		tap(grid, 0);
		tap(grid, 1);
		assertTinted(grid.getChildAt(0));
		screen.findViewById(R.id.delete_btn).performClick();
		final ListView list = (ListView) screen.findViewById(R.id.album_lv);
		// After the rescan there is one day row with one cell: 2 children, the leading non-day
		// child plus the day.
		TestSupport.waitFor("the rescan", () -> list.getChildCount() == 2 && grid(list.getChildAt(1)).getChildCount() == 1);
		// A deleted recording loses all three of its files, not only the thumbnail.
		for (String gone : new String[] { "p2p/image/thum_2024-05-04!12,00,00.jpeg", "p2p/video/thum_2024-05-04!12,00,00.mp4",
				"p2p/h264/thum_2024-05-04!12,00,00.h264", "p2p/image/img_2024-05-04!11,00,00.jpeg" }) {
			assertFalse(gone, ext(gone).exists());
		}
		assertEquals(0, rows("thum_2024-05-04!12,00,00") + rows("img_2024-05-04!11,00,00"));
		assertTrue(ext("p2p/image/img_2024-05-04!10,00,00.jpeg").exists());
		assertEquals(View.GONE, screen.findViewById(R.id.image_bottom_ll).getVisibility());
	}

	@Test
	public void playLocalRecording() throws Exception {
		seed("thum_2024-05-05!12,00,00", "Door");
		MainActivity main = album();
		tap(grid(days(main.getContentFragment().getView(), 1).get(0)), 0);
		// A recording opens an external player through ACTION_VIEW with type video/mp4 on the mp4
		// file, not the thumbnail.
		Intent play = TestSupport.nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		assertEquals(ext("p2p/video/thum_2024-05-05!12,00,00.mp4").getPath(), play.getData().getPath());
	}

	/** An empty album shows the placeholder; a snapshot taken meanwhile shows on return through the menu. */
	@Test
	public void emptyAlbumThenReturnThroughMenu() throws Exception {
		MainActivity main = album();
		View screen = main.getContentFragment().getView();
		TestSupport.waitFor("the placeholder", () -> screen.findViewById(R.id.no_img_and_video).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.album_lv).getVisibility());
		// With nothing to edit, the title's edit text is invisible.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.view_title_right_text).getVisibility());
		// Leaving the album through prew_video and returning through img_manager makes the album
		// scan again and pick up the new snapshot.
		main.findViewById(R.id.prew_video).performClick();
		idle();
		seed("img_2024-05-06!12,00,00", "Door");
		main.findViewById(R.id.img_manager).performClick();
		idle();
		assertEquals("2024-05-06", text(days(screen, 1).get(0), R.id.album_date_neme));
		assertEquals(View.GONE, screen.findViewById(R.id.no_img_and_video).getVisibility());
	}

	/** Downloads list newest first, also after a delete: the times run with the folder's own order, so a list left in it shows oldest first. */
	@Test
	public void listPlayAndDeleteDownloads() throws Exception {
		// Download names are "<device>#<number>"; the screen splits them on '#' into the name and
		// the value for the time.
		for (String name : new String[] { "D100#1714557600", "D200#1714644000", "D300#1714730400" }) {
			write(ext("p2p/cloudvideo/" + name + ".mp4"));
		}
		// listFiles order is unspecified, so modification times follow that order: k = 0, 1, 2
		// gives 1000000000000, 1100000000000 and 1200000000000 ms. listed[2] is therefore the
		// newest whatever its name.
		File[] listed = ext("p2p/cloudvideo").listFiles();
		for (int k = 0; k < listed.length; k++) {
			listed[k].setLastModified(1000000000000L + k * 100000000L);
		}
		final Activity downloads = mine(R.id.download);
		assertTrue(downloads instanceof DownLoadActivity);
		idle();
		final ViewGroup grid = (ViewGroup) downloads.findViewById(R.id.download_video_gv);
		assertEquals(3, grid.getChildCount());
		// The newest file's device part should be the first cell's name, and FileUtil.timedate of
		// its number should be the first cell's time.
		String[] newest = listed[2].getName().replace(".mp4", "").split("#");
		assertEquals(newest[0], text(grid.getChildAt(0), R.id.image_name));
		assertEquals(FileUtil.timedate(newest[1]), text(grid.getChildAt(0), R.id.media_time));

		grid.getChildAt(0).findViewById(R.id.video_ll).performClick();
		Intent play = TestSupport.nextStarted(downloads);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("video/mp4", play.getType());
		assertEquals(listed[2].getPath(), play.getData().getPath());

		downloads.findViewById(R.id.view_title_right_text).performClick();
		downloads.findViewById(R.id.delete_btn).performClick();
		assertEquals(downloads.getString(R.string.select_videos), ShadowToast.getTextOfLatestToast());
		// In edit mode a tap on video_ll chooses the cell instead of playing it.
		grid.getChildAt(0).findViewById(R.id.video_ll).performClick();
		idle();
		assertTinted(grid.getChildAt(0));
		downloads.findViewById(R.id.delete_btn).performClick();
		TestSupport.waitFor("the reload", () -> grid.getChildCount() == 2);
		assertFalse(listed[2].exists());
		// After the reload the remaining files still list newest first, listed[1] then listed[0].
		assertEquals(listed[1].getName().split("#")[0], text(grid.getChildAt(0), R.id.image_name));
		assertEquals(listed[0].getName().split("#")[0], text(grid.getChildAt(1), R.id.image_name));

		// The delete ended edit mode, so it is entered again before choosing both remaining cells.
		downloads.findViewById(R.id.view_title_right_text).performClick();
		grid.getChildAt(0).findViewById(R.id.video_ll).performClick();
		grid.getChildAt(1).findViewById(R.id.video_ll).performClick();
		downloads.findViewById(R.id.delete_btn).performClick();
		// Deleting the last downloads shows the no_download_tip placeholder.
		TestSupport.waitFor("the empty tip", () -> downloads.findViewById(R.id.no_download_tip).getVisibility() == View.VISIBLE);
	}

	/** After a login the menu shows the saved avatar file. */
	@Test
	public void loginShowsSavedAvatar() throws Exception {
		TestSupport.accounts().addUser("ada@example.com", "ada-pass");
		Activity main = TestSupport.startMain();
		// The avatar file is written at the path LocaleFileManager gives, before the login that
		// should show it.
		File icon = LocaleFileManager.getInstance().getIcon();
		write(icon);
		main.findViewById(R.id.head_img_layout).performClick();
		Activity mine = TestSupport.open(main);
		mine.findViewById(R.id.main_setting).performClick();
		Activity login = TestSupport.open(mine);
		((EditText) login.findViewById(R.id.username)).setText("ada@example.com");
		((EditText) login.findViewById(R.id.password)).setText("ada-pass");
		login.findViewById(R.id.login).performClick();
		final ImageView avatar = (ImageView) main.findViewById(R.id.head_img);
		TestSupport.waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap() != null);
		// The bitmap must have been decoded from that exact file path.
		assertEquals(icon.getAbsolutePath(), shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getCreatedFromPath());
	}
}
