package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * Stand-in for the Adfurikun SDK's user agent helper: the device's WebView user agent.
 */
class UserAgents {
	static String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}
}
