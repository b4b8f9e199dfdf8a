package com.valranex.utility;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Locale;

/**
 * List and app helpers.
 */
public class Utils {

    /**
     * The list sorts titles without regard to case.
     */
    public static String toSortKey(String title) {
        return title.toUpperCase(Locale.ROOT);
    }

    public static boolean removeFile(File file) {
        return file.delete();
    }

    /**
     * Returns the app's version name from the PackageManager, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
