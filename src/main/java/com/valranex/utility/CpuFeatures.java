/*
 * Loads cpu_features once at class initialization; NEON support is answered natively.
 */
package com.valranex.utility;

public class CpuFeatures {

    static
    {
        System.loadLibrary("cpu_features");
    }

    public static native boolean isSupportNeon();
}
