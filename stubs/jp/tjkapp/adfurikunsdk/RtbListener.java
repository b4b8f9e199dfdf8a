package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's auction listener: receives the settled result.
 */
interface RtbListener {
	void recieveRTBResult(AdNetworkResponse response);
}
