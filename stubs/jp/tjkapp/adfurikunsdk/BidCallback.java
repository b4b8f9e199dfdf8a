package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's bid callback: receives one bidder's response.
 */
interface BidCallback {
	void receive(AdNetworkResponse response);
}
