/*
 * Tests CheatManager for one ROM path. It checks which codes addCheat accepts, how updates,
 * toggles and removals keep the parallel names, codes and enabled lists in step, and that a second
 * manager for the same ROM reads back what the first stored. Multi-line codes are joined with the
 * platform line separator.
 */
package com.valranex.cheat;

import static org.junit.Assert.*;

import com.valranex.cheat.CheatManager.ChangeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheatManagerTest {
	private static final String NL = System.getProperty("line.separator");
	private CheatManager cm;

	@Before
	public void setUp() {
		cm = new CheatManager(RuntimeEnvironment.getApplication(), "/roms/game.gba");
	}

	@Test
	public void add_acceptsShortHexCodesOnly() {
		// Two lines of two and three hex digits are accepted; the check also treats lowercase
		// digits as hex.
		assertTrue(cm.addCheat("life", "1A" + NL + "ff0", true, 0, ChangeType.USER_ADD));
		// every line must be 2 or 3 hex digits
		assertFalse(cm.addCheat("long", "1234", true, 0, ChangeType.USER_ADD));
		assertFalse(cm.addCheat("text", "1A" + NL + "zz", true, 0, ChangeType.USER_ADD));
		assertEquals(Arrays.asList("life"), cm.names);
	}

	@Test
	public void updateToggleRemove() {
		cm.addCheat("a", "11", true, 0, ChangeType.USER_ADD);
		cm.addCheat("b", "22", true, 0, ChangeType.USER_ADD);
		// USER_UPDATE with index 0 replaces entry 0 in place rather than appending.
		assertTrue(cm.addCheat("a2", "33", true, 0, ChangeType.USER_UPDATE));
		// Disables entry 1 ("b") only, which the enabled list then shows as [true, false].
		cm.setEnabled(1, false);
		assertEquals(Arrays.asList("a2", "b"), cm.names);
		assertEquals(Arrays.asList("33", "22"), cm.codes);
		assertEquals(Arrays.asList(true, false), cm.enabled);
		// removeAt drops the entry at that index from all three lists together.
		cm.removeAt(0);
		assertEquals(Arrays.asList("b"), cm.names);
		assertEquals(Arrays.asList(false), cm.enabled);
	}

	@Test
	public void savedCheatsLoadBack() {
		cm.addCheat("multi", "1A" + NL + "2B", true, 0, ChangeType.USER_ADD);
		cm.addCheat("off", "3C", true, 0, ChangeType.USER_ADD);
		cm.setEnabled(1, false);

		// The second manager is given no data, so addCheat and setEnabled must persist on their
		// own for load to return equal lists.
		CheatManager back = new CheatManager(RuntimeEnvironment.getApplication(), "/roms/game.gba");
		back.load(false);
		assertEquals(cm.names, back.names);
		assertEquals(cm.codes, back.codes);
		assertEquals(cm.enabled, back.enabled);
	}
}
