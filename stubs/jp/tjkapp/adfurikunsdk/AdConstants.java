package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's AdConstants: the log tag of its auction classes.
 */
class AdConstants {
	static final String LOG_TAG = "adfurikun_rtb";
}
