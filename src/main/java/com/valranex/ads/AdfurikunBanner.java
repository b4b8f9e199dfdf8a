/*
 * Wraps one Adfurikun banner view. The constructor picks either the standard or the big app key,
 * with its matching height, from resources, then builds and configures the view; the getters
 * expose the view and its height for layout, and pause() and resume() each forward one call to the
 * view.
 */
package com.valranex.ads;

import android.content.Context;
import android.content.res.Resources;

import com.vmgba.lite.R;

import jp.tjkapp.adfurikunsdk.g;

public class AdfurikunBanner {
	private g adView;
	private int bannerHeight;

	public AdfurikunBanner(Context context, boolean isBig){
		Resources r = context.getResources();

		String bannerId = null;
		if (isBig == false) {
			bannerId = r.getString(R.string.adfurikun_banner_id);
			// getDimensionPixelSize converts the dimension to whole pixels, so bannerHeight can be
			// used directly as a layout height.
			bannerHeight = r.getDimensionPixelSize(R.dimen.ad_height);
		} else {
			bannerId = r.getString(R.string.adfurikun_banner_big_id);
			bannerHeight = r.getDimensionPixelSize(R.dimen.ad_big_height);
		}

		adView = new g(context);
		adView.setFocusableInTouchMode(true);
		adView.setAdfurikunAppKey(bannerId);
		adView.d();
	}

	public int getBannerHeight(){
		return bannerHeight;
	}
	public g getAdView(){
		return adView;
	}
	public void pause(){
		adView.b();
	}
	public void resume(){
		adView.h();
	}
}
