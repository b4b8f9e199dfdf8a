/*
 * Fetches one native ad for ad type group 3 only and prepares POST-based impression and click
 * tracking for it. validateParams must run first because it stores the media ID, frame ID and user
 * ID in instance fields, and buildShowUrl then reads them; an instance therefore holds the values
 * from its latest call. parseResponse takes the first element of the response array, generates
 * fresh impression and click IDs, and fills in the tracking URLs, parameter maps and NativeAdItem.
 * getContent sets 0 for an ad, -4 for a 404, -2 for another group, and -7 for missing IDs, an
 * empty list, other statuses or any exception.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class API_GUNOSY extends API_Base {

    private String mediaId;
    private String frameId;
    private String userId;

    /**
     * Returns 0 or the error code that getContent copies. The fields are assigned before the
     * emptiness check, so after a -7 they may hold partial values.
     */
    private int validateParams(AdContentResult result, String settings, int type) {
        if (3 != AdSettings.groupOfType(type)) {
            return -2;
        }

        this.mediaId = getJsonValue(settings, "media_id");
        this.frameId = getJsonValue(settings, "frame_id");
        // The user ID comes from the result object rather than from settings, so the caller has to
        // set result.userId before getContent or the call ends in -7.
        this.userId = result.userId;

        if (TextUtils.isEmpty(this.mediaId) || TextUtils.isEmpty(this.frameId) || TextUtils.isEmpty(this.userId)) {
            return -7;
        }

        return 0;
    }

    private String buildShowUrl() {
        return "https://adntokyo.gunosy.com/adn/1.2/android_show?media_id=" + this.mediaId + "&frame_id=" + this.frameId + "&user_id=" + this.userId;
    }

    private void parseResponse(AdContentResult result, String json) throws JSONException {
        final JSONObject object = new JSONObject(json);
        final JSONArray array = object.getJSONArray("response");
        if (array.length() == 0) {
            // An empty response array leaves nativeAd null, which getContent reports as -7 rather
            // than -4.
            result.nativeAd = null;
        } else {
            final JSONObject value = array.getJSONObject(0);
            // Both IDs are generated fresh for each ad. The same imp_id goes into the impression
            // map and the click map, linking the two requests, and the click ID also fills the
            // landing URL.
            final String impId = UUID.randomUUID().toString();
            final String clickId = UUID.randomUUID().toString();

            final String bidId = value.getString("bid_id");
            final String smallImage = value.getString("small_image");
            final String title = value.getString("title");
            final String content = value.getString("content");
            final String url = value.getString("url");

            // The capacity matches the two entries put here; the click map below holds three.
            final HashMap<String, String> impParams = new HashMap<String, String>(2);
            impParams.put("bid_id", bidId);
            impParams.put("imp_id", impId);
            result.impressionUrl = "https://adntokyo.gunosy.com/adn/impression";
            result.impressionParams = impParams;
            result.impressionPost = true;

            final HashMap<String, String> clickParams = new HashMap<String, String>(3);
            clickParams.put("bid_id", bidId);
            clickParams.put("imp_id", impId);
            clickParams.put("click_id", clickId);
            result.clickUrl = "https://adntokyo.gunosy.com/adn/click";
            result.clickParams = clickParams;
            result.clickPost = true;

            final NativeAdItem item = new NativeAdItem();
            item.title = title;
            item.description = content;
            item.imageUrl = smallImage;
            // Every {CLICK_ID} in the landing URL is replaced; for example, a URL ending
            // c={CLICK_ID} ends with c= followed by the generated UUID.
            item.clickUrl = url.replace("{CLICK_ID}", clickId);

            result.nativeAd = item;
        }
    }

    @Override
    public void getContent(AdContentResult result, String appId, String appVer, String settings,
                           ApiControlParam param, AdLogger logger, int type) {
        try {
            final int validate = validateParams(result, settings, type);
            if (0 != validate) {
                result.resultCode = validate;
                return;
            }

            final String url = buildShowUrl();
            HttpClient.HttpResponse response = HttpClient.request(url, logger, param.userAgent, false);
            switch (response.statusCode) {
                case HttpURLConnection.HTTP_OK:
                    final String json = response.body.trim();
                    parseResponse(result, json);
                    // parseResponse either throws, leaves nativeAd null or sets it, and only the
                    // last case counts as success.
                    if (null == result.nativeAd) {
                        result.resultCode = -7;
                    } else {
                        result.resultCode = 0;
                    }
                    break;
                // A 404 is this server's no-ad reply and maps to -4.
                case HttpURLConnection.HTTP_NOT_FOUND:
                    result.resultCode = -4;
                    break;
                default:
                    result.resultCode = -7;
            }
        } catch (Exception ex) {
            // JSONException from a missing key such as bid_id also lands here, so it gives -7 like
            // any other failure.
            result.resultCode = -7;
        }
    }
}
