/*
 * Checks that isSupportedRom accepts a path ending in .gba in either case, and rejects .gb, a
 * .gba.zip name and a bare gba with no dot.
 */
package com.valranex.utility;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlatformConfigTest {
	@Test
	public void isSupportedRom_gbaOnly() {
		assertTrue(PlatformConfig.isSupportedRom("/roms/game.gba", false));
		assertTrue(PlatformConfig.isSupportedRom("/roms/GAME.GBA", true));
		assertFalse(PlatformConfig.isSupportedRom("/roms/game.gb", false));
		assertFalse(PlatformConfig.isSupportedRom("/roms/game.gba.zip", false));
		assertFalse(PlatformConfig.isSupportedRom("/roms/gba", false));
	}
}
