/*
 * Requests one banner or interstitial bid over HTTP and turns the reply into RtbResultData for the
 * bid callback. bid() builds the JSON request, posts it with HttpClient, maps the status to error
 * codes and, on a 200, parses the first bid. Slot size, interstitial flag and language come from
 * the request params, and the user agent is spliced in after serialization. The endpoint depends
 * on HttpClient test mode, read once at construction.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DynalystBidClient implements BidSource {
    private static final String TAG = DynalystBidClient.class.getSimpleName();
    private final String endpoint;

    /**
     * Test mode is read once here, so a later change does not affect an existing instance.
     */
    public DynalystBidClient() {
        if (HttpClient.isTestMode()) {
            this.endpoint = "https://bid01-e.stg.dynalyst.jp/adfurikun/test";
        } else {
            this.endpoint = "https://bid01-e.dynalyst.jp/adfurikun";
        }
    }

    /**
     * Reads only the first seatbid and its first bid; a missing entry or a non-numeric price
     * throws, and bid() turns that into -7. Key 7002 selects the price coefficient, so coefficient
     * 0.5 and price "2.0" give 1.0, and the markup is wrapped in the same image-sizing page.
     */
    private void parseResponse(RtbResultData rtbResultData, String responseBody, RtbRequestParams rtbRequestParams) throws JSONException {
        JSONObject seatBid = new JSONObject(responseBody).getJSONArray("seatbid").getJSONObject(0);
        if (seatBid != null) {
            JSONObject bid = seatBid.getJSONArray("bid").getJSONObject(0);
            if (bid != null) {
                String price = bid.getString("price");
                String adm = bid.getString("adm");
                String markup;
                // Only non-empty markup is searched, and the click-URL macro is replaced with an
                // empty string.
                if (!TextUtils.isEmpty(adm)) {
                    markup = adm.replace("${SSP_CLICK_URL}", "");
                } else {
                    markup = adm;
                }
                double bidPrice = rtbRequestParams.getPriceCoefficient("7002") * Double.parseDouble(price);
                BidFactory bidFactory = new BidFactory();
                rtbResultData.price = bidFactory.createBid(bidPrice);
                // This source leaves the impression URL empty.
                rtbResultData.impUrl = "";
                rtbResultData.resHtml = "<html><head><base target=\"_blank\"><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><style>img{width:320px;height: auto;}@media screen and (min-width: 640px) and (orientation: portrait){img{width:640px;height:auto;}}@media screen and (min-width:768px) and (orientation:landscape){img{width:640px;height: auto;}}</style></head><body style='text-align:center;padding:0;margin:0;overflow:hidden;'>" + markup + "</body></html>";
                rtbResultData.adnKey = "7002";
                String log = "price:" + rtbResultData.price.getPrice() + ", impUrl:" + rtbResultData.impUrl + ", resHtml:" + rtbResultData.resHtml + ", adnKey:" + rtbResultData.adnKey;
            }
        }
    }

    /**
     * The imp id reuses the request id, instl is 1 only for creative type 9, the banner size comes
     * from the params, and the app object carries a bundle field; bcat and badv are added after
     * the user object, and only when they are non-empty.
     */
    private String buildRequestJson(RtbRequestParams rtbRequestParams, AdNetworkResponse adNetworkResponse) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("id", rtbRequestParams.getImpId());
        request.put("at", 2);
        request.put("tmax", rtbRequestParams.getTmax());
        JSONArray imps = new JSONArray();
        request.put("imp", imps);
        JSONObject imp = new JSONObject();
        imps.put(imp);
        imp.put("id", rtbRequestParams.getImpId());
        imp.put("instl", rtbRequestParams.getCreativeType() == 9 ? 1 : 0);
        JSONObject banner = new JSONObject();
        imp.put("banner", banner);
        banner.put("h", rtbRequestParams.getHeight());
        banner.put("w", rtbRequestParams.getWidth());
        banner.put("id", rtbRequestParams.getAppId());
        banner.put("pos", 1);
        JSONObject app = new JSONObject();
        request.put("app", app);
        app.put("id", rtbRequestParams.getAppId());
        JSONArray categories = new JSONArray();
        app.put("cat", categories);
        categories.put(rtbRequestParams.getCategory());
        app.put("bundle", rtbRequestParams.getBundle());
        JSONObject device = new JSONObject();
        request.put("device", device);
        device.put("dnt", 0);
        device.put("language", rtbRequestParams.getLanguage());
        // placeholder, replaced after serialization so the user agent is not escaped
        device.put("ua", "DYNALYST_NON_ESCAPE_USERAGENT");
        device.put("ip", rtbRequestParams.getIp());
        device.put("os", "Android");
        JSONObject user = new JSONObject();
        request.put("user", user);
        user.put("id", rtbRequestParams.getIfa());
        // A category that fails validation is left out and recorded as a warning rather than
        // failing the request.
        if (rtbRequestParams.getBcat() != null && rtbRequestParams.getBcat().length > 0) {
            JSONArray bcat = new JSONArray();
            for (String cat : rtbRequestParams.getBcat()) {
                if (isValidIabCategory(cat)) {
                    bcat.put(cat);
                } else {
                    adNetworkResponse.addError(new RtbWarning("IllegalArgument bcat:" + cat));
                }
            }
            request.put("bcat", bcat);
        }
        if (rtbRequestParams.getBadv() != null && rtbRequestParams.getBadv().length > 0) {
            JSONArray badv = new JSONArray();
            for (String domain : rtbRequestParams.getBadv()) {
                badv.put(domain);
            }
            request.put("badv", badv);
        }
        // The placeholder is replaced in the whole serialized string after every field has been
        // written.
        return request.toString().replace("DYNALYST_NON_ESCAPE_USERAGENT", rtbRequestParams.getUserAgent());
    }

    /**
     * Accepts only "IAB" followed by one or more digits: "IAB12" passes, while "IAB12-3", "IAB"
     * and null fail.
     */
    private boolean isValidIabCategory(String cat) {
        String part;
        if (TextUtils.isEmpty(cat)) {
            part = null;
        } else if (cat.startsWith("IAB")) {
            part = "IAB";
        } else {
            part = null;
        }
        if (part != null) {
            part = cat.substring(part.length());
            if (part.length() > 0 && TextUtils.isDigitsOnly(part)) {
                return true;
            }
        }
        return false;
    }

    @Override // jp.tjkapp.adfurikunsdk.BidSource
    public void bid(RtbRequestParams rtbRequestParams, BidCallback bidCallback) {
        AdNetworkResponse response = new RtbResponseImpl();
        RtbResultData rtbResultData = new RtbResultData();
        try {
            String jsonRequest = buildRequestJson(rtbRequestParams, response);
            HttpClient.HttpResponse httpResponse = HttpClient.post(this.endpoint, rtbRequestParams.getLogger(), rtbRequestParams.getUserAgent(), jsonRequest, null, rtbRequestParams.getIp(), false);
            // A 200 with a parsed bid succeeds; an empty body or empty markup gives -7, a 204
            // gives -4, and any other status gives -7 plus a warning with the key, status and
            // body.
            if (httpResponse.statusCode == HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(httpResponse.body)) {
                    parseResponse(rtbResultData, httpResponse.body.trim(), rtbRequestParams);
                    if (TextUtils.isEmpty(rtbResultData.resHtml)) {
                        response.setError(new RtbErrorCode(-7));
                    }
                } else {
                    response.setError(new RtbErrorCode(-7));
                }
            } else if (httpResponse.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                response.setError(new RtbErrorCode(-4));
            } else {
                response.setError(new RtbErrorCode(-7));
                response.addError(RtbWarning.create("7002", httpResponse.statusCode, httpResponse.body));
            }
        } catch (Exception e) {
            rtbRequestParams.getLogger().logExceptionWithMessage(TAG, e.getMessage(), e);
            response.setError(new RtbErrorCode(-7));
        }
        response.setResultData(rtbResultData);
        bidCallback.receive(response);
    }
}
