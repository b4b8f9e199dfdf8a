/*
 * Fetches one bid for key 7001 from a fixed HTTP bid endpoint and reports it through a
 * BidCallback. bid() builds a JSON bid request with buildRequestJson and posts it with
 * HttpClient.request. On a 200 reply, parseResponse fills a fresh RtbResultData with the scaled
 * price, the impression URL and the wrapped ad markup. Warnings found while building the request,
 * and the final error code, are recorded on one RtbResponseImpl, which goes to the callback once
 * at the end of every path.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdfurikunRtbMediator implements BidSource
{
    private static final String TAG = AdfurikunRtbMediator.class.getSimpleName();

    /**
     * Chosen once in the constructor: HttpClient.isTestMode() selects the test or the live
     * endpoint for the lifetime of this instance.
     */
    private final String bidUrl;

    public AdfurikunRtbMediator() {
        bidUrl = HttpClient.isTestMode() ? "https://bid-adfurikun.fout.jp/?xid=adfurikun-test" : "https://bid-adfurikun.fout.jp/?xid=adfurikun";
    }

    /**
     * The response object is used here only to collect a warning for each rejected bcat entry. The
     * top-level id and the single imp id both take getImpId(), and tmax is fixed at 200 rather
     * than read from the params.
     */
    private String buildRequestJson(RtbRequestParams requestParams, AdNetworkResponse adNetworkResponse) throws JSONException {
        JSONObject requestJson = new JSONObject();
        String userAgent = requestParams.getUserAgent();
        requestJson.put("id", requestParams.getImpId());

        //at
        requestJson.put("at", 2);

        //tmax
        requestJson.put("tmax", 200);

        //bcat
        String[] bcat = requestParams.getBcat();
        // Only entries that isValidBcat accepts are sent: "IAB12" is kept, while "IAB", "IABx" or
        // "SO3" each add a warning. The key is still written, possibly as an empty array, whenever
        // the input array is non-empty.
        if (bcat != null && bcat.length > 0) {
            JSONArray jsonArray = new JSONArray();
            for (String cat : bcat) {
                if (isValidBcat(cat)) {
                    jsonArray.put(cat);
                } else {
                    adNetworkResponse.addError(new RtbWarning("IllegalArgument bcat:" + cat));
                }
            }
            requestJson.put("bcat", jsonArray);
        }

        //badv
        String[] badv = requestParams.getBadv();
        // Null or empty domains are dropped silently; every other domain becomes an object of the
        // form {"domain": d}.
        if (badv != null && badv.length > 0) {
            JSONArray jsonArray = new JSONArray();
            for (String domain : badv) {
                if (!TextUtils.isEmpty(domain)) {
                    JSONObject badvObject = new JSONObject();
                    badvObject.put("domain", domain);
                    jsonArray.put(badvObject);
                }
            }
            requestJson.put("badv", jsonArray);
        }

        //imp
        JSONArray impArray = new JSONArray();
        requestJson.put("imp", impArray);
        JSONObject impObject = new JSONObject();
        impArray.put(impObject);
        impObject.put("id", requestParams.getImpId());

        //banner
        JSONObject bannerObject = new JSONObject();
        impObject.put("banner", bannerObject);

        //banner.w
        bannerObject.put("w", requestParams.getWidth());

        //banner.h
        bannerObject.put("h", requestParams.getHeight());

        //banner.pos
        bannerObject.put("pos", 1);    // 1: ATF

        //bidfloor
        float bidFloor = requestParams.getBidFloor();
        // A floor of zero or below is left out entirely; a positive floor is sent as a string with
        // currency JPY, e.g. 50.0f becomes "50.0".
        if (bidFloor > 0) {
            impObject.put("bidfloor", String.valueOf(bidFloor));
            impObject.put("bidfloorcur", "JPY");
        }

        //app
        JSONObject appObject = new JSONObject();
        requestJson.put("app", appObject);

        //app.id
        appObject.put("id", requestParams.getAppId());

        //app.name
        appObject.put("name", requestParams.getAppName());

        //app.bundle
        appObject.put("bundle", requestParams.getBundle());

        //app.cat
        JSONArray appCatArray = new JSONArray();
        appObject.put("cat", appCatArray);
        appCatArray.put(requestParams.getCategory());

        //device
        JSONObject deviceObject = new JSONObject();
        requestJson.put("device", deviceObject);

        //ip
        deviceObject.put("ip", requestParams.getIp());

        //ua
        deviceObject.put("ua", userAgent);

        //ifa
        deviceObject.put("ifa", requestParams.getIfa());

        //language
        deviceObject.put("language", requestParams.getLanguage());

        //os
        deviceObject.put("os", "Android");

        return requestJson.toString();
    }

    /**
     * Reads only the first bid of the first seatbid. A missing or empty array, a missing price,
     * iurl or adm, or a non-numeric price throws, and bid() turns that into code -7. The price is
     * scaled by getPriceCoefficient("7001"), e.g. "100" with coefficient 0.8 gives 80.0.
     */
    private void parseResponse(RtbResultData data, String responseBody, RtbRequestParams requestParams) throws JSONException {
        JSONObject resJson = new JSONObject(responseBody);
        JSONObject seatbidObject = resJson.getJSONArray("seatbid").getJSONObject(0);
        if (seatbidObject != null) {
            JSONObject bidObject = seatbidObject.getJSONArray("bid").getJSONObject(0);
            if (bidObject != null) {
                String price = bidObject.getString("price");
                String impurl = bidObject.getString("iurl");
                String html = bidObject.getString("adm");

                double bidPrice = requestParams.getPriceCoefficient("7001") * Double.parseDouble(price);


                BidFactory factory = new BidFactory();
                data.price = factory.createBid(bidPrice);
                data.impUrl = impurl;
                int dev_width = 320;
                // Wraps the adm markup in a full page whose CSS sizes images to 320px wide, or
                // 640px on wider screens. It appends a script that queues the request's ifa as
                // device_id and then loads an external script asynchronously.
                data.resHtml = "<html><head><base target=\"_blank\"><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><style>img{width:" + dev_width + "px;height: auto;}@media screen and (min-width: 640px) and (orientation: portrait){img{width:640px;height:auto;}}@media screen and (min-width:768px) and (orientation:landscape){img{width:640px;height: auto;}}</style></head><body style='text-align:center;padding:0;margin:0;overflow:hidden;'>" + html + "<script type=\"text/javascript\"> var _fout_queue = _fout_queue || {}; if (_fout_queue.device_id_sync === void 0) _fout_queue.device_id_sync = {}; if (_fout_queue.device_id_sync.queue === void 0) _fout_queue.device_id_sync.queue = []; _fout_queue.device_id_sync.queue.push({'src': 'adfurikun','device_id': '" + requestParams.getIfa() + "'});(function() { var el = document.createElement('script'); el.type = 'text/javascript'; el.async = true; el.src = (('https:' == document.location.protocol) ? 'https://' : 'http://') + 'js.fout.jp/device_id_sync.js'; var s = document.getElementsByTagName('script')[0]; s.parentNode.insertBefore(el, s);})();</script></body></html>";
                data.adnKey = "7001";
                // Results from this bidder are marked not valid, so isValid() on the response
                // returns false; winningPriceMacro keeps its constructor default.
                data.valid = false;

                String logString = "price:" + data.price.getPrice() + ", impUrl:" + data.impUrl + ", resHtml:" + data.resHtml + ", adnKey:" + data.adnKey;
            }
        }
    }

    /**
     * Accepts a category only if it is "IAB" followed by at least one character, all of them
     * digits; null, empty and any other prefix yield false.
     */
    private boolean isValidBcat(String cat) {
        boolean result = false;

        if (!TextUtils.isEmpty(cat)) {
            String startString = null;
            if (cat.startsWith("IAB")) {
                startString = "IAB";
            }

            if (startString != null) {
                String tmpNumber = cat.substring(startString.length());
                if (tmpNumber.length() > 0 && TextUtils.isDigitsOnly(tmpNumber)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Runs synchronously on the calling thread. Error codes are -4 for HTTP 204, and -7 for an
     * empty body, a reply that left resHtml empty, any other status (plus a warning with status
     * and body) or any exception. Data is attached and callback.receive is called once on every
     * path, so a failure delivers the RtbResultData constructor defaults.
     */
    @Override
    public void bid(RtbRequestParams requestParams, BidCallback callback) {
        AdNetworkResponse result = new RtbResponseImpl();
        RtbResultData data = new RtbResultData();

        try {
            String requestJson = buildRequestJson(requestParams, result);
            HttpClient.HttpResponse res = HttpClient.request(bidUrl, requestParams.getLogger(), requestParams.getUserAgent(), requestJson, null, requestParams.getIp(), false);
            if (res.statusCode == HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(res.body)) {
                    parseResponse(data, res.body.trim(), requestParams);

                    if (TextUtils.isEmpty(data.resHtml)) {
                        result.setError(new RtbErrorCode(-7));
                    }
                } else {
                    result.setError(new RtbErrorCode(-7));
                }
            } else if (res.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                result.setError(new RtbErrorCode(-4));
            } else {
                result.setError(new RtbErrorCode(-7));
                result.addError(RtbWarning.create("7001", res.statusCode, res.body));
            }
        } catch (Exception e) {
            requestParams.getLogger().logExceptionWithMessage(TAG, e.getMessage(), e);
            result.setError(new RtbErrorCode(-7));
        }

        result.setResultData(data);
        callback.receive(result);
    }
}
