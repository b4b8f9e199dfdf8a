/*
 * Holds one integer result code; the no-argument constructor leaves it 0.
 */
package jp.tjkapp.adfurikunsdk;

class RtbErrorCode
{
    private int code = 0;

    public RtbErrorCode() {

    }

    public RtbErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
