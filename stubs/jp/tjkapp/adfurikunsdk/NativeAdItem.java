package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's native ad item: the fields the ad network adapters fill.
 */
class NativeAdItem {
	public String title;
	public String description;
	public String imageUrl;
	public String clickUrl;
}
