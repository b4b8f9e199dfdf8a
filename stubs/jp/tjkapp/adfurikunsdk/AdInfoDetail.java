package jp.tjkapp.adfurikunsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Adfurikun SDK's per-network ad setting: one entry of the ad server's "settings" list.
 */
class AdInfoDetail {
	public String id;
	public String adNetworkKey;
	public HashMap<String, Integer> languageWeights = new HashMap<String, Integer>();
	public int trackingType;
	public int adType;
	public int videoType;

	/**
	 * Adds every entry of the JSON array to settings and totals their weights per language. packageName
	 * and force are taken as AdSettings.fromJson passes them; this stand-in needs neither.
	 */
	static void parseSettings(Context context, String packageName, AdSettings settings, String json,
			AdLogger logger, boolean force) throws JSONException {
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			AdInfoDetail detail = new AdInfoDetail();
			detail.id = obj.getString("id");
			detail.adNetworkKey = obj.getString("adnetwork_key");
			detail.trackingType = obj.optInt("tracking_type");
			detail.adType = obj.optInt("ad_type");
			detail.videoType = obj.optInt("video_type");
			JSONObject weights = obj.getJSONObject("weight");
			for (Iterator<String> keys = weights.keys(); keys.hasNext(); ) {
				String lang = keys.next();
				detail.languageWeights.put(lang, weights.getInt(lang));
			}
			settings.settings.add(detail);
			logger.logDebug(LogConstants.TAG, "setting " + detail.id + ", adnetwork " + detail.adNetworkKey);
		}
		settings.accumulateWeights();
	}
}
