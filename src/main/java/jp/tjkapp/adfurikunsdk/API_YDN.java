/*
 * Fetches ad content for ad type groups 0 and 1 and passes the trimmed response body through in
 * result.body instead of building a NativeAdItem. validateParams checks the group, a non-empty
 * user agent and the spot_id setting. It stores spot_id in a field that buildRequestUrl reads, so
 * validation has to run first. The result is 0 for a non-empty body, -4 for a 204, -2 for another
 * group, and -7 otherwise, including any exception.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class API_YDN extends API_Base {

    private String spotId;

    private int validateParams(String settings, ApiControlParam param, int type) {
        final int grp = AdSettings.groupOfType(type);
        if ((0 != grp) && (1 != grp)) {
            return -2;
        }

        // The user agent is both passed to HttpClient.request and encoded into the query, so an
        // empty one stops here with -7.
        if (TextUtils.isEmpty(param.userAgent)) {
            return -7;
        }

        this.spotId = getJsonValue(settings, "spot_id");
        if (TextUtils.isEmpty(this.spotId)) {
            return -7;
        }

        return 0;
    }

    private String buildRequestUrl(ApiControlParam param, int type) throws UnsupportedEncodingException {
        // URLEncoder applies form encoding with UTF-8, so each space in the user agent becomes a
        // plus sign.
        return "https://mobileappads.yahoo.co.jp/applipromotion/v1/AdService?spotId=" + this.spotId
                + "&userAgent=" + URLEncoder.encode(param.userAgent, "UTF-8");
    }

    @Override
    public void getContent(AdContentResult result, String appId, String appVer, String settings, ApiControlParam param, AdLogger logger, int type) {
        try {
            final int validate = validateParams(settings, param, type);
            if (0 != validate) {
                result.resultCode = validate;
                return;
            }

            final String url = buildRequestUrl(param, type);
            HttpClient.HttpResponse response = HttpClient.request(url, logger, param.userAgent, false);
            switch (response.statusCode) {
                case HttpURLConnection.HTTP_OK:
                    final String json = response.body.trim();
                    // A body made only of whitespace trims to empty and gives -7 rather than being
                    // stored as content.
                    if (!TextUtils.isEmpty(json)) {
                        result.body = json;
                        result.resultCode = 0;
                    } else {
                        result.resultCode = -7;
                    }
                    break;
                case HttpURLConnection.HTTP_NO_CONTENT:
                    result.resultCode = -4;
                    break;
                default:
                    result.resultCode = -7;
            }
        } catch (Exception ex) {
            result.resultCode = -7;
        }
    }
}
