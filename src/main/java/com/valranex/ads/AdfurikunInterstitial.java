/*
 * Reads the interstitial id from string resources and passes it, with the activity, to a static
 * call on AdfurikunIntersAd during construction. show() registers this object as the
 * AdStateListener, so the SDK's callbacks arrive on the methods below. release() makes a further
 * static call with no arguments.
 */
package com.valranex.ads;

import android.app.Activity;
import android.content.res.Resources;

import com.vmgba.lite.R;

import jp.tjkapp.adfurikunsdk.AdfurikunIntersAd;
import jp.tjkapp.adfurikunsdk.AdStateListener;

public class AdfurikunInterstitial implements AdStateListener {
	private Activity activity;

    public AdfurikunInterstitial(Activity activity) {
    	// initialize app id
        this.activity = activity;
        Resources r = activity.getResources();
        String interstitialId = r.getString(R.string.adfurikun_interstitial_id);
        AdfurikunIntersAd.a(activity, interstitialId, null, 1, 50, null, "");
    }
    /**
     * Uses the activity kept from construction, so the constructor must run before show().
     */
    public void show() {
    	// show ad
    	AdfurikunIntersAd.a(activity, 0, this);
    }
	@Override
	public void onStateChanged(int state) {
	}
	@Override
	public void onError(int error) {
	}
	@Override
	public void onClick(int index) {
	}
	@Override
	public void onClose(int state) {
	}
	@Override
	public void onProgress(int currentMs, int totalMs) {
		switch (totalMs) {
		case 4:
			break;
		}
	}
	public void release(){
		AdfurikunIntersAd.a();
	}
}
