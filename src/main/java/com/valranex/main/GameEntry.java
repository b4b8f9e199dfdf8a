/*
 * Holds one game's title, ROM path, alternate path and cover bitmap as plain mutable fields, and
 * derives the key that orders entries in the game list from the title.
 */
package com.valranex.main;

import android.graphics.Bitmap;

import com.valranex.utility.Utils;

public class GameEntry {
    private Bitmap bitmap;
    private String title;
    private String romPath;
    private String alternatePath;
    public Bitmap getBitmap() {
        return bitmap;
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap=bitmap;
    }

    public void setTitle(String title){
        this.title=title;
    }
    public String getTitle(){
        return this.title;
    }

    public void setRomPath(String romPath) {
        this.romPath = romPath;
    }

    /**
     * Computed from the title on every call rather than stored, so it always reflects the latest
     * setTitle.
     */
    public String getSortKey(){
        return Utils.toSortKey(title);
    }
    public void setAlternatePath(String alternatePath){
        this.alternatePath=alternatePath;
    }
    public String getRomPath(){
        return  romPath;
    }
    public String getAlternatePath(){
        return alternatePath;
    }
}
