/*
 * Tests GameSaveManager's ROM table and the path scheme it uses for saves, states, screenshots,
 * box art and images, all under PlatformConfig's ROM directory. Each test creates that directory
 * and a fresh manager first. The dir string is joined directly to relative names, so the expected
 * paths only hold if it ends in a separator.
 */
package com.valranex;

import static org.junit.Assert.*;

import android.app.Application;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.valranex.GameSaveManager.ImageFormat;
import com.valranex.GameSaveManager.SaveType;
import com.valranex.main.GameEntry;
import com.valranex.utility.PlatformConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class GameSaveManagerTest {
	private Application app;
	private GameSaveManager gsm;
	private String dir;
	private final Bitmap bmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		dir = PlatformConfig.getRomDirectory();
		new File(dir).mkdirs();
		gsm = new GameSaveManager(app);
	}

	/**
	 * Creates parent folders and fails if the file already exists, so each path can be touched
	 * only once per test.
	 */
	private File touch(String path) throws Exception {
		File f = new File(path);
		f.getParentFile().mkdirs();
		assertTrue(f.createNewFile());
		return f;
	}

	@Test
	public void romTable_addsOnceListsInPathOrderAndRemoves() throws Exception {
		File b = touch(dir + "b.gba");
		File a = touch(dir + "a.gba");
		// addRom returns a positive value for a new row and -1 for a repeat. Rows compare by
		// canonical path, which is why "./a.gba" counts as a.gba.
		assertTrue(gsm.addRom(b) > 0);
		assertTrue(gsm.addRom(a) > 0);
		// another spelling of the same file is the same row
		assertEquals(-1, gsm.addRom(new File(dir + "./a.gba")));

		// Rows come back ordered by path, so a.gba is first even though b.gba was added first.
		List<GameEntry> list = gsm.getRomList();
		assertEquals(2, list.size());
		assertEquals("a.gba", list.get(0).getTitle());
		assertEquals(a.getCanonicalPath(), list.get(0).getRomPath());
		assertEquals("b.gba", list.get(1).getTitle());

		// removeRom returns the number of rows it removed, here 1.
		assertEquals(1, gsm.removeRom(a));
		list = gsm.getRomList();
		assertEquals(1, list.size());
		assertEquals("b.gba", list.get(0).getTitle());

		// listing reads the auto-state screenshot and leaves no file open
		gsm.saveState("b.gba", bmp, 0);
		// Counts this process's open descriptors through /proc/self/fd, which Linux provides.
		// Twenty listings that each read the slot-0 screenshot must add fewer than ten
		// descriptors, so a stream left open on every read would fail.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			assertNotNull(gsm.getRomList().get(0).getBitmap());
		}
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
	}

	@Test
	public void savePath_perType() {
		// Only the ROM's base name without its extension feeds these paths; the "/any/where"
		// folder plays no part.
		String rom = "/any/where/game.gba";
		assertEquals(dir + "save/game.sav", gsm.getSavePath(rom, SaveType.KEY_SAVE_DATA, 0));
		assertEquals(dir + "cheat/game.cheat", gsm.getSavePath(rom, SaveType.KEY_CHEAT_DATA, 0));
		assertEquals(dir + "save/game.rtc", gsm.getSavePath(rom, SaveType.KEY_RTC_DATA, 0));
		assertEquals(dir + "autostate/game.state", gsm.getSavePath(rom, SaveType.KEY_STATE_SAVE_DATA, 0));
		assertEquals(dir + "autostate/playBack/game", gsm.getSavePath(rom, SaveType.KEY_PLAY_BACK_STATE_SAVE_DATA, 0));
		// one EEPROM file and, unless cards are individual, one memory card for every ROM
		assertEquals(dir + "save/eeprom.dat", gsm.getSavePath(rom, SaveType.KEY_WSC_EEPDATA, 0));
		// By default each ROM gets its own memory card name; setting list_memory_card_mode_key to
		// "shared" drops the ROM name and gives one "mcd" for all.
		assertEquals(dir + "save/game_mcd", gsm.getSavePath(rom, SaveType.KEY_MCD_DATA, 0));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("list_memory_card_mode_key", "shared").commit();
		assertEquals(dir + "save/mcd", gsm.getSavePath(rom, SaveType.KEY_MCD_DATA, 0));
	}

	@Test
	public void savePath_numberedSlotIsTimestampedThenReused() throws Exception {
		// With no file yet, a numbered slot gets a new name: base name, underscore, a
		// yyyy-MM-dd_HH-mm-ss timestamp, then ".state" followed by the slot number.
		String fresh = gsm.getSavePath("game.gba", SaveType.KEY_STATE_SAVE_DATA, 2);
		assertTrue(fresh, fresh.matches(Pattern.quote(dir) + "state/game_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.state2"));

		// Once a file exists for the slot, its path is returned instead of a new timestamp. The
		// .state1 file beside it shows that the number after ".state" selects the slot.
		File old = touch(dir + "state/game_2000-01-01_00-00-00.state2");
		touch(dir + "state/game_2000-01-01_00-00-00.state1");
		assertEquals(old.getAbsolutePath(), gsm.getSavePath("game.gba", SaveType.KEY_STATE_SAVE_DATA, 2));

		// a ROM whose name starts with "game_" keeps its own state
		File other = touch(dir + "state/game_2_2000-01-01_00-00-00.state3");
		// game_2_2000-... also begins with "game_" and ends in .state3, yet it must be found only
		// for game_2.gba.
		assertNotEquals(other.getAbsolutePath(), gsm.getSavePath("game.gba", SaveType.KEY_STATE_SAVE_DATA, 3));
		assertEquals(other.getAbsolutePath(), gsm.getSavePath("game_2.gba", SaveType.KEY_STATE_SAVE_DATA, 3));
	}

	@Test
	public void stateAndBoxArtImages() {
		// getStatePath returns null until saveState has written an image for that slot.
		assertNull(gsm.getStatePath("game.gba", 0));
		String auto = gsm.saveState("game.gba", bmp, 0);
		// State screenshots keep the full ROM file name plus ".jpg.state" and the slot. Slot 0
		// goes under autostate, and numbered slots go under state.
		assertEquals(dir + "autostate/game.gba.jpg.state0", auto);
		assertEquals(auto, gsm.getStatePath("game.gba", 0));
		String slot = gsm.saveState("game.gba", bmp, 2);
		assertEquals(dir + "state/game.gba.jpg.state2", slot);
		assertEquals(slot, gsm.getStatePath("game.gba", 2));

		assertNull(gsm.getBoxArtPath("game.gba"));
		// Box art, unlike state screenshots, drops the ROM extension: game.gba becomes
		// autostate/game.jpg.boxart.
		String art = gsm.saveBoxArt("game.gba", bmp);
		assertEquals(dir + "autostate/game.jpg.boxart", art);
		assertEquals(art, gsm.getBoxArtPath("game.gba"));
	}

	@Test
	public void saveImage_takesNextFreeNumber() {
		// saveImage appends "-n" with the lowest free number, counted per extension, so the first
		// JPEG is -0 even after two PNGs.
		assertEquals(dir + "others/shot-0.png", gsm.saveImage("shot", bmp, ImageFormat.PNG));
		assertEquals(dir + "others/shot-1.png", gsm.saveImage("shot", bmp, ImageFormat.PNG));
		assertEquals(dir + "others/shot-0.jpg", gsm.saveImage("shot", bmp, ImageFormat.JPEG));
	}

	@Test
	public void deleteSaveData_removesFilesOfEachKind() throws Exception {
		String rom = "/roms/game.gba";
		File sav = touch(gsm.getSavePath(rom, SaveType.KEY_SAVE_DATA, 0));
		// deleteSaveData returns the path it deleted.
		assertEquals(sav.getPath(), gsm.deleteSaveData(rom, SaveType.KEY_SAVE_DATA, 0));
		assertFalse(sav.exists());

		File state = touch(gsm.getSavePath(rom, SaveType.KEY_STATE_SAVE_DATA, 1));
		// The screenshot is keyed by "game.gba" while the state is keyed by the full ROM path, yet
		// deleting slot 1 must remove both.
		File shot = new File(gsm.saveState("game.gba", bmp, 1));
		gsm.deleteSaveData(rom, SaveType.KEY_STATE_SAVE_DATA, 1);
		assertFalse(state.exists());
		assertFalse(shot.exists());

		File card1 = touch(dir + "save/game_mcd1.mcr");
		File card2 = touch(dir + "save/game_mcd2.mcr");
		// Memory cards are deleted by pattern, and the returned string is that pattern rather than
		// a single path.
		assertEquals(dir + "save/game_mcd*.mcr", gsm.deleteSaveData(rom, SaveType.KEY_MCD_DATA, 0));
		assertFalse(card1.exists() || card2.exists());

		// Deleting play-back data removes the whole autostate/playBack folder, not just the one
		// file.
		touch(gsm.getSavePath(rom, SaveType.KEY_PLAY_BACK_STATE_SAVE_DATA, 0));
		gsm.deleteSaveData(rom, SaveType.KEY_PLAY_BACK_STATE_SAVE_DATA, 0);
		assertFalse(new File(dir + "autostate/playBack").exists());
	}
}
