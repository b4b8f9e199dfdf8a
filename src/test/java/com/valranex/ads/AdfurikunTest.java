/*
 * Tests AdfurikunBanner and AdfurikunInterstitial against LocalProxy, whose requests queue records
 * the URLs the SDK calls. The banner test waits for a visible ad and checks the impression and
 * click reports against the banner id in resources. It also checks that pause empties the layout
 * and resume fills it again. The interstitial test logs its callbacks and checks their order,
 * including that a show after release reports an error.
 */
package com.valranex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vmgba.lite.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.tjkapp.adfurikunsdk.LocalProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Adfurikun banner cycle and interstitial, as the game screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class AdfurikunTest {
	/**
	 * A plain Activity built up front serves as the context for both ad classes.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Runs up to 100 rounds of a 10 ms sleep plus 100 ms of main-looper time, returning the first
	 * visible child or null if none appears.
	 */
	private static View shownAd(ViewGroup layout) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (int c = 0; c < layout.getChildCount(); c++) {
				if (layout.getChildAt(c).getVisibility() == View.VISIBLE) {
					return layout.getChildAt(c);
				}
			}
			Thread.sleep(10); // the settings and the ad load on the layout's own thread
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return null;
	}

	@Test
	public void bannerShowsAdReportsImpressionAndClickAndComesBackAfterPause() throws Exception {
		// try-with-resources closes the proxy when the test ends, whether it passes or fails.
		try (LocalProxy proxy = new LocalProxy()) {
			AdfurikunBanner banner = new AdfurikunBanner(activity, false);
			banner.resume();
			ViewGroup layout = banner.getAdView();
			View ad = shownAd(layout);
			// The first request recorded after the ad shows must be the impression; poll waits up
			// to 5 s.
			String impression = proxy.requests.poll(5, TimeUnit.SECONDS);
			assertTrue(impression, impression.contains("/imp?app_id=" + activity.getString(R.string.adfurikun_banner_id)));
			ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
			ad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			// Starting from "" makes the loop run at least once. It skips non-click requests until
			// a click arrives or a 5-second poll returns null.
			String click = "";
			while (click != null && !click.contains("/click?")) {
				click = proxy.requests.poll(5, TimeUnit.SECONDS);
			}
			assertNotNull(click);
			assertTrue(click, click.contains("/click?app_id=" + activity.getString(R.string.adfurikun_banner_id)));
			banner.pause();
			// pause removes every child from the layout, so resume must build and show a new ad.
			assertEquals(0, layout.getChildCount());
			banner.resume();
			assertNotNull(shownAd(layout));
		}
	}

	/** Taps the shown placeholder's ad (0) or its Close button (1). */
	private static void tapDialog(int child) {
		ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(child).performClick();
	}

	@Test
	public void interstitialShowsReportsAndReleases() {
		final List<String> events = new ArrayList<String>();
		// Overrides the callbacks only to append their names, so the list records the order in
		// which they fire.
		AdfurikunInterstitial interstitial = new AdfurikunInterstitial(activity) {
			@Override
			public void onStateChanged(int index) {
				events.add("shown");
			}

			@Override
			public void onClick(int index) {
				events.add("click");
			}

			@Override
			public void onClose(int index) {
				events.add("closed");
			}

			@Override
			public void onError(int error) {
				events.add("error");
			}
		};
		// The ad tap gives "click" and Close gives "closed". After release, a show must report
		// only "error", with no second "shown".
		interstitial.show();
		tapDialog(0);
		tapDialog(1);
		shadowOf(Looper.getMainLooper()).idle();
		interstitial.release();
		interstitial.show();
		assertEquals(Arrays.asList("shown", "click", "closed", "error"), events);
	}
}
