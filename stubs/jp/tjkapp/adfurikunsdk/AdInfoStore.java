package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Adfurikun SDK's settings store. The ad server can't be reached, so the store builds
 * the server's answer for a slot itself (one house ad in the plain placeholder format), reads it through
 * AdSettings.fromJson and keeps it for an hour.
 */
class AdInfoStore {
	private static final long KEEP_MS = 60 * 60 * 1000L;
	private static final HashMap<String, AdSettings> cache = new HashMap<String, AdSettings>();
	/** The placeholder: a solid block with one word (%1$s), in the slot's background colour. */
	private static final String HTML_FORMAT = "<html><body style=\"margin:0\"><div style=\"height:100vh;"
			+ "background:#3366cc;color:#ffffff;font:bold 28px sans-serif;display:flex;align-items:center;"
			+ "justify-content:center\">%1$s</div></body></html>";

	private final Context context;

	AdInfoStore(Context context) {
		this.context = context;
	}

	AdSettings getAdSettings(String appKey) {
		synchronized (cache) {
			AdSettings settings = cache.get(appKey);
			if (settings == null || settings.isExpired()) {
				settings = AdSettings.fromJson(context, context.getPackageName(), serverAnswer(appKey), false);
				if (settings != null) {
					settings.setExpireTime(System.currentTimeMillis() + KEEP_MS);
					cache.put(appKey, settings);
				}
			}
			return settings;
		}
	}

	/**
	 * The ad server's settings for a slot: a 30 s cycle, the placeholder's colour as background, and one
	 * house ad (ad type 1, shown without the blank-slot check) weighted for the default language.
	 */
	private static String serverAnswer(String appKey) {
		try {
			JSONObject ad = new JSONObject().put("id", appKey + "_house").put("adnetwork_key", "0")
					.put("ad_type", 1).put("weight", new JSONObject().put(LogConstants.DEFAULT_LANGUAGE, 1));
			return new JSONObject().put("cycle_time", 30).put("bg_color", "3366cc").put("ta_off", 0)
					.put("html_format", Base64.encodeToString(HTML_FORMAT.getBytes("UTF-8"), Base64.NO_WRAP))
					.put("settings", new JSONArray().put(ad).toString()).toString();
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			return null;
		}
	}
}
