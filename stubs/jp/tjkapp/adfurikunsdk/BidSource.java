package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's bidder interface: one bid request, answered through the callback.
 */
interface BidSource {
	void bid(RtbRequestParams requestParams, BidCallback callback);
}
