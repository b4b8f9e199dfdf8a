/*
 * Loads un7z once at class initialization; un7zip passes both paths to native code.
 */
package com.valranex.utility;

class Un7zip {
    static
    {
        System.loadLibrary("un7z");
    }

    public static native int un7zip(String srcFileName, String dstDir);
}
