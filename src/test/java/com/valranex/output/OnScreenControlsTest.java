/*
 * Checks the on-screen direction pad and action button under Robolectric. Each control loads its
 * images, onSizeChanged lays it out for a 320 x 470 surface, and the test then reads its layout
 * area. The pad test calls handleTouch and then updateDirection for each touch, and reads
 * pressedMask only after both.
 */
package com.valranex.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import com.vmgba.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class OnScreenControlsTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void padGivesTheDirectionOfEachZoneAndNoneAtTheDeadCentre() {
		DirectionPad pad = new DirectionPad(app, OverlayLayout.PAD, new int[]{R.drawable.game_pad, R.drawable.game_pad_handle});
		pad.loadTextures();
		pad.onSizeChanged(320, 470);
		Rect r = pad.layout.area;
		assertTrue(r.right < 160 && r.bottom < 470); // bottom-left
		// Each touch lands 4 px inside an edge or corner of the pad's area. A corner's mask is the
		// sum of its two edges' masks, e.g. top-right 144 = 16 (top) + 128 (right), and the exact
		// centre gives 0.
		int in = 4, cx = r.centerX(), cy = r.centerY();
		int[][] touches = {
				{cx, r.top + in, 16}, {r.right - in, cy, 128}, {cx, r.bottom - in, 32}, {r.left + in, cy, 64},
				{r.right - in, r.top + in, 144}, {r.right - in, r.bottom - in, 160},
				{r.left + in, r.bottom - in, 96}, {r.left + in, r.top + in, 80}, {cx, cy, 0}};
		for (int[] t : touches) {
			assertTrue(pad.handleTouch(t[0], t[1]));
			// updateDirection returns true only when some direction is pressed, so the centre
			// touch with mask 0 expects false there, while its handleTouch still expects true.
			assertEquals(t[2] != 0, pad.updateDirection());
			assertEquals(t[2], pad.pressedMask);
		}
		// A touch 10 px right of the area is not taken by the pad.
		assertFalse(pad.handleTouch(r.right + 10, cy));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void powerOfTwoImagesLoadAsTheyAre() {
		// 32 x 32 images: scaling to a power of two hands back the same bitmap
		int[] images = {android.R.drawable.star_big_on, android.R.drawable.star_big_off};
		DirectionPad pad = new DirectionPad(app, OverlayLayout.PAD, images);
		pad.loadTextures();
		pad.onSizeChanged(320, 470);
		ActionButton button = new ActionButton(app, OverlayLayout.BUTTON_A, 8, images[0], images[1]);
		button.loadTextures();
		button.onSizeChanged(320, 470);
		// Only checks that layout produced a non-empty area from these loaded images.
		assertTrue(pad.layout.area.width() > 0 && button.layout.area.width() > 0);
	}

	@Test
	public void buttonIsHitOnlyInsideItsArea() {
		ActionButton a = new ActionButton(app, OverlayLayout.BUTTON_A, 8, R.drawable.game_button_a, R.drawable.game_button_a_pressed);
		a.loadTextures();
		a.onSizeChanged(320, 470);
		Rect r = a.layout.area;
		assertTrue(r.left > 160 && r.right <= 320 && r.top > 235); // bottom-right
		assertTrue(a.isTouchInside(r.centerX(), r.centerY()));
		assertFalse(a.isTouchInside(r.left - 1, r.centerY()));
		// Rect's right and bottom edges are exclusive, so a touch on r.bottom falls outside, as
		// does one 1 px left of r.left.
		assertFalse(a.isTouchInside(r.centerX(), r.bottom));
	}
}
