package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's LogConstants: the log tag, defaults and result codes its callers read.
 */
class LogConstants {
	static final String TAG = "adfurikun";
	/** Banner rotation in ms until the settings give their own cycle time; AdSettings' default cycleTime is 30 s. */
	static final long DEFAULT_REFRESH_INTERVAL = 30000L;
	/** Language whose weights pickSetting falls back to. */
	static final String DEFAULT_LANGUAGE = "ja";
	/** RequestThread's result codes. */
	static final int RESULT_DEFAULT = 0;
	static final int RESULT_NOT_CONNECTED = -2;
}
