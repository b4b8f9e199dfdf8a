/*
 * Runs GameStartActivity under Robolectric with native graphics on a four-byte ROM and judges it
 * by the bitmap in R.id.game_frame. Time moves only when the main looper idles for FRAME_MS per
 * frame. The in-game menu is opened with the back key, and controls are touched at areas that
 * OverlayLayout computes from the same drawables and layout ids. The core paints a colour taken
 * from the ROM's CRC32 and marks pressed inputs in the bottom strip, so pixel reads stand in for
 * emulator state. That covers input, save/load, reset and resume.
 */
package com.valranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valranex.GameSaveManager.SaveType;
import com.valranex.layout.ScreenLayouts.Orientation;
import com.valranex.layout.ScreenLayouts.ScreenType;
import com.valranex.output.OverlayLayout;
import com.vmgba.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStartActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final byte[] romBytes = {1, 2, 3, 4};
	private File rom;

	@Before
	public void writeRom() throws Exception {
		// Written fresh before each test under the app's files directory; the unreadable-ROM test
		// points at a different name that is never written.
		rom = new File(app.getFilesDir(), "game.gba");
		Files.write(rom.toPath(), romBytes);
	}

	/**
	 * After setup the frame view already holds a frame, since the first test reads it without
	 * ticking.
	 */
	private GameStartActivity start() {
		Intent intent = new Intent(app, GameStartActivity.class).putExtra("ROM_FILE", rom.getPath());
		return Robolectric.buildActivity(GameStartActivity.class, intent).setup().get();
	}

	private static Bitmap frame(Activity a) {
		return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.game_frame)).getDrawable()).getBitmap();
	}

	private static void tick(int frames) {
		// Advances the main looper by FRAME_MS times frames, so tick(5) runs five frames.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GameStartActivity.FRAME_MS * frames));
	}

	/** Picks a menu item without moving the clock, so the next tick runs exactly one frame */
	private static void menu(Activity a, int item) {
		// The back press opens a dialog fragment tagged "menu", and the item is clicked on that
		// dialog. Keeping the choreographer paused while idling makes the save/load and reset
		// tests line up frame for frame.
		ShadowChoreographer.setPaused(true);
		a.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) a.getFragmentManager().findFragmentByTag("menu")).getDialog().findViewById(item).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowChoreographer.setPaused(false);
	}

	/** The on-screen controls' view and where a control sits in it */
	private static View controls(Activity a) {
		// Relies on the controls being the third child of the game area.
		return ((ViewGroup) a.findViewById(R.id.game_area)).getChildAt(2);
	}

	/**
	 * Decodes the drawable unscaled so its raw pixel size goes into compute together with the
	 * controls view's size. The test relies on the activity placing each control with this same
	 * calculation.
	 */
	private static Rect area(View controls, int layoutId, int drawable) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		Bitmap art = BitmapFactory.decodeResource(controls.getResources(), drawable, options);
		OverlayLayout layout = new OverlayLayout(controls.getContext(), layoutId);
		layout.compute(art.getWidth(), art.getHeight(), controls.getWidth(), controls.getHeight());
		return layout.area;
	}

	private static void touch(View controls, int action, Rect at) {
		// Touches the area's horizontal centre 4 px below its top edge, with one pointer, so DOWN,
		// MOVE and UP form one gesture.
		controls.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.centerX(), at.top + 4, 0));
	}

	/** The core shows input bit i as a white cell in the frame's bottom strip */
	private static boolean pressed(Activity a, int bit) {
		// Cells are 20 px wide and sampled at their centre on row 155: bit 4 reads x=90 and bit 8
		// reads x=170.
		return frame(a).getPixel(bit * 20 + 10, 155) == Color.WHITE;
	}

	@Test
	public void romOpensAndItsFrameFillsTheGameArea() {
		GameStartActivity a = start();
		CRC32 crc = new CRC32();
		crc.update(romBytes);
		// Because & binds tighter than |, this is the low 24 bits of the CRC with an opaque alpha
		// byte.
		assertEquals(0xFF000000 | (int) crc.getValue() & 0xFFFFFF, frame(a).getPixel(100, 50));
		// With no stored display config, the frame view takes exactly the game area's size.
		assertEquals(a.findViewById(R.id.game_area).getWidth(), a.findViewById(R.id.game_frame).getWidth());
		assertEquals(a.findViewById(R.id.game_area).getHeight(), a.findViewById(R.id.game_frame).getHeight());
	}

	@Test
	public void storedDisplayConfigPlacesTheFrameUntilReset() {
		// Left 10, top 20, width 120 and height 80 give the rect (10, 20, 130, 100). releaseCore
		// must then clear the stored config.
		new GameSaveManager(app).setDisplayConfig(ScreenType.MAIN, Orientation.PORTRAIT, false, 10, 20, 120, 80, 0, 1f);
		View v = start().findViewById(R.id.game_frame);
		assertEquals(new Rect(10, 20, 130, 100), new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom()));
		new GameSaveManager(app).releaseCore();
		assertNull(new GameSaveManager(app).getDisplayConfig(ScreenType.MAIN, Orientation.PORTRAIT));
	}

	@Test
	public void touchOnPadAndButtonReachesTheCore() {
		GameStartActivity a = start();
		View c = controls(a);
		// A press at the top of the pad reads as up (bit 4). Sliding the same pointer onto button
		// A sets bit 8 and clears up, and lifting clears bit 8.
		touch(c, MotionEvent.ACTION_DOWN, area(c, OverlayLayout.PAD, R.drawable.game_pad));
		tick(1);
		assertTrue(pressed(a, 4)); // up
		Rect buttonA = area(c, OverlayLayout.BUTTON_A, R.drawable.game_button_a);
		touch(c, MotionEvent.ACTION_MOVE, buttonA);
		tick(1);
		assertTrue(pressed(a, 8));
		assertFalse(pressed(a, 4));
		touch(c, MotionEvent.ACTION_UP, buttonA);
		tick(1);
		assertFalse(pressed(a, 8));
	}

	@Test
	public void screenShotSavesTheFrameAndShowsItsPath() throws Exception {
		GameStartActivity a = start();
		// The screenshot path arrives as a toast. Its name follows saveImage's numbering with the
		// full ROM file name, and the file must decode to the current frame.
		menu(a, R.id.item_playing_menu_screen_shot);
		String path = ShadowToast.getTextOfLatestToast();
		assertTrue(path.endsWith("/others/game.gba-0.png"));
		assertTrue(BitmapFactory.decodeStream(new FileInputStream(path)).sameAs(frame(a)));
	}

	@Test
	public void saveThenLoadGoesBackToTheSavedState() {
		GameStartActivity a = start();
		// Three frames first so the saved state differs from the start. Save writes slot 1, one
		// tick records the frame after it, and after five more frames a load plus one tick must
		// reproduce that frame exactly.
		tick(3);
		menu(a, R.id.item_playing_menu_save);
		assertNotNull(new GameSaveManager(app).getStatePath("game.gba", 1));
		tick(1);
		Bitmap afterSave = frame(a);
		tick(5);
		menu(a, R.id.item_playing_menu_load);
		tick(1);
		assertTrue(frame(a).sameAs(afterSave));
	}

	@Test
	public void controllerItemHidesAndShowsTheControls() {
		GameStartActivity a = start();
		View c = controls(a);
		Rect buttonA = area(c, OverlayLayout.BUTTON_A, R.drawable.game_button_a);
		// The controller item toggles the controls: while hidden, a tap on button A sets no bit,
		// and a second toggle restores input.
		menu(a, R.id.item_playing_menu_controller);
		touch(c, MotionEvent.ACTION_DOWN, buttonA);
		tick(1);
		assertFalse(pressed(a, 8));
		menu(a, R.id.item_playing_menu_controller);
		touch(c, MotionEvent.ACTION_DOWN, buttonA);
		tick(1);
		assertTrue(pressed(a, 8));
	}

	@Test
	public void resetRestartsTheRom() {
		GameStartActivity a = start();
		// A separate EmuEngine on the same ROM gives the first frame as a reference. Five frames
		// must move away from it, and reset plus one tick must return to it.
		EmuEngine fresh = new EmuEngine();
		fresh.loadRom(rom.getPath());
		Bitmap first = fresh.runFrame();
		tick(5);
		assertFalse(frame(a).sameAs(first));
		menu(a, R.id.item_playing_menu_reset);
		tick(1);
		assertTrue(frame(a).sameAs(first));
	}

	@Test
	public void adShownOnOpeningStaysOverTheGameUntilClosed() {
		// The ad dialog opened at start stays up while frames run and does not finish the
		// activity. Its Close button is the second child of the content's first child.
		GameStartActivity a = start();
		Dialog ad = ShadowDialog.getLatestDialog();
		tick(5);
		assertTrue(ad.isShowing());
		assertFalse(a.isFinishing());
		ViewGroup content = ad.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(1).performClick(); // Close
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ad.isShowing());
	}

	@Test
	public void resumesFromTheAutoStateOnlyWhenThereIsOne() {
		// Exiting through the menu leaves a slot-0 state, so the next start shows a resumed frame.
		// Deleting that file makes a start match the fresh frame again.
		GameStartActivity a = start();
		Bitmap fresh = frame(a);
		tick(5);
		menu(a, R.id.item_playing_menu_exit);
		tick(1); // lets the closed menu's pending layout pass run
		assertFalse(frame(start()).sameAs(fresh));
		new File(new GameSaveManager(app).getSavePath(rom.getPath(), SaveType.KEY_STATE_SAVE_DATA, 0)).delete();
		assertTrue(frame(start()).sameAs(fresh));
	}

	@Test
	public void unreadableRomShowsAToastAndFinishes() {
		Intent intent = new Intent(app, GameStartActivity.class).putExtra("ROM_FILE", new File(app.getFilesDir(), "none.gba").getPath());
		// Only create() runs here; the activity must finish already and toast the
		// game_rom_unreadable text.
		Activity a = Robolectric.buildActivity(GameStartActivity.class, intent).create().get();
		assertTrue(a.isFinishing());
		assertEquals(app.getString(R.string.game_rom_unreadable), ShadowToast.getTextOfLatestToast());
	}
}
