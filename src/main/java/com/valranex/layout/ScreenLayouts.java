package com.valranex.layout;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the game frame is drawn, per screen and orientation. GameSaveManager makes a new instance
 * at each use, so the layouts are kept in a private preferences file.
 */
public class ScreenLayouts {

    public enum ScreenType {
        MAIN
    }

    public enum Orientation {
        PORTRAIT, LANDSCAPE
    }

    public static class LayoutRect {
        public boolean isFullscreen;
        public int x, y, w, h;
        public int fsAddrY;
        public float zoom;
    }

    private SharedPreferences prefs;

    public ScreenLayouts(Context context) {
        prefs = context.getSharedPreferences("screen_layouts", Context.MODE_PRIVATE);
    }

    public void setLayout(ScreenType screentype, Orientation orientation, boolean isFullscreen, int x, int y, int w, int h, int fs_addr_y, float zoom) {
        String key = screentype + "_" + orientation + "_";
        prefs.edit()
                .putBoolean(key + "full", isFullscreen)
                .putInt(key + "x", x)
                .putInt(key + "y", y)
                .putInt(key + "w", w)
                .putInt(key + "h", h)
                .putInt(key + "fs_addr_y", fs_addr_y)
                .putFloat(key + "zoom", zoom)
                .apply();
    }

    /**
     * @return the stored layout, or null when none was set for this screen and orientation
     */
    public LayoutRect getLayout(ScreenType screentype, Orientation orientation) {
        String key = screentype + "_" + orientation + "_";
        if (!prefs.contains(key + "w")) {
            return null;
        }
        LayoutRect rect = new LayoutRect();
        rect.isFullscreen = prefs.getBoolean(key + "full", false);
        rect.x = prefs.getInt(key + "x", 0);
        rect.y = prefs.getInt(key + "y", 0);
        rect.w = prefs.getInt(key + "w", 0);
        rect.h = prefs.getInt(key + "h", 0);
        rect.fsAddrY = prefs.getInt(key + "fs_addr_y", 0);
        rect.zoom = prefs.getFloat(key + "zoom", 1.0f);
        return rect;
    }

    public void reset() {
        prefs.edit().clear().apply();
    }
}
