/*
 * A no-op AdNetworkResponse: every setter and clear() do nothing, and every getter returns a fixed
 * value. Because getPrice() returns null, RtbManager.receive ignores it, and isValid() is always
 * false.
 */
package jp.tjkapp.adfurikunsdk;

class EmptyRtbResponse implements AdNetworkResponse
{
    @Override
    public String getHtml() {
        return "";
    }

    @Override
    public void setResultData(RtbResultData result) {
    }

    @Override
    public void setError(RtbErrorCode error) {
    }

    @Override
    public void addError(RtbWarning error) {
    }

    @Override
    public String getImpUrl() {
        return "";
    }

    @Override
    public String getAdnKey() {
        return "0000";
    }

    @Override
    public String getWinningPriceMacro() {
        // Differs from the RtbResultData default macro "${AUCTION_PRICE}".
        return "{SSP_WINNING_PRICE}";
    }

    @Override
    public boolean isValid() {
        return false;
    }

    @Override
    public BidFactory.Bid getPrice() {
        return null;
    }

    @Override
    public RtbErrorCode getError() {
        return null;
    }

    @Override
    public float getPriceMultiplier() {
        return 1.0f;
    }

    @Override
    public void clear() {
    }
}
