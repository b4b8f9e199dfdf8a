/*
 * Requests one banner bid over HTTP and turns the reply into RtbResultData for the bid callback.
 * bid() builds an OpenRTB-style JSON request with buildRequestJson, posts it with HttpClient and
 * maps the HTTP status to error codes on an RtbResponseImpl. On a 200 with a body, it reads the
 * first bid with parseResponse. Invalid blocked categories are recorded as warnings on the same
 * response, and the request is still sent.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BypassBidClient implements BidSource {
    private static final String TAG = BypassBidClient.class.getSimpleName();
    /**
     * Bid URL fixed in the constructor and used by every bid() call.
     */
    private final String endpoint;

    public BypassBidClient() {
        if (HttpClient.isTestMode()) {
        }
        this.endpoint = "https://f.bid.bypass.jp/bid-adf";
    }

    /**
     * Reads only the first seatbid and its first bid. A missing array or entry, or a non-numeric
     * price, throws, and bid() turns that into error -7. The price is scaled by the coefficient
     * for key 7003, so coefficient 0.8 and price "1.5" give 1.2. The markup is wrapped in a page
     * whose CSS sets images to 320 px wide, or 640 px on wider screens.
     */
    private void parseResponse(RtbResultData rtbResultData, String responseBody, RtbRequestParams rtbRequestParams) throws JSONException {
        JSONObject seatBid = new JSONObject(responseBody).getJSONArray("seatbid").getJSONObject(0);
        if (seatBid != null) {
            JSONObject bid = seatBid.getJSONArray("bid").getJSONObject(0);
            if (bid != null) {
                String price = bid.getString("price");
                String adm = bid.getString("adm");
                double bidPrice = rtbRequestParams.getPriceCoefficient("7003") * Double.parseDouble(price);
                BidFactory bidFactory = new BidFactory();
                rtbResultData.price = bidFactory.createBid(bidPrice);
                // This source leaves the impression URL empty.
                rtbResultData.impUrl = "";
                rtbResultData.resHtml = "<html><head><base target=\"_blank\"><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><style>img{width:320px;height: auto;}@media screen and (min-width: 640px) and (orientation: portrait){img{width:640px;height:auto;}}@media screen and (min-width:768px) and (orientation:landscape){img{width:640px;height: auto;}}</style></head><body style='text-align:center;padding:0;margin:0;overflow:hidden;'>" + adm + "</body></html>";
                rtbResultData.adnKey = "7003";
                String log = "price:" + rtbResultData.price.getPrice() + ", impUrl:" + rtbResultData.impUrl + ", resHtml:" + rtbResultData.resHtml + ", adnKey:" + rtbResultData.adnKey;
            }
        }
    }

    /**
     * Builds the request with auction type 2, the caller's tmax, and one imp with id "1" and a
     * fixed 320×50 non-interstitial banner, plus app, device and user objects filled from the
     * params; bcat and badv are added only when they are non-empty.
     */
    private String buildRequestJson(RtbRequestParams rtbRequestParams, AdNetworkResponse adNetworkResponse) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("id", rtbRequestParams.getImpId());
        request.put("at", 2);
        request.put("tmax", rtbRequestParams.getTmax());
        if (rtbRequestParams.getBcat() != null && rtbRequestParams.getBcat().length > 0) {
            JSONArray bcat = new JSONArray();
            for (String cat : rtbRequestParams.getBcat()) {
                // A category that fails validation is left out and recorded as a warning rather
                // than failing the request.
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
        JSONArray imps = new JSONArray();
        request.put("imp", imps);
        JSONObject imp = new JSONObject();
        imps.put(imp);
        imp.put("id", "1");
        imp.put("instl", 0);
        imp.put("tagid", rtbRequestParams.getAppId());
        JSONObject banner = new JSONObject();
        imp.put("banner", banner);
        banner.put("w", 320);
        banner.put("h", 50);
        banner.put("id", rtbRequestParams.getAppId());
        banner.put("pos", 1);
        JSONObject app = new JSONObject();
        request.put("app", app);
        app.put("id", rtbRequestParams.getAppId());
        JSONArray categories = new JSONArray();
        app.put("cat", categories);
        categories.put(rtbRequestParams.getCategory());
        // The bundle is sent in the domain field.
        app.put("domain", rtbRequestParams.getBundle());
        JSONObject device = new JSONObject();
        request.put("device", device);
        device.put("dnt", 0);
        device.put("ua", rtbRequestParams.getUserAgent());
        device.put("ip", rtbRequestParams.getIp());
        device.put("os", "Android");
        JSONObject user = new JSONObject();
        request.put("user", user);
        user.put("id", rtbRequestParams.getIfa());
        return request.toString();
    }

    /**
     * Accepts only "IAB" followed by one or more digits: "IAB7" passes, while "IAB7-1", "IAB",
     * "iab7", empty and null fail.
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
            // A 200 with a parsed bid succeeds; an empty body or empty markup gives -7, a 204 (no
            // content) gives -4, and any other status gives -7 plus a warning carrying the key,
            // status and body.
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
                response.addError(RtbWarning.create("7003", httpResponse.statusCode, httpResponse.body));
            }
        } catch (Exception e) {
            rtbRequestParams.getLogger().logExceptionWithMessage(TAG, e.getMessage(), e);
            response.setError(new RtbErrorCode(-7));
        }
        response.setResultData(rtbResultData);
        bidCallback.receive(response);
    }
}
