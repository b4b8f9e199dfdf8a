/*
 * Manages one banner ad slot: it requests an ad on a background handler or thread, renders it in
 * an AdWebView and, for ad kinds the load task does not exempt, samples the rendered page to
 * detect an empty slot before the ad may be shown. A ViewState field drives the flow. load() moves
 * READY to REQUESTED, the load task sets LODING and renders, the WebView callback sets
 * EMPTY_CHECK, and the delayed empty check either settles on SUCCESS or resets and loads again.
 * show() and hide() toggle visibility and send impression and click requests, and hide() starts
 * the next load at once. setEmptyCheckHandler must be called before loading, because rendering and
 * the empty check are posted to that handler.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

class AdfurikunBannerView {

	protected Context context;

	protected String adId;

	/**
	 * The single WebView reused for every ad; reset() clears it rather than replacing it, and
	 * destroy() tears it down.
	 */
	public AdWebView adView;

	/**
	 * Slot size from setSize, used only by isEmptyAd; if either value is 0 the empty check reports
	 * not empty.
	 */
	private int width;
	private int height;
	/**
	 * Set to 0.75 / density, so snapshots hold 0.75 pixels per density-independent pixel; density
	 * 2.0 gives 0.375.
	 */
	private float scale;
	/**
	 * Becomes true once the empty check has passed or was judged unnecessary; isReadyToShow
	 * requires it and reset() clears it.
	 */
	private boolean emptyCheckSkipped;
	/**
	 * Checked by the posted tasks before they touch the WebView; destroy() sets it and resume()
	 * clears it.
	 */
	public boolean destroyed;

	/**
	 * Vertical snapshot offset for group-2 networks, truncated from density × 50 × scale + 0.5;
	 * with density 2.0 that is 37.5 + 0.5, giving 38.
	 */
	private float minHeight;
	private ViewState state;
	private Handler requestHandler;
	private Handler emptyCheckHandler;
	/**
	 * The caller's listener; each event is forwarded only when it is set, and it is passed adView
	 * rather than the callback argument.
	 */
	private AdWebView.AdObjectListener listener;

	public AdLoader adLoader;
	public AdSettings adSetting;
	/**
	 * Result of the latest request; reset() sets it to null, and the load task sets it even when
	 * resultCode is non-zero.
	 */
	public AdResult adData;

	protected AdLogger logger;

	private AdWebView.AdObjectListener adListener = new AdWebView.AdObjectListener() {

		@Override
		public void onLoadSuccess(AdWebView view) {
			// A page that finishes while the state is READY belongs to an ad that reset() already
			// cleared, so it is dropped and a fresh request starts.
			if (state == ViewState.READY) {
				reset();
				load();

			} else {
				state = ViewState.EMPTY_CHECK;
				logAdEvent(view.getAdResult(), "読み込みが成功した広告");

				if (listener != null) {
					listener.onLoadSuccess(adView);
				}

				// The check runs 750 ms later on emptyCheckHandler, not at load completion.
				if (!emptyCheckSkipped) {
					logAdEvent(view.getAdResult(), "空き枠チェックが必要");
					emptyCheckHandler.postDelayed(emptyCheckTask, 750L);
				} else {
					logAdEvent(view.getAdResult(), "空き枠チェックは不要");
					state = ViewState.SUCCESS;
				}
			}
		}

		@Override
		public void onAdEvent(AdWebView view) {
			if (listener != null) {
				listener.onAdEvent(adView);
			}
		}

		@Override
		public void onAdClick(AdWebView view) {
			// Clicks count only while the view is visible; the request carries the app key, ad id,
			// flag 0 and the WebView's click parameters and URL.
			if (isShowing()) {
				new RequestThread(context, adData.appKey, adData.adInfo.id,
					0, null, adView.getRecClickParam(),
					adView.getClickUrl(), null, false).start();

				logEvent("クリック通知 実行");

				if (listener != null) {
					listener.onAdClick(adView);
				}
			}
		}

		@Override
		public void onLoadFailed(AdWebView view) {
			// With FAIL set, the next load() call resets and requests again.
			state = ViewState.FAIL;
			logAdEvent(view.getAdResult(), "読み込みが失敗した広告");

			if (listener != null) {
				listener.onLoadFailed(adView);
			}
		}
	};

	/**
	 * isReadyToShow accepts only SUCCESS, and load() does nothing in REQUESTED or SUCCESS.
	 */
	public enum ViewState {
		READY,
		REQUESTED,
		LODING,
		FAIL,
		EMPTY_CHECK,
		SUCCESS
	}

	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

	/**
	 * An empty result discards the ad and starts a new request; any other result makes the slot
	 * showable.
	 */
	private Runnable emptyCheckTask = new Runnable() {
		@Override
		public void run() {
			if (!destroyed) {
				boolean isEmpty = false;

				// When the check has already passed, for example when load() re-posts this task,
				// it is not repeated and the state goes straight to SUCCESS.
				if (!emptyCheckSkipped) {
					logAdEvent(adView.getAdResult(), "空き枠チェック開始");
					isEmpty = isEmptyAd();
					logAdEvent(adView.getAdResult(), "空き枠チェック結果: " + isEmpty);
				}

				if (isEmpty) {
					reset();
					load();

				} else {
					state = ViewState.SUCCESS;
					emptyCheckSkipped = true;
				}
			}
		}
	};

	/**
	 * Makes up to 10 attempts; an exception, null settings or a non-zero resultCode each fall
	 * through to the next attempt, and after 10 misses the state becomes FAIL.
	 */
	private Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < 10; i++) {

				// Destroyed during the retries: end with FAIL, so a later resume() resets and
				// requests again.
				if (destroyed) {
					state = ViewState.FAIL;
					return;
				}

				try {
					AdInfoDetail adInfo = adSetting.pickSetting(true);
					adData = adLoader.requestAd(
						adId, adSetting, adInfo);

					logEvent("mAdResult設定");

					AdSettings settings = adData.settings;
					adView.setAdfurikunAppKey(adData.appKey);

					if (settings != null && adData.resultCode == 0) {

						// Only ads outside network group 2, with trackingType not 2, adType not 1
						// and videoType not 1, are rendered now and checked for emptiness; the
						// rest become SUCCESS unrendered, and show() loads them into the WebView.
						if (AdSettings.groupOfType(settings.adNetworkKey) != 2
								&& adInfo.trackingType != 2
								&& adInfo.adType != 1
								&& adInfo.videoType != 1) {

							state = ViewState.LODING;
							logAdEvent(adData, "空き枠判定前の読み込み開始");

							renderAd();

						} else {
							logAdEvent(adData, "空き枠チェック不要");
							emptyCheckSkipped = true;
							state = ViewState.SUCCESS;
						}
						return;
					}
				} catch (Exception e) {
					// try again
				}
			}

			state = ViewState.FAIL;
		}
	};

	/**
	 * Creates the WebView with the internal listener and derives scale and minHeight from the
	 * display density; the ad id, size, settings and emptyCheckHandler still have to be set before
	 * load().
	 */
	public AdfurikunBannerView(Context context) {
		this.context = context;
		adView = new AdWebView(this.context, adListener);

		emptyCheckSkipped = false;

		adLoader = new AdLoader(context);

		float density = this.context.getResources().getDisplayMetrics().density;
		scale = 0.75f / density;
		minHeight = (int)(density * 50.0f * scale + 0.5f);

		logger = AdLogger.getInstance(this.context);
		state = ViewState.READY;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void setListener(AdWebView.AdObjectListener listener) {
		this.listener = listener;
	}

	public void setEmptyCheckHandler(Handler handler) {
		this.emptyCheckHandler = handler;
	}

	public void setRequestHandler(Handler handler) {
		this.requestHandler = handler;
	}

	public void setAdSetting(AdSettings adSettings) {
		this.adSetting = adSettings;
	}

	/**
	 * Ready only when an ad result exists, the empty check has passed or was skipped, and the
	 * state is SUCCESS; the first failing condition is logged.
	 */
	public boolean isReadyToShow() {
		boolean isReady = false;

		if (adView == null || adData == null) {
			logAdEvent(adView.getAdResult(), "必須がない");

		} else if (!emptyCheckSkipped) {
			logAdEvent(adView.getAdResult(), "空き枠チェックが終わってない");

		} else if (state != ViewState.SUCCESS) {
			logAdEvent(adView.getAdResult(), "読み込みが終わってない");

		} else {
			isReady = true;
		}

		return isReady;
	}

	public boolean isShowing() {
		return (adView.getVisibility() == View.VISIBLE);
	}

	/**
	 * READY starts a request on requestHandler, or on a new thread when none is set; LODING
	 * renders again; FAIL resets and recurses into the READY branch; EMPTY_CHECK re-posts the
	 * check after 500 ms.
	 */
	public synchronized void load() {

		if (!destroyed) {
			if (state == ViewState.READY) {
				state = ViewState.REQUESTED;
				if (requestHandler != null) {
					requestHandler.post(loadTask);

				} else {
					new Thread(loadTask).start();
				}

			} else if (state == ViewState.LODING) {
				renderAd();

			} else if (state == ViewState.FAIL) {
				reset();
				load();

			} else if (state == ViewState.EMPTY_CHECK) {
				emptyCheckHandler.postDelayed(emptyCheckTask, 500);
			}
		}
	}

	/**
	 * Returns to READY with no ad and an empty WebView; nothing is fetched until load() is called.
	 */
	public void reset() {
		emptyCheckSkipped = false;

		adData = null;
		adView.clearAd();

		state = ViewState.READY;
	}

	/**
	 * Acts only on a hidden, ready ad, makes it visible and sends an impression request with flag
	 * 1 and the WebView's impression price, parameters and URL; exceptions are swallowed.
	 */
	public synchronized void show(Animation animation) {

		try {
			if ((!isShowing()) && isReadyToShow()) {
				if (adView.getAdResult() == null) {
					adView.loadAd(adData);
				}

				if (animation != null) {
					adView.startAnimation(animation);
				}

				adView.setVisibility(View.VISIBLE);

				logAdEvent(adView.getAdResult(), "表示した広告");

				new RequestThread(context, adData.appKey, adData.adInfo.id,
					1, adView.getImpPrice(),
					adView.getRecImpParam(), adView.getImpUrl(), null, false).start();
			} else {
				// Nothing was shown, so the method returns without the impression log.
				return;
			}

		} catch (Exception e1) {
			// ignored; the impression is still logged below
		}

		logEvent("インプ通知 実行");
	}

	/**
	 * Hiding discards the ad and loads the next one at once, so a later show() succeeds only after
	 * that load reaches SUCCESS.
	 */
	public synchronized void hide(Animation animation) {

		if (isShowing()) {
			if (animation != null) {
				adView.startAnimation(animation);
			}

			adView.setVisibility(View.INVISIBLE);

			logAdEvent(adView.getAdResult(), "消した広告");

			reset();
			load();
		}
	}

	public synchronized void resume() {
		destroyed = false;
		load();
	}

	/**
	 * destroyed is set first so that tasks still queued skip the WebView; the WebView is then
	 * blanked and destroyed.
	 */
	public void destroy() {
		destroyed = true;

		adView.clearAd();
		adView.stopLoading();
		adView.loadUrl("about:blank");
		adView.setWebViewClient(null);
		adView.clearHistory();
		adView.clearCache(true);
		adView.destroy();
	}

	/**
	 * destroyed is checked both before posting and when the posted task runs, because the view may
	 * be destroyed in between.
	 */
	private void renderAd() {
		if (!destroyed) {
			emptyCheckHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed) {
						adView.loadAd(adData);
					}
				}
			});
		}
	}

	@SuppressWarnings("deprecation")
	protected boolean isEmptyAd() {
		logEvent("start isEmptyAd -> " + timeFormat.format(new Date()));
		boolean ret = true;
		int pageWidth = 0;
		int pageHeight = 0;
		Bitmap bmp = null;
		Bitmap resizeBmp = null;

		try {
			pageWidth = this.width;
			pageHeight = this.height;

			if (pageWidth == 0 || pageHeight == 0) {
				ret = false;

			} else {
				adView.layout(0, 0, pageWidth, pageHeight);

				int adNetworkKey = 0;

				// Example at 320×50 and density 2.0: 320 × 0.375 + 0.5 gives 120 and 50 × 0.375 +
				// 0.5 gives 19, so the canvas is 120×19; a 640-wide slot gives 240, capped to 200,
				// with scrollX (240 − 200) / 2 = 20 so the centre is sampled.
				int scaleCanvasWidth = (int)(pageWidth * scale + 0.5f);
				int scaleCanvasHeight = (int)(pageHeight * scale + 0.5f);

				int canvasWidth = scaleCanvasWidth < 200 ?
						scaleCanvasWidth : 200;
				int canvasHeight = scaleCanvasHeight < 160 ?
						scaleCanvasHeight : 160;

				int scrollX = 0;
				int scrollY = 0;

				int type = 0;
				if (adData.settings != null) {
					adNetworkKey = adData.settings.adNetworkKey;
					type = AdSettings.groupOfType(adNetworkKey);
				}

				// Group-2 networks are sampled from minHeight downward with no horizontal offset.
				if (type == 2) {
					scrollY = (int)minHeight;

				} else {
					scrollX = (scaleCanvasWidth - canvasWidth) / 2;
					scrollY = 0;
				}

				try {
					// A zero height would make createBitmap throw, so 100 is used instead.
					if (canvasHeight == 0) {
						canvasHeight = 100;
					}
					bmp = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
				} catch (IllegalArgumentException e) {
					bmp = null;
				} catch (OutOfMemoryError e) {
					bmp = null;
				}

				if (bmp != null) {
					Canvas canvas = new Canvas(bmp);

					adView.layout(0, 0, pageWidth, pageHeight);

					canvas.save();
					// The translation comes before the scale, so scrollX and scrollY are in canvas
					// pixels.
					canvas.translate(-scrollX, -scrollY);
					canvas.scale(scale, scale);
					adView.draw(canvas);
					canvas.restore();

					try {
						// With filtering off the 32×32 copy samples pixels without blending them,
						// so flat areas keep a single colour.
						resizeBmp = Bitmap.createScaledBitmap(bmp, 32, 32, false);
					} catch (IllegalArgumentException e) {
						resizeBmp = null;
					} catch (OutOfMemoryError e) {
						resizeBmp = null;
					}
				}

				if (resizeBmp != null) {
					ret = isBlankBitmap(resizeBmp);

				} else if (bmp != null) {
					ret = isBlankBitmap(bmp);
				}

				if (bmp != null) {
					bmp.recycle();
				}

				if (resizeBmp != null) {
					resizeBmp.recycle();
				}
			}
		} catch (Exception e) {
			// the ad is treated as empty when the check fails
			ret = true;
		} finally {
			logEvent("end isEmptyAd -> " + timeFormat.format(new Date()));
		}

		return ret;
	}

	/**
	 * Blank means at most 5 distinct pixel colours, at most 5 distinct row sums and at most 5
	 * distinct column sums; a null bitmap is not blank.
	 */
	private boolean isBlankBitmap(Bitmap bmp) {
		if (bmp != null) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();

			Set<Integer> vColorSet = new HashSet<Integer>();
			Set<Integer> hColorSet = new HashSet<Integer>();

			// 横方向のピクセルをチェック
			int[] pixels = new int[w];
			for (int y = 0; y < h; y++) {
				bmp.getPixels(pixels, 0, w, 0, y, w, 1);
				int colorTotal = 0;
				for (int x = 0; x < w; x++) {
					vColorSet.add(pixels[x]);
					// The int sums may wrap, which does not matter because they are only compared
					// for equality.
					colorTotal += pixels[x];
				}
				hColorSet.add(colorTotal);
			}
			if (vColorSet.size() > 5 ||
					hColorSet.size() > 5) {
				return false;
			}

			vColorSet = new HashSet<Integer>();
			hColorSet = new HashSet<Integer>();

			// 縦方向のピクセルをチェック
			pixels = new int[h];
			for (int x = 0; x < w; x++) {
				// Reads one column: stride 1, width 1, height h.
				bmp.getPixels(pixels, 0, 1, x, 0, 1, h);
				int colorTotal = 0;
				for (int y = 0; y < h; y++) {
					colorTotal += pixels[y];
				}
				vColorSet.add(colorTotal);
			}
			if (vColorSet.size() > 5) {
				return false;

			} else {
				return true;
			}

		} else {
			return false;
		}
	}

	public void logEvent(String msg) {}

	public void logAdEvent(AdResult adResult, String msg) {}
}
