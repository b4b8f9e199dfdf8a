/*
 * Loads ecm_dec once at class initialization; dec passes both file names to native code.
 */
package com.valranex.utility;

class UnEcm {
    static
    {
        System.loadLibrary("ecm_dec");
    }

    public static native int dec(String ecmFileName, String binFileName);
}
