/*
 * Declares a no-argument callback with a single onCallback method.
 */
package jp.tjkapp.adfurikunsdk;

public interface Callback {
    void onCallback();
}
