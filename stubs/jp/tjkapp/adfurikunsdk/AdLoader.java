package jp.tjkapp.adfurikunsdk;

import android.content.Context;

/**
 * Stand-in for the Adfurikun SDK's ad loader. The ad server can't be reached, so the loader answers as
 * it would for the picked setting: the slot's HTML format filled with a placeholder, no beacons of an
 * outside network, price 0.
 */
class AdLoader {
	AdLoader(Context context) {
	}

	AdResult requestAd(String appKey, AdSettings adSettings, AdInfoDetail adInfo) {
		AdResult result = new AdResult();
		result.appKey = appKey;
		result.adInfo = adInfo;
		result.settings = new AdSettings(adSettings);
		result.settings.adNetworkKey = Integer.parseInt(adInfo.adNetworkKey);
		result.html = String.format(adSettings.htmlFormat, "Ad");
		result.impUrl = "";
		result.clickUrl = "";
		result.impPrice = "0";
		result.recImpParam = "";
		result.recClickParam = "";
		result.resultCode = 0;
		return result;
	}
}
