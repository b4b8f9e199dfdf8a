/*
 * Carries the per-request values every BidSource reads: sizes, floor, blocked categories and
 * domains, device and app data, the bidder keys, per-key settings and the logger. All fields are
 * set once in the constructor and read through getters. getPriceCoefficient reads the settings
 * JSON, and toString dumps every declared field by reflection for verbose logging.
 */
package jp.tjkapp.adfurikunsdk;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

class RtbRequestParams
{
    private String bidderId;
    private String appId;
    private float bidFloor;
    private int width;
    private int height;
    private String category;
    private String[] bcat;
    private String[] badv;
    private int creativeType;
    private String ifa;
    private String userAgent;
    private String bundle;
    private String appName;
    private String ip = "";
    private String impId;
    private String[] rtbKeys;
    private AdLogger logger;
    private int tmax;
    private String language;

    /**
     * Per-bidder settings keyed by bidder key, such as "7000"; getPriceCoefficient reads them.
     */
    private JSONObject settings;

    public RtbRequestParams(String bidderId, String appId, float bidFloor, int width, int height, String category, String[] bcat, String[] badv, int creativeType, String ifa, String ip, String userAgent, String bundle, String appName, String impId, int tmax, String language, String[] rtbKeys, JSONObject settings, AdLogger logger) {
        this.bidderId = bidderId;
        this.appId = appId;
        this.bidFloor = bidFloor;
        this.width = width;
        this.height = height;
        this.category = category;
        this.bcat = bcat;
        this.badv = badv;
        this.creativeType = creativeType;
        this.ifa = ifa;
        this.userAgent = userAgent;
        this.bundle = bundle;
        this.appName = appName;
        this.ip = ip;
        this.impId = impId;
        this.tmax = tmax;
        this.language = language;
        this.rtbKeys = rtbKeys;
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * Looks up settings[rtbKey].price_coefficient. A missing key or value, or a non-number, raises
     * JSONException and leaves 1.0. Zero or negative values also give 1.0, so 0.8 returns 0.8
     * while -1 returns 1.0. settings must not be null, since only JSONException is caught.
     */
    public float getPriceCoefficient(String rtbKey) {
        float returnCoefficient = 1.0f;
        float coefficient = 1.0f;
        try {
            coefficient = (float) settings.getJSONObject(rtbKey).getDouble("price_coefficient");
        } catch (JSONException ex) {
            // continue
        }

        // Because the test is negated, a NaN coefficient passes through unchanged instead of
        // falling back to 1.0.
        if (!(coefficient <= 0)) {
            returnCoefficient = coefficient;
        }
        return returnCoefficient;
    }

    public String getIp() {
        return ip;
    }

    public String getAppId() {
        return appId;
    }

    public float getBidFloor() {
        return bidFloor;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getCategory() {
        return category;
    }

    public String[] getBcat() {
        return bcat;
    }

    public String[] getBadv() {
        return badv;
    }

    public int getCreativeType() {
        return creativeType;
    }

    public String getIfa() {
        return ifa;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public String getBundle() {
        return bundle;
    }

    public String getAppName() {
        return appName;
    }

    public String getImpId() {
        return impId;
    }

    public String[] getRtbKeys() {
        return rtbKeys;
    }

    public AdLogger getLogger() {
        return logger;
    }

    public int getTmax() {
        return tmax;
    }

    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Class: " + getClass().getCanonicalName() + "\n");
        sb.append("Settings:\n");
        // getDeclaredFields includes private fields such as settings and logger, and setAccessible
        // lets them be read.
        Field[] fields = getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                sb.append(field.getName() + " = " + field.get(this) + "\n");
                // "[Ljava.lang.String;" is the runtime class name of String[]. Such fields also
                // get their elements listed, e.g. bcat {"IAB1","IAB2"} adds "data:[IAB1,IAB2,]"
                // with a trailing comma.
                if (field.get(this) != null && field.get(this).getClass().getName().equals("[Ljava.lang.String;")) {
                    sb.append("data:[");
                    for (String string : (String[]) field.get(this)) {
                        sb.append(string + ",");
                    }
                    sb.append("]\n");
                }
            } catch (IllegalAccessException e) {
                sb.append(field.getName() + " = access denied\n");
            }
        }

        return sb.toString();
    }
}
