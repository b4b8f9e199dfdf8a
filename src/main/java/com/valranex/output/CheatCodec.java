package com.valranex.output;

import com.valranex.utility.Analytics;
import com.valranex.utility.PlatformConfig;

import java.io.File;

/**
 * Cheat-code and title text helpers.
 */
public class CheatCodec {

	/**
	 * Returns the code on this line, or "" when it is not a valid code: hex digits only, as many as
	 * the platform's code length allows (2 or 3 for GBA).
	 */
	public static String parseCode(String line) {
		String code = line.trim();
		if (code.length() < PlatformConfig.getCheatCodeMinLength()
				|| code.length() > PlatformConfig.getCheatCodeMaxLength()
				|| !code.matches("[0-9A-Fa-f]+")) {
			return "";
		}
		return code;
	}

	/**
	 * Returns the file's base name without folders and extension, e.g. "Game" for "/roms/Game.gba".
	 */
	public static String getTitleFromPath(String path) {
		return Analytics.getBaseName(new File(path).getName());
	}
}
