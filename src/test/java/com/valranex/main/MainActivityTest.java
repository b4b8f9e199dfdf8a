/*
 * Runs MainActivity under Robolectric with native graphics over a ROM directory holding b.gba,
 * a.gba, c.zip and notes.txt. Rows are found by walking the RecyclerView for card views and
 * matching their title text. Images are judged by pixel colour, and settings take effect after a
 * pause/stop/restart/start/resume cycle. Clicks are read back as started intents with request
 * codes, and the results of GameStartActivity and FileDecActivity are fed back with receiveResult
 * to watch the list update. notes.txt never appears among the titles.
 */
package com.valranex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.valranex.FileDecActivity;
import com.valranex.GameSaveManager;
import com.valranex.GameStartActivity;
import com.valranex.preference.SettingsActivity;
import com.valranex.utility.PlatformConfig;
import com.vmgba.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game list screen: its start, rows, open, row menu and results. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	private File romDir;
	private GameSaveManager store;

	@Before
	public void setUp() throws Exception {
		romDir = new File(PlatformConfig.getRomDirectory());
		romDir.mkdirs();
		// Three bytes are enough for files that are only listed, not opened.
		for (String name : new String[] {"b.gba", "a.gba", "c.zip", "notes.txt"}) {
			Files.write(new File(romDir, name).toPath(), new byte[] {1, 2, 3});
		}
		store = new GameSaveManager(RuntimeEnvironment.getApplication());
	}

	/**
	 * Kept so a test can take the same activity through a restart after changing a setting.
	 */
	private ActivityController<MainActivity> controller;

	private MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return controller.get();
	}

	private static Bitmap solid(int color) {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * Depth-first in child order, so the views come out in the order the list lays them out.
	 */
	private static void collect(View view, int id, List<View> out) {
		if (view.getId() == id) out.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, out);
		}
	}

	/**
	 * Idles first so pending binds have run. Returns the row itself for R.id.cardView or the child
	 * with the given id, and null if no row has that title.
	 */
	private static View find(Activity activity, int id, String title) {
		shadowOf(Looper.getMainLooper()).idle();
		List<View> rows = new ArrayList<>();
		collect(activity.findViewById(R.id.recyclerView), R.id.cardView, rows);
		for (View row : rows) {
			if (((TextView) row.findViewById(R.id.cardArticleTitle)).getText().toString().equals(title)) {
				return id == R.id.cardView ? row : row.findViewById(id);
			}
		}
		return null;
	}

	private static List<String> titles(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		List<View> views = new ArrayList<>();
		collect(activity.findViewById(R.id.recyclerView), R.id.cardArticleTitle, views);
		List<String> titles = new ArrayList<>();
		for (View view : views) titles.add(((TextView) view).getText().toString());
		return titles;
	}

	/** The row's image colour, near the expected one (saved images are JPEG). */
	private static void assertImage(int expected, Activity activity, String title) {
		ImageView image = (ImageView) find(activity, R.id.cardArticleImage, title);
		int actual = ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1);
		// Checks blue (shift 0), green (8) and red (16) separately, each within 7 of the expected
		// value, and ignores alpha.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) < 8);
		}
	}

	@Test
	public void rowsAreSortedWithTheirImages() {
		// a.gba's auto-state screenshot becomes its row image. Rows without one show a
		// placeholder: 0x607d8b for b.gba and 0xef6c00 for c.zip.
		store.saveState("a.gba", solid(Color.GREEN), 0);
		MainActivity activity = start();

		assertEquals(Arrays.asList("a.gba", "b.gba", "c.zip"), titles(activity));
		assertImage(Color.GREEN, activity, "a.gba");
		assertImage(Color.rgb(0x60, 0x7d, 0x8b), activity, "b.gba");
		assertImage(Color.rgb(0xef, 0x6c, 0x00), activity, "c.zip");
		// The section name for position 0 is "a", from the first title.
		assertEquals("a", ((GameListAdapter) ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter()).getSectionName(0));
	}

	@Test
	public void storedBoxArtShowsOnlyWhenTheSettingIsOn() {
		// Stored box art is ignored while settings_display_show_box_art is off. Turning it on and
		// restarting the activity makes the row show the red art.
		store.saveBoxArt("b.gba", solid(Color.RED));
		assertImage(Color.rgb(0x60, 0x7d, 0x8b), start(), "b.gba");

		PreferenceManager.getDefaultSharedPreferences(controller.get()).edit().putBoolean("settings_display_show_box_art", true).commit();
		controller.pause().stop().restart().start().resume();
		assertImage(Color.RED, controller.get(), "b.gba");
	}

	@Test
	public void gridSettingTakesEffectAndTheTitleOpensTheMenu() {
		MainActivity activity = start();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerView);
		assertFalse(list.getLayoutManager() instanceof GridLayoutManager);

		// View type "card" switches the list to a GridLayoutManager on restart. Measuring again at
		// the same width must keep that manager instance.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("key_settings_display_view_type", "card").commit();
		controller.pause().stop().restart().start().resume();
		assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
		RecyclerView.LayoutManager grid = list.getLayoutManager();
		int width = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY);
		list.measure(width, View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		assertSame(grid, list.getLayoutManager()); // the same width keeps the manager and its scroll position
		// In the grid, clicking a title opens the row menu and starts no activity.
		find(activity, R.id.cardArticleTitle, "a.gba").performClick();
		assertNotNull(ShadowPopupMenu.getLatestPopupMenu());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void noRomShowsTheNotFoundMessage() {
		// Empties the directory, notes.txt included, so no row is left and the empty text shows.
		for (File file : romDir.listFiles()) file.delete();
		MainActivity activity = start();
		TextView empty = (TextView) activity.findViewById(R.id.emptyText);
		assertEquals(View.VISIBLE, empty.getVisibility());
		assertEquals(activity.getString(R.string.string_not_found_rom_gba), empty.getText().toString());
	}

	@Test
	public void openStartsTheGameOrTheArchiveScreen() throws Exception {
		MainActivity activity = start();
		// Clicking a .gba title starts GameStartActivity for request 123 with the canonical path
		// in "ROM_FILE". Clicking the image of a .zip row starts FileDecActivity for request 456
		// with the path in "FILE".
		find(activity, R.id.cardArticleTitle, "a.gba").performClick();
		ShadowActivity.IntentForResult game = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(GameStartActivity.class.getName(), game.intent.getComponent().getClassName());
		assertEquals(new File(romDir, "a.gba").getCanonicalPath(), game.intent.getStringExtra("ROM_FILE"));
		assertEquals(123, game.requestCode);

		find(activity, R.id.cardArticleImage, "c.zip").performClick();
		ShadowActivity.IntentForResult archive = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FileDecActivity.class.getName(), archive.intent.getComponent().getClassName());
		assertEquals(new File(romDir, "c.zip").getCanonicalPath(), archive.intent.getStringExtra("FILE"));
		assertEquals(456, archive.requestCode);
	}

	@Test
	public void aMissingFileStartsNothing() {
		MainActivity activity = start();
		// The file is deleted after the list was built, so the row is still there; clicking it
		// must toast and start nothing.
		new File(romDir, "b.gba").delete();
		find(activity, R.id.cardArticleImage, "b.gba").performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.string_file_no_exist)));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	private PopupMenu openMenu(Activity activity, String title) {
		find(activity, R.id.cardArticleOptionMenu, title).performClick();
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private void choose(PopupMenu menu, int id) {
		// Calls the popup's item listener directly with the menu's own item.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
	}

	@Test
	public void rowMenuBoxArtRemovesStoredArtOrSearches() {
		store.saveBoxArt("a.gba", solid(Color.RED));
		MainActivity activity = start();
		PopupMenu menu = openMenu(activity, "a.gba");
		// With box art stored, item 2 is hidden and item 0 is titled as removal; the download item
		// then deletes the stored art.
		assertFalse(menu.getMenu().getItem(2).isVisible());
		assertEquals(activity.getString(R.string.context_menu_item_remove_box_art), menu.getMenu().getItem(0).getTitle().toString());
		choose(menu, R.id.item_download_box_art);
		assertNull(store.getBoxArtPath("a.gba"));

		// no search service here: the request fails and the row stays as it was
		choose(openMenu(activity, "a.gba"), R.id.item_download_box_art);
		assertNull(store.getBoxArtPath("a.gba"));
		assertEquals(Arrays.asList("a.gba", "b.gba", "c.zip"), titles(activity));
	}

	@Test
	public void rowMenuReportsAGameThatDoesNotWork() throws Exception {
		MainActivity activity = start();
		// The report goes out as a mailto SENDTO intent whose text carries the ROM's canonical
		// path.
		choose(openMenu(activity, "b.gba"), R.id.item_notify_not_work_rom);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Path=" + new File(romDir, "b.gba").getCanonicalPath()));
	}

	@Test
	public void rowMenuRemovesTheRom() throws Exception {
		MainActivity activity = start();
		// Removing deletes the file, its row and its stored entry, leaving two rows.
		choose(openMenu(activity, "b.gba"), R.id.item_remove_rom);
		assertFalse(new File(romDir, "b.gba").exists());
		assertEquals(Arrays.asList("a.gba", "c.zip"), titles(activity));
		assertEquals(2, store.getRomList().size());
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(activity.getString(R.string.string_delete_message)));
	}

	@Test
	public void aGameOrAnArchiveOpenedFromTheListUpdatesIt() throws Exception {
		MainActivity activity = start();
		find(activity, R.id.cardArticleTitle, "a.gba").performClick();
		Intent game = shadowOf(activity).getNextStartedActivity();
		// Exit from the game menu finishes the screen. Passing RESULT_OK back makes the row reload
		// its image from the auto state that exit left.
		GameStartActivity screen = Robolectric.buildActivity(GameStartActivity.class, game).setup().get();
		screen.onMenuItemClick(R.id.item_playing_menu_exit);
		assertTrue(screen.isFinishing());
		shadowOf(activity).receiveResult(game, Activity.RESULT_OK, null);
		ImageView image = (ImageView) find(activity, R.id.cardArticleImage, "a.gba");
		// the auto-state screenshot is the core's 240-wide frame, not the 96-wide placeholder
		assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		// Replaces the three-byte c.zip with a real archive holding d.gba, so the unpacker has
		// something to extract.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(romDir, "c.zip")))) {
			zip.putNextEntry(new ZipEntry("d.gba"));
			zip.write(new byte[] {4});
		}
		find(activity, R.id.cardArticleImage, "c.zip").performClick();
		Intent archive = shadowOf(activity).getNextStartedActivity();
		FileDecActivity unpacker = Robolectric.buildActivity(FileDecActivity.class, archive).setup().get();
		// The unpacker's own result code is passed back. The list then adds d.gba while c.zip
		// keeps its row.
		shadowOf(activity).receiveResult(archive, shadowOf(unpacker).getResultCode(), null);
		assertEquals(Arrays.asList("a.gba", "b.gba", "c.zip", "d.gba"), titles(activity));
	}

	@Test
	public void optionsMenuOpensTheSettings() {
		MainActivity activity = start();
		// The settings item in the options menu starts SettingsActivity.
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
