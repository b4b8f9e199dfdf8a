/*
 * Mutable result of one bid, filled by a BidSource. The constructor defaults are a zero bid, empty
 * strings, valid true, multiplier 1 and macro "${AUCTION_PRICE}", and they remain on failure.
 */
package jp.tjkapp.adfurikunsdk;

class RtbResultData
{
    public String impUrl;
    public String resHtml;
    public BidFactory.Bid price;
    public String adnKey;
    public String winningPriceMacro;
    public boolean valid;
    public float priceMultiplier;

    public RtbResultData() {
        impUrl = "";
        resHtml = "";
        price = new BidFactory().createBid(0);
        adnKey = "";
        winningPriceMacro = "${AUCTION_PRICE}";
        valid = true;
        priceMultiplier = 1.0F;
    }
}
