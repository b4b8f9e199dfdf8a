/*
 * Tests a tap counter and warning level held in GameSaveManager that AdMobBanner,
 * AdMobNativeBanner and AdMobInterstitial all update. The tests set the count and the last tap
 * time directly to reach each time window, then tap banner views or the interstitial's placeholder
 * dialog and read the stored values back. A tap within 30 s adds one, a tap about ten minutes
 * later leaves the count alone, and one over an hour later restarts it at 1. A fifth quick tap
 * raises the warning level and must return. At level 2, or with the count at 5, loads are skipped,
 * while level 1 still shows interstitials.
 */
package com.valranex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.valranex.GameSaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The click guard the three AdMob classes share through GameSaveManager, tapped as a user would. */
@RunWith(RobolectricTestRunner.class)
public class AdMobClickGuardTest {
	private Activity activity;
	private GameSaveManager prefs;

	@Before
	public void setUp() {
		// A plain Activity hosts the ad views, and prefs reads the stored state for that same
		// context.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		prefs = new GameSaveManager(activity);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Stores a last tap time ms milliseconds before now.
	 */
	private void lastTapAgo(long ms) {
		prefs.setAdClickLastTime(System.currentTimeMillis() - ms);
	}

	/** Taps the shown placeholder's ad (0) or its Close button (1). */
	private static void tapDialog(int child) {
		// The dialog's content holds one group whose child 0 is the ad and whose child 1 is Close.
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(child).performClick();
	}

	@Test
	public void tapsOnAnyAdCountByTimeSinceTheLast() {
		AdMobBanner banner = new AdMobBanner(activity, "b", AdSize.BANNER, "List");
		AdMobNativeBanner nativeAd = new AdMobNativeBanner(activity, "n", new AdSize(320, 80), "List");
		AdMobInterstitial interstitial = new AdMobInterstitial(activity, "i", "List");
		// Idling after loadIfAllowed lets the queued loads finish, so the views have ads to tap.
		banner.loadIfAllowed();
		nativeAd.loadIfAllowed();
		idle();
		banner.getAdView().performClick(); // first tap ever: over an hour ago
		assertEquals(1, prefs.getAdClickCount());
		nativeAd.getAdView().performClick(); // within 30 s
		assertEquals(2, prefs.getAdClickCount());
		// showIfDue opens the placeholder dialog, and tapping its ad counts the same as a banner
		// tap.
		interstitial.showIfDue();
		tapDialog(0); // leaves the application
		assertEquals(3, prefs.getAdClickCount());
		tapDialog(1);
		lastTapAgo(10 * 60 * 1000); // in between: the count stays
		banner.getAdView().performClick();
		assertEquals(3, prefs.getAdClickCount());
		lastTapAgo(2 * 60 * 60 * 1000); // over an hour: starts again
		nativeAd.getAdView().performClick();
		assertEquals(1, prefs.getAdClickCount());
	}

	/** Taps on another thread, as a tap that never returned would hang the test. */
	private static void tapReturns(Runnable tap) throws InterruptedException {
		// The daemon flag keeps a hung tap from holding the JVM open, and join waits at most 5 s
		// before the liveness check.
		Thread thread = new Thread(tap);
		thread.setDaemon(true);
		thread.start();
		thread.join(5000);
		assertFalse("the tap never returned", thread.isAlive());
	}

	private void fourQuickTaps() {
		// A count of 4 with the last tap 1 s ago makes the next tap the fifth quick one.
		prefs.setAdClickCount(4);
		lastTapAgo(1000);
	}

	@Test
	public void fifthQuickTapOnAnyAdRaisesTheLevelAndTheAppGoesOn() throws Exception {
		AdMobBanner banner = new AdMobBanner(activity, "b", AdSize.BANNER, "List");
		AdMobNativeBanner nativeAd = new AdMobNativeBanner(activity, "n", new AdSize(320, 80), "List");
		AdMobInterstitial interstitial = new AdMobInterstitial(activity, "i", "List");
		banner.loadIfAllowed();
		nativeAd.loadIfAllowed();
		idle();
		fourQuickTaps();
		tapReturns(banner.getAdView()::performClick);
		assertEquals(5, prefs.getAdClickCount());
		assertEquals(1, prefs.getAdWarningLevel());
		// After the level rises, the tapped banner is made INVISIBLE.
		assertEquals(View.INVISIBLE, banner.getAdView().getVisibility());
		fourQuickTaps();
		tapReturns(nativeAd.getAdView()::performClick);
		assertEquals(2, prefs.getAdWarningLevel());
		// Dropping back to level 1 lets the interstitial, which still shows at that level, be
		// tapped to reach level 2.
		prefs.setAdWarningLevel(1);
		fourQuickTaps();
		interstitial.showIfDue();
		tapReturns(() -> tapDialog(0));
		assertEquals(2, prefs.getAdWarningLevel());
	}

	@Test
	public void noRequestAtTheLimitOrAboveLevelOne() {
		// At level 2 the banner requests nothing, so its view holds no ad and a click leaves the
		// count at 0.
		prefs.setAdWarningLevel(2);
		AdMobBanner banner = new AdMobBanner(activity, "b", AdSize.BANNER, "List");
		AdMobInterstitial interstitial = new AdMobInterstitial(activity, "i", "List");
		banner.loadIfAllowed();
		idle();
		banner.getAdView().performClick(); // no ad to tap
		assertEquals(0, prefs.getAdClickCount());
		interstitial.showIfDue();
		assertNull(ShadowDialog.getLatestDialog());
		prefs.setAdWarningLevel(1);
		interstitial.showIfDue();
		assertNotNull(ShadowDialog.getLatestDialog());

		// Level 0 alone is not enough: a count of 5 still blocks the native load, even though the
		// last tap is two hours old.
		prefs.setAdWarningLevel(0);
		prefs.setAdClickCount(5);
		lastTapAgo(2 * 60 * 60 * 1000);
		AdMobNativeBanner nativeAd = new AdMobNativeBanner(activity, "n", new AdSize(320, 80), "List");
		nativeAd.loadIfAllowed();
		idle();
		nativeAd.getAdView().performClick(); // a loaded ad would restart the count at 1
		assertEquals(5, prefs.getAdClickCount());
	}
}
