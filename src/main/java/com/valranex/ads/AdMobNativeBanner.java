package com.valranex.ads;

import android.content.Context;
import android.util.Log;

import com.valranex.GameSaveManager;
import com.valranex.utility.Analytics;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

/**
 * Native express banner using the same shared click count and warning level as the other AdMob
 * classes.
 */
public class AdMobNativeBanner {
	private String category;
	private final String tag = AdMobNativeBanner.class.getSimpleName();
	private GameSaveManager prefs;
	private NativeExpressAdView adView;
	private final int clickLimit = 5;

	public AdMobNativeBanner(Context context, String bannerId, AdSize size, String category){
		this.category = category;
		prefs = new GameSaveManager(context);

		// Create the ad view.
		adView = new NativeExpressAdView(context);
		adView.setAdUnitId(bannerId);
		adView.setAdSize(size);
		adView.setFocusableInTouchMode(true);
		adView.setAdListener(new AdListener() {
			// Opening the ad is treated as a click.
			public void onAdOpened() {
				Log.d(tag, "onAdOpened");
				handleClick();
			}
		});
	}
	private void handleClick(){
		// click is in millisecond
		long clickAt = System.currentTimeMillis();
		long lastClickAt = prefs.getAdClickLastTime();

		// this click
		double seconds = (clickAt - lastClickAt) / 1000.0;
		Analytics.sendEvent(category, "AdMob", "Native Click", "interval = " + seconds + "[sec]");

		// get count
		int count = prefs.getAdClickCount();

		// Between 30 seconds and one hour the count is left as it is.
		if (seconds < 30.0) {
			// clicked again within 30 seconds
			count++;
		}
		else if (seconds > 60.0 * 60.0) {
			// more than an hour since the last click: start over
			count = 1;
		}

		prefs.setAdClickCount(count);
		// Saved on every click so the next interval is measured from this one.
		prefs.setAdClickLastTime(clickAt);

		Log.d(tag, "user clicked ad = " + count + ", interval = " + seconds);

		// clickLimit is 5: the fifth rapid click reaches the warning path.
		if(count < clickLimit) return;

		// too many rapid clicks: raise the warning level
		int adState = prefs.getAdWarningLevel();
		adState += 1;
		prefs.setAdWarningLevel(adState);

		// The pause comes before the warning event is sent.
		try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
		Analytics.sendEvent(category, "AdMob", "Warning", "Native Click Warning level = " + adState);

		// stop here: with the count at the limit no new ad loads
		return;
	}

	/**
	 * Refuses to load once the count reaches the limit or the warning level is above 1, so no new
	 * ad can be clicked.
	 */
	public void loadIfAllowed(){
		// check if you can load ads
		if ((prefs.getAdClickCount() >= clickLimit) || (prefs.getAdWarningLevel() > 1)) return;

		// show ads
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("3816E1315F6DED0F40AEF6F8FFA8DF9A")
		.addTestDevice("E1F8632F9EDBA6A6B4D7A261885B2E01")
		.addTestDevice("F8D6AB2F6054A92B3FF2FB7D64810584")
		.addTestDevice("26CDBC0795374DAE6146EA461419538F")
		.addTestDevice("D3DEDD668C3DDA527C60FC1D79555B03")
		.addTestDevice("AAC640BED8506C31D174F98B805DDA7F")
		.build();

		// Begin loading the ad.
		adView.loadAd(adRequest);
	}
	public NativeExpressAdView getAdView(){
		return adView;
	}
}
