/*
 * Wraps a warning about an RTB response. create builds two lines: a fixed heading, then the ad
 * network key, the response status and the message, separated by commas.
 */
package jp.tjkapp.adfurikunsdk;

class RtbWarning {
    private String message;

    public RtbWarning(String message) {
        this.message = message;
    }

    public static RtbWarning create(String adn, int statusCode, String message) {
        StringBuilder sb = new StringBuilder();
        sb.append("RTB response warning has occurred.\n");
        sb.append(" AD_NETWORK_KEY: ");
        sb.append(adn);
        sb.append(", ");
        sb.append("RESPONSE_STATUS: ");
        sb.append(statusCode);
        sb.append(", ");
        sb.append("RESPONSE_MSG: ");
        sb.append(message);

        return new RtbWarning(sb.toString());
    }
}
