package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's ad request result: the ad's HTML and its report data.
 */
class AdResult {
	/** 0 when an ad came. */
	public int resultCode;
	public String appKey;
	public AdInfoDetail adInfo;
	/** The slot's settings with the picked network's key. */
	public AdSettings settings;
	public String html;
	public String impUrl;
	public String clickUrl;
	public String impPrice;
	public String recImpParam;
	public String recClickParam;
}
