package jp.tjkapp.adfurikunsdk;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Adfurikun SDK's ad network adapter base: the abstract request and the two
 * helpers the adapters call.
 */
abstract class API_Base {

	protected abstract void getContent(AdContentResult result, String appId, String appVer, String settings,
			ApiControlParam param, AdLogger logger, int type);

	/** The value under key in a JSON object, as a string; null when the key or the JSON is missing. */
	protected String getJsonValue(String json, String key) {
		try {
			JSONObject obj = new JSONObject(json);
			return obj.has(key) ? obj.getString(key) : null;
		} catch (JSONException e) {
			return null;
		}
	}

	protected String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
