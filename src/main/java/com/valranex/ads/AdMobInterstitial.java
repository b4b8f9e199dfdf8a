package com.valranex.ads;

import android.content.Context;
import android.util.Log;

import com.valranex.GameSaveManager;
import com.valranex.utility.Analytics;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Interstitial that reloads after each close until the stored click count reaches clickLimit.
 */
public class AdMobInterstitial {
	private String category;
	private final String tag = AdMobBanner.class.getSimpleName();
	private GameSaveManager prefs;
	private InterstitialAd interstitial;
	private final int clickLimit = 5;

	/**
	 * Static, so it is shared by every instance.
	 */
	private static long lastAdTime = 0;

	public AdMobInterstitial(Context context, String bannerId, String category){
		this.category = category;
		prefs = new GameSaveManager(context);

		// Create the interstitial.
		interstitial = new InterstitialAd(context);
		interstitial.setAdUnitId(bannerId);

		// Create ad listener.
		interstitial.setAdListener(new AdListener() {
			public void onAdClosed() {
				super.onAdClosed();
				// Once five quick clicks are recorded, no further interstitial is requested after
				// a close.
				if (prefs.getAdClickCount() < clickLimit) {
					loadAd();
				}
			}
			// Leaving the app from the ad is counted as a click.
			public void onAdLeftApplication(){
				super.onAdLeftApplication();
				handleClick();
			}
		});

		loadAd();
	}
	private void showInterstitial(int interval) {
		// Show the ad if it's ready.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}

	// request ad
	private void loadAd(){
		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice("3816E1315F6DED0F40AEF6F8FFA8DF9A")
		.addTestDevice("E1F8632F9EDBA6A6B4D7A261885B2E01")
		.addTestDevice("F8D6AB2F6054A92B3FF2FB7D64810584")
		.addTestDevice("26CDBC0795374DAE6146EA461419538F")
		.addTestDevice("CEDF246036186FB0D4827C5C5EDC73DD")
		.addTestDevice("D3DEDD668C3DDA527C60FC1D79555B03")
		.addTestDevice("AAC640BED8506C31D174F98B805DDA7F")
		.build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);
	}

	/**
	 * Click counter shared through GameSaveManager with the banner classes, so clicks on any ad
	 * type add to the same count.
	 */
	private void handleClick(){
		// click is in millisecond
		long clickAt = System.currentTimeMillis();
		long lastClickAt = prefs.getAdClickLastTime();

		// Example: last click at 10,000 ms and this one at 25,000 ms gives 15.0 seconds, which
		// counts as a rapid repeat.
		double seconds = (clickAt - lastClickAt) / 1000.0;
		// send out analytics
		Analytics.sendEvent(category, "AdMob", "Interstitial Click", String.valueOf(seconds));

		// get count
		int count = prefs.getAdClickCount();

		// Between 30 seconds and one hour the count is kept unchanged; only the timestamp moves.
		if (seconds < 30.0) {
			// clicked again within 30 seconds
			count++;
		}
		else if (seconds > 60.0 * 60.0) {
			// more than an hour since the last click: start over
			count = 1;
		}
		prefs.setAdClickCount(count);
		// Stored even when the count stays the same, so each interval is measured from the latest
		// click.
		prefs.setAdClickLastTime(clickAt);

		Log.d(tag, "user clicked ad = " + count + ", interval = " + seconds);

		if(count < clickLimit) return;

		// too many rapid clicks: raise the warning level
		int adState = prefs.getAdWarningLevel();
		adState += 1;
		prefs.setAdWarningLevel(adState);

		// The pause comes before the warning event is sent.
		try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
		Analytics.sendEvent(category, "AdMob", "Warning", "Interstitial Click Warning level = " + adState);

		// stop here: with the count at the limit no new ad loads
		return;
	}

	/**
	 * Shows only while the stored warning level is 0 or 1; each limit hit raises it by one.
	 */
	public void showIfDue(){
		// show only while the warning level is low
		long now = System.currentTimeMillis();
		if (prefs.getAdWarningLevel() <= 1) {
			showInterstitial(1);
			lastAdTime = now;
		}
	}
}
