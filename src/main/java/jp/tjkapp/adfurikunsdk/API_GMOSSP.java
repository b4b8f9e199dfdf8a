/*
 * Requests one native ad for ad type groups 3 and 4 and copies the first element of a JSON array
 * response into the shared AdContentResult. getContent checks the group and that the settings
 * string is non-empty, then hands the whole settings string to buildRequestUrl. buildRequestUrl
 * extracts space_id from it and adds the advertising ID and its opt-out flag. A 204 reply or an
 * empty array gives -4, while other statuses, empty bodies and parse exceptions give -7; a parsed
 * ad fills nativeAd and impressionUrl.
 */
package jp.tjkapp.adfurikunsdk;

import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;

public class API_GMOSSP extends API_Base {

    /**
     * The settings argument is the raw settings JSON, and space_id is read from it here.
     */
    private String buildRequestUrl(String settings, ApiControlParam param) {
        String spaceId = getJsonValue(settings, "space_id");
        String idfa;
        // With no advertising ID, auid is sent empty with auid_dnt=1; otherwise, for an ID of abc,
        // the tail becomes &auid=abc&auid_dnt=0.
        if (TextUtils.isEmpty(param.idfa)) {
            idfa = "&auid_dnt=1";
        } else {
            idfa = param.idfa + "&auid_dnt=0";
        }

        return "https://sp.gmossp-sp.jp/ads/ssp.ad?space_id=" + spaceId + "&ad_format=json&ua=" + Uri.encode(param.userAgent)
                + "&auid=" + idfa;
    }

    private void parseResponse(AdContentResult result, String json, String idfa, int type, AdLogger logger) {
        try {
            JSONArray array = new JSONArray(json);
            if (array.length() > 0) {
                Object content = array.get(0);
                // Element 0 is turned back into JSON text so that each field can be read by key
                // with getJsonValue.
                String adJson = content.toString();
                String clickUrl = getJsonValue(adJson,"clickUrl");
                String imageUrl = getJsonValue(adJson,"imageUrl");
                String title = getJsonValue(adJson,"title");
                String description = getJsonValue(adJson,"description");
                String impressionUrl = getJsonValue(adJson,"impressionUrl");

                result.nativeAd = new NativeAdItem();
                result.nativeAd.imageUrl = imageUrl;
                result.nativeAd.clickUrl = clickUrl;
                result.nativeAd.title = title;
                result.nativeAd.description = description;
                // A missing or null impression URL becomes an empty string, so impressionUrl is
                // never null for a parsed ad.
                if (TextUtils.isEmpty(impressionUrl)) {
                    impressionUrl = "";
                }
                result.impressionUrl = impressionUrl;
            } else {
                result.resultCode = -4;
                return;
            }
        } catch (Exception e) {
            // Any exception during parsing, such as a body that is not a JSON array, is logged
            // with its stack and reported as -7.
            logger.logDebug(LogConstants.TAG, "Exception");
            logger.logException(LogConstants.TAG, e);
            result.resultCode = -7;
        }
    }

    /**
     * コンテント取得
     */
    @Override
    public void getContent(AdContentResult result, String appId, String appVer, String settings,
                           ApiControlParam param, AdLogger logger, int type) {
        int grp = AdSettings.groupOfType(type);
        if ((grp != 3)
                && (grp != 4)) {
            result.resultCode = -2;
            return;
        }

        // The raw settings JSON is carried forward under this name; its emptiness is the only
        // check here, and space_id is read later inside buildRequestUrl.
        String publisherId = settings;

        if (TextUtils.isEmpty(publisherId)) {
            result.resultCode = -7;
            return;
        }

        String req = buildRequestUrl(publisherId, param);
        HttpClient.HttpResponse response = HttpClient.request(req, logger, param.userAgent, false);
        switch (response.statusCode) {
            case HttpURLConnection.HTTP_OK:
                String body = response.body;

                if ( body.length() > 0) {
                    parseResponse(result, body.trim(), param.idfa, type, logger);
                } else {
                    result.resultCode = -7;
                }
                break;

            // 204 means the server has no ad to serve and maps to -4, the same code as an empty
            // array.
            case HttpURLConnection.HTTP_NO_CONTENT:
                result.resultCode = -4;
                break;
            default:
                result.resultCode = -7;
                break;
        }
    }

}
