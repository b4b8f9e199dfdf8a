package com.valranex.utility;

/**
 * File-name helpers.
 */
public class FileUtility {

    /**
     * Returns the text after the file name's last dot, e.g. "gba" for "/roms/game.gba", or "" when
     * the name has none.
     */
    public static String getExtension(String file) {
        String name = file.substring(file.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? "" : name.substring(dot + 1);
    }
}
