/*
 * Fetches one bid for key 7000 from a fixed HTTP bid endpoint and reports it through a
 * BidCallback. bid() builds the JSON request with buildRequestJson and posts it with
 * HttpClient.request. On a 200 reply, parseResponse turns the first bid's image and click URLs
 * into a banner page and puts a scaled price into a fresh RtbResultData. Build-time warnings and
 * the final error code go on one RtbResponseImpl, passed to the callback once at the end of every
 * path.
 */
package jp.tjkapp.adfurikunsdk;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SocdmRtbMediator implements BidSource
{
    private static final String TAG = SocdmRtbMediator.class.getSimpleName();

    /**
     * Fixed in the constructor from HttpClient.isTestMode().
     */
    private final String bidUrl;

    public SocdmRtbMediator() {
        bidUrl = HttpClient.isTestMode() ? "https://tg.test.socdm.com/rtb/bid?id=8365&posall=RTB&proto=adfuri" : "https://adfuri.socdm.com/rtb/bid?id=17873&posall=RTB&proto=adfuri";
    }

    /**
     * Unlike AdfurikunRtbMediator, tmax comes from getTmax() and imp carries flat impid, h, w and
     * pos fields. The app id is sent as aid and the bundle as app.domain, and bcat and badv sit
     * under a restrictions object.
     */
    private String buildRequestJson(RtbRequestParams requestParams, AdNetworkResponse adNetworkResponse) throws JSONException {
        JSONObject requestJson = new JSONObject();
        String userAgent = requestParams.getUserAgent();
        requestJson.put("id", requestParams.getImpId());

        //at
        requestJson.put("at", 2);	// 2: Second price auction

        //tmax
        requestJson.put("tmax", requestParams.getTmax());

        //imp
        JSONArray impArray = new JSONArray();
        requestJson.put("imp", impArray);
        JSONObject impObject = new JSONObject();
        impArray.put(impObject);

        //imp.impid
        impObject.put("impid", requestParams.getImpId());

        //imp.h
        impObject.put("h", requestParams.getHeight());

        //imp.w
        impObject.put("w", requestParams.getWidth());

        //imp.pos
        impObject.put("pos", 1);	// 1: ATF

        //app
        JSONObject appObject = new JSONObject();
        requestJson.put("app", appObject);

        //app.aid
        appObject.put("aid", requestParams.getAppId());

        //app.name
        appObject.put("name", requestParams.getAppName());

        //app.cat
        JSONArray appCatArray = new JSONArray();
        appObject.put("cat", appCatArray);

        //app.cat.0
        appCatArray.put(requestParams.getCategory());

        //app.domain
        appObject.put("domain", requestParams.getBundle());

        //device
        JSONObject deviceObject = new JSONObject();
        requestJson.put("device", deviceObject);

        deviceObject.put("ip", requestParams.getIp());

        deviceObject.put("ua", userAgent);

        deviceObject.put("language", requestParams.getLanguage());

        deviceObject.put("ifa", requestParams.getIfa());

        //restrictions
        JSONObject restrictionsObject = new JSONObject();
        // restrictions is always sent, as an empty object when neither bcat nor badv has entries.
        requestJson.put("restrictions", restrictionsObject);

        String[] bcat = requestParams.getBcat();
        // Each entry that parseBcatEntry accepts becomes a one-key object such as {"iab": "12"} or
        // {"so": "3"}; an unparsable entry is skipped and adds a warning.
        if (bcat != null && bcat.length > 0) {
            JSONArray jsonArray = new JSONArray();
            for (String cat : bcat) {
                String bcatEntry[] = parseBcatEntry(cat);

                if (!TextUtils.isEmpty(bcatEntry[0])) {
                    JSONObject bcatObject = new JSONObject();
                    bcatObject.put(bcatEntry[0], bcatEntry[1]);
                    jsonArray.put(bcatObject);
                } else {
                    adNetworkResponse.addError(new RtbWarning("IllegalArgument bcat:" + cat));
                }
            }
            restrictionsObject.put("bcat", jsonArray);
        }

        String[] badv = requestParams.getBadv();
        // Null or empty domains are skipped without a warning.
        if (badv != null && badv.length > 0) {
            JSONArray jsonArray = new JSONArray();
            for (String domain : badv) {
                if (!TextUtils.isEmpty(domain)) {
                    JSONObject badvObject = new JSONObject();
                    badvObject.put("domain", domain);
                    jsonArray.put(badvObject);
                }
            }
            restrictionsObject.put("badv", jsonArray);
        }

        return requestJson.toString();
    }

    /**
     * Reads the first bid of the first seatbid; an empty seatbid array leaves data untouched. A
     * missing bid array, or a missing price, impurl, clickurl or imgurl, throws JSONException,
     * which bid() maps to -7.
     */
    private void parseResponse(RtbResultData data, String responseBody, RtbRequestParams requestParams) throws JSONException {
        JSONObject resJson = new JSONObject(responseBody);
        JSONArray seatbidArray = resJson.getJSONArray("seatbid");
        if (seatbidArray != null && seatbidArray.length() > 0) {
            JSONObject seatbidObject = seatbidArray.getJSONObject(0);
            if (seatbidObject != null) {
                JSONObject bidObject = seatbidObject.getJSONArray("bid").getJSONObject(0);
                if (bidObject != null) {
                    String price = bidObject.getString("price");
                    String impUrl = bidObject.getString("impurl");
                    String click = bidObject.getString("clickurl");
                    String imgurl = bidObject.getString("imgurl");

                    // An empty price leaves data at its defaults, so bid() sees an empty resHtml
                    // and reports -4.
                    if (!TextUtils.isEmpty(price)) {
                        // The URLs are HTML-escaped because they go inside double-quoted href and
                        // src attributes.
                        click = TextUtils.htmlEncode(click);
                        imgurl = TextUtils.htmlEncode(imgurl);
                        String html;
                        // Creative type 9 gets a page without the width CSS, with a width
                        // attribute on the image instead. Every other type gets images sized
                        // 320px, or 640px on wider screens.
                        if (requestParams.getCreativeType() != 9) {
                            html = "<html><head><base target=\"_blank\"><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /><style>img{width:" + 320 + "px;height: auto;}@media screen and (min-width: 640px) and (orientation: portrait){img{width:640px;height:auto;}}@media screen and (min-width:768px) and (orientation:landscape){img{width:640px;height: auto;}}</style></head><body style='text-align:center;padding:0;margin:0;overflow:hidden;'><div style=\"text-align:center;\"><a href=\"" + click + "\"><img src=\"" + imgurl + "\"></a></div></body></html>";
                        } else {
                            html = "<html><head><base target=\"_blank\"><meta http-equiv='Content-Type' content='text/html; charset=utf-8' /></head><body style='text-align:center;padding:0;margin:0;overflow:hidden;'><div style=\"text-align:center;\"><a href=\"" + click + "\"><img src=\"" + imgurl + "\" width=\"100%%\"></a></div></body></html>";
                        }

                        // Scaled by the "7000" coefficient, e.g. a price of "120" with coefficient
                        // 0.5 gives 60.0. A non-numeric price throws NumberFormatException, which
                        // bid() catches.
                        double bidPrice = Double.parseDouble(price);
                        bidPrice *= requestParams.getPriceCoefficient("7000");

                        BidFactory factory = new BidFactory();
                        data.price = factory.createBid(bidPrice);
                        data.impUrl = impUrl;
                        data.resHtml = html;
                        data.adnKey = "7000";
                        // Overrides the default RtbResultData macro for results from this bidder.
                        data.winningPriceMacro = "${SSP_WINNING_PRICE}";

                        String logString = "price:" + data.price.getPrice() + ", impUrl:" + data.impUrl + ", resHtml:" + data.resHtml + ", adnKey:" + data.adnKey;
                    }
                }
            }
        }
    }

    /**
     * Splits a category into a lowercase prefix and its digits, e.g. "IAB12" gives {"iab","12"}
     * and "SO3" gives {"so","3"}. Null, empty, another prefix, no digits or any non-digit give
     * {"",""}, which the caller treats as invalid.
     */
    private String[] parseBcatEntry(String cat) {
        String[] result = {"", ""};

        if (!TextUtils.isEmpty(cat)) {
            String startString = null;
            if (cat.startsWith("IAB")) {
                startString = "IAB";
            } else if (cat.startsWith("SO")) {
                startString = "SO";
            }

            if (startString != null) {
                String tmpNumber = cat.substring(startString.length());
                if (tmpNumber.length() > 0 && TextUtils.isDigitsOnly(tmpNumber)) {
                    // Locale.ENGLISH keeps the lowercase of "IAB" as "iab" whatever the device's
                    // default locale is.
                    result[0] = startString.toLowerCase(Locale.ENGLISH);
                    result[1] = tmpNumber;
                }
            }
        }

        return result;
    }

    /**
     * Same flow as AdfurikunRtbMediator.bid, except that a 200 reply leaving resHtml empty gives
     * -4 instead of -7. Otherwise 204 gives -4, and an empty body, any other status (with a
     * warning holding status and body) or any exception gives -7.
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
                        result.setError(new RtbErrorCode(-4));
                    }
                } else {
                    result.setError(new RtbErrorCode(-7));
                }
            } else if (res.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                result.setError(new RtbErrorCode(-4));
            } else {
                result.setError(new RtbErrorCode(-7));
                result.addError(RtbWarning.create("7000", res.statusCode, res.body));
            }
        } catch (Exception e) {
            requestParams.getLogger().logExceptionWithMessage(TAG, e.getMessage(), e);
            result.setError(new RtbErrorCode(-7));
        }

        result.setResultData(data);
        callback.receive(result);
    }
}
