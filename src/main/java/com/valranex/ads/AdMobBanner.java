package com.valranex.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

import com.valranex.GameSaveManager;
import com.valranex.utility.Analytics;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Banner sharing the click count and warning level with the other AdMob classes.
 */
public class AdMobBanner {
	private String category;
	private final String tag = AdMobBanner.class.getSimpleName();
	private GameSaveManager prefs;
	private AdView adView;
	private final int clickLimit = 5;

	public AdMobBanner(Context context, String bannerId, AdSize size, String category){
		this.category = category;
		prefs = new GameSaveManager(context);

		// Create the ad view.
		adView = new AdView(context);
		adView.setAdUnitId(bannerId);
		adView.setAdSize(size);
		// Black background fills the banner area before an ad is drawn.
		adView.setBackgroundColor(Color.BLACK);
		adView.setFocusableInTouchMode(true);
		adView.setAdListener(new AdListener() {
			// Opening the ad is counted as a click.
			public void onAdOpened() {
				handleClick();
			}
			public void onAdClosed() {
				Log.d(tag, "closed");
			}
		});
	}
	private void handleClick(){
		// click is in millisecond
		long clickAt = System.currentTimeMillis();
		long lastClickAt = prefs.getAdClickLastTime();

		// this click
		double seconds = (clickAt - lastClickAt) / 1000.0;
		Analytics.sendEvent(category, "AdMob", "Click", "interval = " + seconds + "[sec]");

		// get count
		int count = prefs.getAdClickCount();

		// Between 30 seconds and one hour the count stays the same.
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

		if(count < clickLimit) return;

		// too many rapid clicks: hide the banner and raise the warning level
		adView.setVisibility(View.INVISIBLE);
		int adState = prefs.getAdWarningLevel();
		adState += 1;
		prefs.setAdWarningLevel(adState);
		Analytics.sendEvent(category, "AdMob", "Warning", "Banner Click Warning level = " + adState);

		// stop here: with the count at the limit no new ad loads
		return;
	}

	/**
	 * No request once the count is at the limit or the warning level is above 1.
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
		.addTestDevice("CEDF246036186FB0D4827C5C5EDC73DD")
		.addTestDevice("D3DEDD668C3DDA527C60FC1D79555B03")
		.addTestDevice("AAC640BED8506C31D174F98B805DDA7F")
		.build();

		// Begin loading the ad.
		adView.loadAd(adRequest);
	}
	public AdView getAdView(){
		return adView;
	}
}
