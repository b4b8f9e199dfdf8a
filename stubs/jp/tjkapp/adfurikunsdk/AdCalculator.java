package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's auction interface: responses are attached, then one is picked.
 */
interface AdCalculator {
	AdNetworkResponse calculate();

	void attach(AdNetworkResponse response);
}
