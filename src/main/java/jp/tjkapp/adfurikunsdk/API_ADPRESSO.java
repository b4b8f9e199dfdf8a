/*
 * Fetches one native ad for ad type groups 3 and 4 and records the outcome in the shared
 * AdContentResult. getContent checks the group and reads adspace_id from the settings JSON,
 * buildRequestUrl builds the GET query from it, and parseResponse reads the first entry of the
 * array stored under that same ID. Every path writes a resultCode: -2 for another group, -4 for an
 * empty ad list, -5 when the request path throws, -7 for missing settings or bad responses, and 0
 * only when all five ad fields are present and non-empty.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class API_ADPRESSO extends API_Base {

    /**
     * User agent and IP address go through urlEncode, while publisherID and idfa are appended as
     * given; secure=1 and imp=2 are fixed query values.
     */
    private String buildRequestUrl(String publisherID, ApiControlParam param) {
        return "https://apfth.valuecommerce.com/fetcha?sid=" + publisherID + "&r_ua=" + urlEncode(param.userAgent) + "&r_ip=" + urlEncode(param.ipua.address)
                + "&idfa=" + param.idfa + "&r_ref=" + "" + "&secure=1&imp=2";
    }

    private void parseResponse(AdContentResult result, String json, String publisherID, AdLogger logger) {
        // -7 is the default failure code here; it is replaced only by -4 for an empty ad list or
        // by 0 for a complete ad.
        result.resultCode = -7;

        try {
            JSONObject obj = new JSONObject(json);

            // The ads sit under a key equal to the publisher ID sent in the request, so a reply
            // without that key throws JSONException and ends as -7.
            JSONArray array = obj.getJSONArray(publisherID);

            if (array.length() == 0) {
                result.resultCode = -4;
            } else {
                // Only the first ad is used; getString throws when a key is absent, so both
                // missing and empty fields end in -7.
                JSONObject data = array.getJSONObject(0);
                String title = data.getString("title");
                String desc = data.getString("desc");
                String img = data.getString("img");
                String link = data.getString("url");
                String imp = data.getString("imp_url");

                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(desc) || TextUtils.isEmpty(img) || TextUtils.isEmpty(link) ||
                        TextUtils.isEmpty(imp)) {
                    result.resultCode = -7;
                } else {
                    result.nativeAd = new NativeAdItem();
                    result.nativeAd.imageUrl = img;
                    result.nativeAd.title = title;
                    result.nativeAd.description = desc;
                    result.nativeAd.clickUrl = link;
                    result.impUrl = imp;

                    result.resultCode = 0;
                }
            }
        } catch (JSONException e) {
            result.resultCode = -7;
            // Clearing nativeAd means no ad object is reported alongside the -7 failure code.
            result.nativeAd = null;
        }
    }

    @Override
    protected void getContent(AdContentResult result, String appId, String appVer, String settings,
                              ApiControlParam param, AdLogger logger, int type) {
        int grp = AdSettings.groupOfType(type);
        // Only groups 3 and 4 are served; for example, a type whose group is 0 returns -2 before
        // any network work.
        if ((grp != 3)
                && (grp != 4)) {
            result.resultCode = -2;
            return;
        }

        String publisherID = getJsonValue(settings, "adspace_id");
        if (TextUtils.isEmpty(publisherID)) {
            result.resultCode = -7;
            return;
        }

        try {
            String req = buildRequestUrl(publisherID, param);
            HttpClient.HttpResponse response = HttpClient.request(req, logger, param.userAgent, false);
            switch (response.statusCode) {
                case HttpURLConnection.HTTP_OK:
                    String body = response.body;

                    if (body.length() > 0) {
                        // The body is trimmed before parsing, so a body made only of whitespace
                        // passes the length check and then fails JSON parsing with -7.
                        parseResponse(result, body.trim(), publisherID, logger);
                    } else {
                        result.resultCode = -7;
                    }

                    break;

                default:
                    result.resultCode = -7;
                    break;
            }
        } catch (Exception e) {
            // Any other exception from building the URL, making the request or reading the body
            // maps to -5, which is kept separate from the -7 used for bad data.
            result.resultCode = -5;
        }
    }

}
