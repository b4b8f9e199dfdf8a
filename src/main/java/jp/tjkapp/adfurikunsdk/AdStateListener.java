/*
 * Callbacks for ad state changes, playback progress in milliseconds, errors, clicks and closing.
 */
package jp.tjkapp.adfurikunsdk;

public interface AdStateListener {

	void onStateChanged(int state);

	void onProgress(int currentMs, int totalMs);

	void onError(int error);

	void onClick(int index);

	void onClose(int state);

}
