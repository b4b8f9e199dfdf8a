/*
 * An AdNetworkResponse holding one RtbResultData, one error code and a list of warnings. Every
 * data getter reads straight from resultData, so setResultData must be called before any of them.
 * It must be called again after clear(), which nulls both resultData and error.
 */
package jp.tjkapp.adfurikunsdk;

import java.lang.reflect.Field;
import java.util.ArrayList;

class RtbResponseImpl implements AdNetworkResponse
{
    private RtbResultData resultData;
    /**
     * Starts at code 0; the mediators replace it with a negative code on failure, and getError
     * returns whichever was set last.
     */
    private RtbErrorCode error = new RtbErrorCode(0);
    private ArrayList<RtbWarning> errors = new ArrayList<RtbWarning>();

    public RtbResponseImpl() {
    }

    @Override
    public String getHtml() {
        return resultData.resHtml;
    }

    @Override
    public void setResultData(RtbResultData result) {
        resultData = result;
    }

    @Override
    public void setError(RtbErrorCode error) {
        this.error = error;
    }

    /**
     * Warnings accumulate here and are emptied only by clear() or clearErrors(); setError, by
     * contrast, replaces the single error.
     */
    @Override
    public void addError(RtbWarning error) {
        this.errors.add(error);
    }

    @Override
    public String getImpUrl() {
        return resultData.impUrl;
    }

    @Override
    public String getAdnKey() {
        return resultData.adnKey;
    }

    @Override
    public String getWinningPriceMacro() {
        return resultData.winningPriceMacro;
    }

    @Override
    public boolean isValid() {
        return resultData.valid;
    }

    @Override
    public BidFactory.Bid getPrice() {
        return resultData.price;
    }

    @Override
    public RtbErrorCode getError() {
        return error;
    }

    @Override
    public float getPriceMultiplier() {
        return resultData.priceMultiplier;
    }

    @Override
    public void clear() {
        clearErrors();
        error = null;
        resultData = null;
    }

    public void clearErrors() {
        this.errors.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Class: " + getClass().getCanonicalName() + "\n");
        sb.append("mRTBBasicResultData:\n");
        // Dumps the fields of resultData, not of this object, by reflection, and lists the
        // elements of String[] fields. resultData must be set.
        Field[] fields = resultData.getClass().getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                sb.append(field.getName() + " = " + field.get(resultData) + "\n");
                if (field.get(resultData).getClass().getName().equals("[Ljava.lang.String;")) {
                    sb.append("data:[");
                    for (String string : (String[]) field.get(resultData)) {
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
