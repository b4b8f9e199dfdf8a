/*
 * Tests the ad SDK classes under Robolectric without real network access. Every test that sends
 * requests wraps them in a LocalProxy, which records each request and answers 502, so the SDK's
 * failure paths are the ones that run. Settings come from JSON built with ad(), bid requests come
 * from bidRequest(), and auction outcomes are traced through settle(), which feeds prices to
 * AuctionCalculator and returns the settled price. The remaining tests reach the request thread,
 * the banner view and the layout through their public entry points, with the main looper driven by
 * hand.
 */
package jp.tjkapp.adfurikunsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The ad SDK's own logic the banner rests on, and its parts no app path reaches, from their entry points. */
@RunWith(RobolectricTestRunner.class)
public class AdSdkLogicTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Shared logger handed to the auction, the bid requests and the adapters.
	 */
	private final AdLogger logger = AdLogger.getInstance(app);

	/**
	 * One ad entry with adnetwork_key "1" whose weight object gives 1 to a single language.
	 */
	private static JSONObject ad(String id, String lang) throws Exception {
		return new JSONObject().put("id", id).put("adnetwork_key", "1").put("weight", new JSONObject().put(lang, 1));
	}

	@Test
	public void settingsParsePickByLanguageWeightAndExpire() throws Exception {
		String ads = new JSONArray().put(ad("a", "ja")).put(ad("b", "en")).put(ad("c", "en")).toString();
		// html_format is sent Base64-encoded and htmlFormat is expected decoded, while ta_off 1
		// parses to true. A cycle_time that is not a number makes fromJson return null.
		String json = new JSONObject().put("cycle_time", 20).put("bg_color", "112233").put("ta_off", 1)
				.put("html_format", Base64.encodeToString("<b>%1$s</b>".getBytes(), Base64.DEFAULT))
				.put("settings", ads).toString();
		AdSettings s = AdSettings.fromJson(app, "p", json, false);
		assertEquals(20, s.cycleTime);
		assertEquals("112233", s.bgColor);
		assertTrue(s.taOff);
		assertEquals("<b>%1$s</b>", s.htmlFormat);
		assertNull(AdSettings.fromJson(app, "p", "{\"cycle_time\":\"x\"}", false));

		// The default locale picks the weight set, so it is changed here and restored in finally,
		// leaving later tests the original.
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(Locale.ENGLISH);
			Set<String> picked = new HashSet<String>();
			// Sixty weighted picks under English should reach both en-weighted ads and never a,
			// which is weighted only for ja.
			for (int i = 0; i < 60; i++) {
				picked.add(s.pickSetting(true).id);
			}
			assertEquals(new HashSet<String>(java.util.Arrays.asList("b", "c")), picked);
			Locale.setDefault(Locale.FRENCH); // no weights: the default language's
			assertEquals("a", s.pickSetting(true).id);
		} finally {
			Locale.setDefault(before);
		}
		// Unweighted picks walk the list in order and wrap, so four picks give a, b, c and then a
		// again.
		String order = "";
		for (int i = 0; i < 4; i++) {
			order += s.pickSetting(false).id;
		}
		assertEquals("abca", order);

		// Parallel arrays: types 0, 8, 9, 10, 11 and 13 map to groups 0, 0, 1, 2, 3 and 4, and
		// types 2 and 12 map to -1.
		int[] types = {0, 2, 8, 9, 10, 11, 12, 13};
		int[] groups = {0, -1, 0, 1, 2, 3, -1, 4};
		for (int i = 0; i < types.length; i++) {
			assertEquals(groups[i], AdSettings.groupOfType(types[i]));
		}
		// A freshly parsed setting counts as expired until setExpireTime moves its expiry a minute
		// ahead.
		assertTrue(s.isExpired());
		s.setExpireTime(System.currentTimeMillis() + 60000);
		assertFalse(s.isExpired());
	}

	/**
	 * Returns the first recorded request whose address has this host, or "" so that an assertion
	 * prints an empty message instead of failing on null.
	 */
	private static String request(LocalProxy proxy, String host) {
		for (String request : proxy.requests) {
			if (request.contains("//" + host + "/")) {
				return request;
			}
		}
		return "";
	}

	/**
	 * Pulls the User-Agent value out of a recorded request; (?s) lets .* cross lines. A request
	 * with no such header comes back whole.
	 */
	private static String userAgent(String request) {
		return request.replaceAll("(?s).*\nUser-Agent: ([^\n]*)\n.*", "$1");
	}

	/**
	 * Only rtbKeys varies between calls. Each block array holds an IAB category and one other
	 * entry, and the test below expects only the IAB one in bcat but both entries in badv.
	 */
	private RtbRequestParams bidRequest(String... rtbKeys) {
		return new RtbRequestParams("b", "app", 10f, 320, 50, "IAB1",
				new String[] {"IAB2", "x"}, new String[] {"IAB3", "y.com"}, 0, "ifa", "", "ua", "pkg",
				"name", "imp", 200, "ja", rtbKeys, new JSONObject(), logger);
	}

	@Test
	public void auctionSettlesWhenNoBidderAnswers() throws Exception {
		try (LocalProxy proxy = new LocalProxy()) {
			LinkedBlockingQueue<AdNetworkResponse> answers = new LinkedBlockingQueue<AdNetworkResponse>();
			// Five keys are given but four requests are expected, so one of the keys sends none.
			new RtbManager().start2(bidRequest("7000", "7001", "7002", "7003", "9"), answers::add);
			// With every bidder answered by a 502, the single answer carries error -7.
			AdNetworkResponse answer = answers.poll(10, TimeUnit.SECONDS);
			assertEquals(-7, answer.getError().getCode());
			assertEquals(4, proxy.requests.size());
			for (String bid : proxy.requests) {
				assertTrue(bid, bid.startsWith("POST https://")); // the device's identifiers go encrypted
			}
			String badv = "[{\"domain\":\"IAB3\"},{\"domain\":\"y.com\"}]";
			String fout = request(proxy, "bid-adfurikun.fout.jp");
			// The two bid bodies encode the blocked category differently, one as a string list and
			// one as objects holding the number after IAB. Both list the blocked advertisers as
			// domain objects.
			assertTrue(fout, fout.contains("\"bcat\":[\"IAB2\"]") && fout.contains("\"badv\":" + badv));
			String socdm = request(proxy, "adfuri.socdm.com");
			assertTrue(socdm, socdm.contains("\"bcat\":[{\"iab\":\"2\"}]") && socdm.contains("\"badv\":" + badv));
			// Each of the four failed bids is logged as an attached result with error -7.
			int attached = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LogConstants.TAG)) {
				attached += item.msg.startsWith("RTBResult attach") && item.msg.endsWith("EC:-7") ? 1 : 0;
			}
			assertEquals(4, attached);
			// No second answer follows the first.
			assertNull(answers.poll(300, TimeUnit.MILLISECONDS));

			// a key that is no number ends the request with a single error answer
			new RtbManager().start2(bidRequest("7000", "x"), answers::add);
			assertEquals(-5, answers.poll(1, TimeUnit.SECONDS).getError().getCode());
			// After the -5 answer nothing more arrives, even past the manager's wait timeout plus
			// 500 ms.
			assertNull(answers.poll(RtbManager.waitTimeout + 500, TimeUnit.MILLISECONDS));
		}
	}

	/** Settles the bids (null: a response without a price) and returns the winner's settled price. */
	private double settle(Double... prices) {
		AuctionCalculator auction = AuctionCalculator.create(logger);
		double best = 0;
		for (Double price : prices) {
			RtbResultData data = new RtbResultData();
			data.price = price == null ? null : new BidFactory().createBid(price);
			RtbResponseImpl response = new RtbResponseImpl();
			response.setResultData(data);
			auction.attach(response);
			best = price == null ? best : Math.max(best, price);
		}
		AdNetworkResponse winner = auction.calculate();
		if (winner.getPrice() == null) {
			return -1;
		}
		assertEquals(best, winner.getPrice().getPrice(), 0);
		return winner.getPrice().getSettledPrice();
	}

	@Test
	public void auctionSettlesSecondPrice() {
		assertTrue(AuctionCalculator.create(logger).calculate() instanceof EmptyRtbResponse);
		assertEquals(9.0, settle(10.0), 1e-9); // alone: 90 %
		assertEquals(6.0, settle(5.0, 10.0, 3.0), 1e-9); // runner-up + 1
		assertEquals(5.0, settle(5.0, 5.5), 1e-9); // within 1 of the runner-up: its price
		assertEquals(9.0, settle(0.0, 10.0), 1e-9); // runner-up at 0: as if alone
		// responses without a price (networks that failed) take no part
		assertEquals(-1, settle((Double) null), 0);
		assertEquals(-1, settle(null, null), 0);
		assertEquals(9.0, settle(null, 10.0), 1e-9);
		assertEquals(6.0, settle(null, 5.0, 10.0, 3.0), 1e-9);
	}

	/**
	 * Runs one adapter's getContent with app id "app" and key "1", and returns the result code the
	 * adapter set.
	 */
	private int content(API_Base api, String settings, ApiControlParam param, int type) {
		AdContentResult result = new AdContentResult();
		api.getContent(result, "app", "1", settings, param, logger, type);
		return result.resultCode;
	}

	@Test
	public void adaptersRefuseBadRequestsAndReportFailures() throws Exception {
		try (LocalProxy proxy = new LocalProxy()) {
			ApiControlParam p = new ApiControlParam();
			p.userAgent = "ua";
			String spot = "{\"spot_id\":\"1\"}";
			// The expected codes in this group come back before any request is sent, as the empty
			// queue checked below shows.
			assertEquals(-2, content(new API_YDN(), spot, p, 13));
			assertEquals(-2, content(new API_GUNOSY(), "{}", p, 0));
			assertEquals(-2, content(new API_ADPRESSO(), "{}", p, 0));
			assertEquals(-2, content(new API_GMOSSP(), "{}", p, 0));
			assertEquals(-7, content(new API_YDN(), "{}", p, 0));
			assertEquals(-7, content(new API_GUNOSY(), "{\"media_id\":\"m\",\"frame_id\":\"f\"}", p, 11));
			assertEquals(-7, content(new API_ADPRESSO(), "{}", p, 11));
			assertEquals(-7, content(new API_GMOSSP(), "", p, 11));
			// An empty user agent also ends with -7 and sends nothing.
			p.userAgent = "";
			assertEquals(-7, content(new API_YDN(), spot, p, 0));
			assertTrue(proxy.requests.isEmpty());
			p.userAgent = "ua";
			// Only the YDN call reaches the proxy, so the queue ends with exactly one request.
			assertEquals(-7, content(new API_YDN(), spot, p, 0)); // no answer
			assertEquals(-5, content(new API_ADPRESSO(), "{\"adspace_id\":\"1\"}", p, 11)); // no address
			assertEquals(1, proxy.requests.size());
		}
	}

	@Test
	public void requestThreadSendsNothingOfflineAndBeaconsWithTheUserAgent() throws Exception {
		try (LocalProxy proxy = new LocalProxy()) {
			ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
			NetworkInfo online = cm.getActiveNetworkInfo();
			// With no active network, run sends nothing. Run again with the saved network info, it
			// sends two requests whose User-Agent headers must match.
			RequestThread report = new RequestThread(app, "key", "ad", 1, "0", "", "http://beacon.invalid/", null, false);
			shadowOf(cm).setActiveNetworkInfo(null);
			report.run();
			assertTrue(proxy.requests.isEmpty());
			shadowOf(cm).setActiveNetworkInfo(online);
			report.run();
			assertEquals(2, proxy.requests.size()); // report and beacon
			// take() removes the two requests in the order they were recorded.
			assertEquals(userAgent(proxy.requests.take()), userAgent(proxy.requests.take()));
		}
	}

	@Test
	public void aLoadThatFinishesAtOnceLeavesTheBannerViewReady() throws Exception {
		AdfurikunBannerView view = new AdfurikunBannerView(app);
		// One ad with adnetwork_key "10", weighted in the default language so that it is the one
		// chosen.
		String ads = new JSONArray().put(ad("a", LogConstants.DEFAULT_LANGUAGE).put("adnetwork_key", "10")).toString();
		view.setAdSetting(AdSettings.fromJson(app, "p", new JSONObject().put("settings", ads).toString(), false));
		// The handler runs each posted callback at once inside sendMessageAtTime instead of
		// queueing it, so load finishes before isReadyToShow is checked.
		view.setRequestHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public boolean sendMessageAtTime(Message message, long uptimeMillis) {
				message.getCallback().run();
				return true;
			}
		});
		view.load();
		assertTrue(view.isReadyToShow());
	}

	@Test
	public void aPausedLayoutDropsAChangeWithoutRetryingAndDestroyEndsItsThread() throws Exception {
		// getAdLayoutParams is overridden to give a fixed 320 x 50 size.
		AdLayout layout = new AdLayout(app, true) {
			@Override
			protected LayoutParams getAdLayoutParams() {
				return new LayoutParams(320, 50);
			}
		};
		layout.appKey = "key";
		layout.onPause();
		// The layout is paused before nextAd, and idle then runs every task that is due on the
		// main looper.
		layout.nextAd();
		shadowOf(Looper.getMainLooper()).idle();
		// a change that ran would find no ad view and queue a retry
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		layout.onDestroy();
		// The background handler's looper thread must end within a second of onDestroy.
		Thread background = layout.backgroundHandler.getLooper().getThread();
		background.join(1000);
		assertFalse(background.isAlive());
	}
}
