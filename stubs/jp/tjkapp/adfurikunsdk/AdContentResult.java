package jp.tjkapp.adfurikunsdk;

import java.util.HashMap;

/**
 * Stand-in for the Adfurikun SDK's ad network result: the fields the API_* adapters read and set.
 */
class AdContentResult {
	public int resultCode;
	public String userId;
	public String body;
	public NativeAdItem nativeAd;
	public String impUrl;
	public String impressionUrl;
	public HashMap<String, String> impressionParams;
	public boolean impressionPost;
	public String clickUrl;
	public HashMap<String, String> clickParams;
	public boolean clickPost;
}
