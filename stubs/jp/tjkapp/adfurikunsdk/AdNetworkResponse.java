package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's bidder response interface, with the members its implementations
 * and callers use.
 */
interface AdNetworkResponse {
	String getHtml();

	void setResultData(RtbResultData result);

	void setError(RtbErrorCode error);

	void addError(RtbWarning error);

	String getImpUrl();

	String getAdnKey();

	String getWinningPriceMacro();

	boolean isValid();

	BidFactory.Bid getPrice();

	RtbErrorCode getError();

	float getPriceMultiplier();

	void clear();
}
