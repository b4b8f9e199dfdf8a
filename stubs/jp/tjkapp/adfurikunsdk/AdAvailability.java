package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Adfurikun SDK's availability helper: whether a slot has ads, the server's debug
 * override and the install's user id.
 */
class AdAvailability {

	/** A slot is available when the ad server answers settings with at least one ad for it. */
	static boolean isAvailable(Context context, String appKey) {
		AdSettings settings = new AdInfoStore(context).getAdSettings(appKey);
		return settings != null && !settings.settings.isEmpty();
	}

	/**
	 * The ad server's override of the SDK log (0 on, 1 off). No server answers here, so there is none
	 * and AdLogger reads the app's own flag.
	 */
	static int getAvailability(Context context) {
		return -1;
	}

	/** A random id made once per install and kept in the SDK's preferences. */
	static synchronized String getUid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("adfurikun", Context.MODE_PRIVATE);
		String uid = prefs.getString("uid", null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			prefs.edit().putString("uid", uid).apply();
		}
		return uid;
	}
}
