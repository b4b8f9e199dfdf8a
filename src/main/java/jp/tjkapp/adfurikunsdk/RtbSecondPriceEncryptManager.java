/*
 * Substitutes a price, plain or encrypted, for a macro in a URL template. getEncryptedPrice
 * produces the value, and replaceMacro and buildResult store it in encryptedPrice before
 * substituting. So with encrypt set, only the first call reaches HttpClient.encrypt, and later
 * calls reuse the cached text.
 */
package jp.tjkapp.adfurikunsdk;

class RtbSecondPriceEncryptManager
{
    private String template;
    private String macro;
    private String encryptKey;
    private double price;
    private String encryptSalt;
    private String encryptedPrice;
    private boolean encrypt;
    private AdLogger logger;

    public RtbSecondPriceEncryptManager(String template, String encryptKey, double price, String macro, String encryptSalt, boolean encrypt, AdLogger logger) {
        // These defaults are all overwritten by the assignments below.
        this.template = "";
        this.macro = "";
        this.encryptKey = "";
        this.price = 0;
        this.encryptSalt = "";
        this.encryptedPrice = "";
        this.encrypt = true;
        this.logger = null;

        this.template = template;
        this.macro = macro;
        this.encryptKey = encryptKey;
        this.price = price;
        this.encryptSalt = encryptSalt;
        this.encrypt = encrypt;
        this.logger = logger;
    }

    public String replaceMacro(String destination) {
        encryptedPrice = getEncryptedPrice();
        logger.logVerbose(AdConstants.LOG_TAG, "--- RTBBasicSecondPriceEncryptManager:encryptredPrice:" + encryptedPrice + "---");
        return destination.replace(macro, encryptedPrice);
    }

    public boolean containsMacro() {
        return template.indexOf(macro) > -1;
    }

    public String buildResult() {
        encryptedPrice = getEncryptedPrice();
        return template.replace(macro, encryptedPrice);
    }

    /**
     * With encrypt false it returns String.valueOf(price), e.g. 12.5 gives "12.5". With encrypt
     * true it returns the cached value if non-empty, otherwise the body from HttpClient.encrypt,
     * which it does not cache itself.
     */
    public String getEncryptedPrice() {
        String returnValue = "";
        if (!encrypt) {
            encryptedPrice = String.valueOf(price);
            returnValue = encryptedPrice;
        } else {
            if (encryptedPrice.length() > 0) {
                returnValue = encryptedPrice;
            } else {
                logger.logVerbose(AdConstants.LOG_TAG, "--- RTBBasicSecondPriceEncryptManager: getEncryptredPrice ---");
                HttpClient.HttpResponse httpResponse = HttpClient.encrypt(encryptKey, String.valueOf(price), logger, encryptSalt);
                returnValue = httpResponse.body;
            }
        }
        return returnValue;
    }
}
