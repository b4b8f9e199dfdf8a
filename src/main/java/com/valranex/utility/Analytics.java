package com.valranex.utility;

import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File-name and archive helpers, and the event log (no analytics service here: events are logged).
 */
public class Analytics {
    private static final String TAG = "Analytics";

    /**
     * Returns the name without its last extension, e.g. "game" for "game.gba".
     */
    public static String getBaseName(String name) {
        int dot = name.lastIndexOf('.');
        return (dot < 0) ? name : name.substring(0, dot);
    }

    /**
     * Returns the current time as "yyyy/MM/dd HH:mm:ss".
     */
    public static String getTimestamp() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Deletes the directory with everything in it.
     */
    public static boolean deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                deleteDirectory(f);
            }
        }
        return dir.delete();
    }

    public static boolean isZipArchive(String path) {
        return FileUtility.getExtension(path).equalsIgnoreCase("zip");
    }

    public static boolean isRarArchive(String path) {
        return FileUtility.getExtension(path).equalsIgnoreCase("rar");
    }

    public static boolean isSevenZipArchive(String path) {
        return FileUtility.getExtension(path).equalsIgnoreCase("7z");
    }

    public static void sendEvent(String category, String action, String label, String value) {
        Log.i(TAG, category + " / " + action + " / " + label + " / " + value);
    }
}
