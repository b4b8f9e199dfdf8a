/*
 * Abstract frame layout that rotates banner ads between one or two AdfurikunBannerView
 * controllers, with subclasses supplying only the child layout params. A background Handler thread
 * reads the settings store for the current app key and retries until it gets unexpired settings.
 * It then posts to the UI thread to give those settings to each banner, size it and resume it.
 * nextAd sets the changing flag and queues changeAdTask, which swaps a shown banner for a ready
 * hidden one, retrying every half second for at most twenty attempts. onResume rebuilds the views
 * and starts the fetch, onPause destroys the views, and onDestroy also quits the background
 * looper.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public abstract class AdLayout extends FrameLayout {

	protected Context context;
	protected Handler mainHandler;
	protected Handler backgroundHandler;

	private AdWebView.AdObjectListener actionListener;

	protected ArrayList <AdfurikunBannerView> adControllers;
	protected ArrayList <AdSlot> adSlots = new ArrayList <AdSlot>();
	/**
	 * isSingle sets how many controllers addAdViews builds (one or two); paused makes a queued
	 * changeAdTask stop instead of swapping.
	 */
	protected boolean isSingle, paused, active = true;
	protected String appKey;
	protected int layoutMode;

	protected int backgroundColor;
	
	/**
	 * Colour last applied to this view; setupLayoutOtherInfo compares against it so
	 * setBackgroundColor runs only when the colour changes.
	 */
	protected int currentBackgroundColor;

	protected Animation inAnimation, outAnimation;

	private TextView debugTextView;

	protected boolean adDisplayed;
	protected boolean taOff;

	protected AdLogger logger;
	protected AdInfoStore adInfoStore;
	protected AdSettings adInfo;

	/**
	 * True from nextAd until a swap finishes, gives up or onPause runs; while set, nextAd and
	 * stray changeAdView calls return early.
	 */
	private boolean changing;
	/**
	 * Replaced by the settings' cycleTime in seconds times 1000, e.g. 30 becomes 30000.
	 */
	protected long refreshIntervalMs;
	/**
	 * Only load and fail events reach the external listener; ad events and clicks are dropped.
	 */
	protected final AdWebView.AdObjectListener listenerProxy = new AdWebView.AdObjectListener() {
		@Override
		public void onLoadSuccess(AdWebView adView) {
			if (actionListener != null) {
				actionListener.onLoadSuccess(adView);
			}
		}
		@Override
		public void onLoadFailed(AdWebView adView) {
			if (actionListener != null) {
				actionListener.onLoadFailed(adView);
			}
		}
		@Override
		public void onAdEvent(AdWebView adView) {
		}
		@Override
		public void onAdClick(AdWebView adView) {
		}
	};

	public AdLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		init(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public AdLayout(Context context, boolean isSingle) {
		super(context);

		this.context = context;
		this.isSingle = isSingle;
		init(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void init(int layoutMode) {

		this.layoutMode = layoutMode;
		this.appKey = "";
		this.adInfoStore = new AdInfoStore(context);
		this.logger = AdLogger.getInstance(context);
		this.mainHandler = new Handler();
		// Each layout starts its own background thread; onDestroy quits it.
		HandlerThread backgroundThread = new HandlerThread(
				"adfurikun_layout_" + String.valueOf((new Date()).getTime()));
		backgroundThread.start();
		this.backgroundHandler = new Handler(backgroundThread.getLooper());

		adControllers = new ArrayList <AdfurikunBannerView>();

		refreshIntervalMs = LogConstants.DEFAULT_REFRESH_INTERVAL;
		backgroundColor = Color.BLACK;
		currentBackgroundColor = Color.TRANSPARENT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		setClickable(true);
	}

	private void showDebugText(String info, int bgColor, int textColor) {
		if (debugTextView != null) {
			// A null info is treated as empty, which hides the text view below.
			if (info == null) info = "";
			logger.logVerbose("LayoutBase", "info:" + info + ", bgcolor:" + bgColor + ", textColor:" + textColor);

			debugTextView.setText(info);
			debugTextView.setBackgroundColor(bgColor);
			debugTextView.setTextColor(textColor);

			if (!TextUtils.isEmpty(info)) {
				debugTextView.setVisibility(View.VISIBLE);
			} else {
				debugTextView.setVisibility(View.GONE);
			}
			// TextViewを常に最前面に配置
			try {
				debugTextView.bringToFront();
			} catch (Exception e) {
				logger.logVerbose(LogConstants.TAG, e.getMessage());
			}
		}
	}

	/**
	 * Detaches each controller's view from its parent and resets it, but leaves the controller in
	 * the list; a view with no parent is skipped, and an exception for one controller is logged
	 * without stopping the loop.
	 */
	private void removeAdViews(ArrayList <AdfurikunBannerView> adViewControllers) {
		if (adViewControllers != null && !adViewControllers.isEmpty()) {
			for (AdfurikunBannerView avc : adViewControllers) {
				try {
					// 親から切り離します
					View v = avc.adView;
					ViewGroup parent = ((ViewGroup)v.getParent());
					if (parent != null) {
						parent.removeView(v);
						v.setVisibility(View.INVISIBLE);
						avc.reset();
					}
				} catch (Exception e) {
					logger.logVerbose(LogConstants.TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * Fills the given list in place, so callers pass adControllers; each new view starts invisible
	 * and is only revealed by show.
	 */
	private void addAdViews(ArrayList <AdfurikunBannerView> adViewControllers) {
		if (adViewControllers == null) {
			adViewControllers = new ArrayList <AdfurikunBannerView> ();
		} else if (!adViewControllers.isEmpty()) {
			adViewControllers.clear();
		}

		// Two controllers let one be shown while the other loads the next ad.
		final int controllerCount = isSingle ? 1 : 2;
		for (int i = 0; i < controllerCount; i++) {
			final AdfurikunBannerView avc = new AdfurikunBannerView(
					context);
			avc.setAdId(appKey);
			avc.setEmptyCheckHandler(mainHandler);
			avc.setRequestHandler(backgroundHandler);
			avc.setListener(listenerProxy);

			View view = avc.adView;
			view.setVisibility(View.INVISIBLE);
			LayoutParams params = getAdLayoutParams();
			addView(view, params);

			adViewControllers.add(avc);
		}
	}

	/**
	 * removeAllViews also removes the debug text view; with an empty list nothing is removed. The
	 * emptied list is what makes onResume rebuild.
	 */
	private void destroyAdViews(ArrayList <AdfurikunBannerView> adViewControllers) {
		if (adViewControllers != null && !adViewControllers.isEmpty()) {
			removeAllViews();

			for (AdfurikunBannerView avc : adViewControllers) {
				avc.destroy();
			}
			adViewControllers.clear();
		}

	}

	private void setupDebugTextView() {
		if (logger.isDebugEnabled()) {
			if (debugTextView == null) {
				// Side padding of 16dp in pixels, e.g. density 2.0 gives 32px.
				float pxSide = 16.0F * this.getResources().getDisplayMetrics().density;
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				debugTextView = new TextView(context);
				debugTextView.setTextSize(16.0F);
				debugTextView.setPadding((int) pxSide, 0, (int) pxSide, 0);
				addView(debugTextView, lp);
			}
			debugTextView.bringToFront();
		} else {
			// With debugging off the reference is dropped, so showDebugText does nothing.
			debugTextView = null;
		}
	}

	/**
	 * Attempts made by the current swap; nextAd resets it to 0.
	 */
	private int changeRetryCount = 0;

	/**
	 * Consecutive fetches that found no usable settings; reset on success.
	 */
	private int failCount = 0;

	/** 背景での広告情報の取得 */
	private Runnable fetchInfoTask = new Runnable() {

		public void run() {
			AdSettings adInfo = adInfoStore.getAdSettings(appKey);
			if (adInfo == null || adInfo.isExpired()) {
				failCount++;
				// The first nine failures retry after 1s, and from the tenth on after 30s, e.g.
				// failCount 9 gives 1000 and 10 gives 30000.
				int waittime = failCount < 10 ? 1000 : 30000;
				Log.e(LogConstants.TAG, "GetInfoが無いか期限切れ");
				backgroundHandler.postDelayed(fetchInfoTask, waittime);
			} else {
				failCount = 0;
				AdLayout.this.adInfo = adInfo;
			}
			// Runs after either branch, so a failed fetch still resumes the banners with the last
			// good settings, if there are any. The banners are the UI thread's, so it resumes them.
			mainHandler.post(new Runnable() {
				public void run() {
					if (AdLayout.this.adInfo != null && adControllers.size() > 0) {
						for (AdfurikunBannerView banner : adControllers) {
							banner.setAdSetting(AdLayout.this.adInfo);
							// Before the first layout pass getWidth and getHeight are 0.
							banner.setSize(getWidth(), getHeight());
							banner.resume();
						}
					}
				}
			});
		}
	};

	/** 広告を切り替えるタスク */
	private Runnable changeAdTask = new Runnable() {

		public void run() {
			// Clearing changing here lets a later nextAd start a fresh swap.
			if (paused) {
				// 重複実行禁止フラグOFF
				changing = false;
			} else if (changeRetryCount > 19) {
				// リトライ回数が20回に達したら切り替え処理をやめる
				changing = false;
			} else {
				changeRetryCount++;
				changeAdView();
			}
		}
	};

	/**
	 * Called once for each banner view that addAdViews adds.
	 */
	protected abstract LayoutParams getAdLayoutParams();

	private void changeAdView() {
		logger.logVerbose("LayoutBase", "start changeAdView");

		// A changeAdTask that was already running when onPause cleared the flag stops here.
		if (!changing) {
			// 重複実行禁止
			logger.logVerbose("LayoutBase", "start changeAdView 重複実行禁止");
			return;
		}

		AdfurikunBannerView currentView = null;
		AdfurikunBannerView candidateView = null;

		// Takes the first showing controller as current and the first hidden one as candidate.
		for (AdfurikunBannerView v : adControllers) {
			if (v.isShowing() && currentView == null) {
				currentView = v;
			} else if (!v.isShowing() && candidateView == null) {
				candidateView = v;
			}
		}

		boolean isRetry = false;
		if (currentView == null) {
			// まだ表示しているControllerがない
			logger.logVerbose("LayoutBase", "start changeAdView まだ表示しているControllerがない");
			// With nothing shown, the hidden candidate is dropped and any ready controller may be
			// shown first.
			candidateView = null;
			for (AdfurikunBannerView avc : adControllers) {
				if (avc.isReadyToShow()) {
					candidateView = avc;
					logger.logVerbose("LayoutBase", "start changeAdView 準備完了のControllerがあった");
					break;
				}
			}
			if (candidateView != null) {
				// The first display has no animation and is the only path that applies the
				// settings' background colour, ad setting and interval to the layout.
				candidateView.show(null);
				adDisplayed = true;
				setupLayoutOtherInfo(candidateView.adSetting);
				setDebugTxtOnDisplayedView(candidateView);
			} else {
				isRetry = true;
			}
		} else {
			logger.logVerbose("LayoutBase", "start changeAdView 表示済みControllerがあった");
			// A swap needs both a shown banner and a hidden one that is ready; otherwise it waits.
			if (candidateView != null && candidateView.isReadyToShow()) {
				logger.logVerbose("LayoutBase", "start changeAdView 切り替え実行");
				currentView.hide(outAnimation);
				candidateView.show(inAnimation);
				setDebugTxtOnDisplayedView(candidateView);
			} else {
				logger.logVerbose("LayoutBase",
				    "start changeAdView 非表示Controllerの広告の準備ができていない");
				isRetry = true;
			}
		}

		// Retries are capped by changeRetryCount in changeAdTask, at 20 attempts in all.
		if (isRetry) {
			// 失敗したらとりあえず0.5秒後にもう一回実行
			mainHandler.postDelayed(changeAdTask, 500);
			logger.logVerbose("LayoutBase", "start changeAdView 再試行を登録");
		} else {
			changing = false;
			logger.logVerbose("LayoutBase", "start changeAdView 交換タスク終了");
		}
	}

	private void clearAdViews() {
		destroyAdViews(adControllers);
	}

	/** 背景色等の設定を更新します。 */
	private void setupLayoutOtherInfo(AdSettings adInfo) {
		int bgColor = Color.BLACK;
		if (adInfo != null) {
			//背景色が適応
			if(!TextUtils.isEmpty(adInfo.bgColor)) {
				try {
					// The hex string gets a forced opaque alpha, e.g. "FF0000" becomes 0xFFFF0000;
					// a string that fails to parse leaves bgColor black.
					bgColor = (0xFF000000 | Integer.parseInt(adInfo.bgColor, 16));
				} catch (NumberFormatException e) {
				}
			} else {
				// An empty colour string means a transparent background.
				bgColor = Color.TRANSPARENT;
			}

			backgroundColor = bgColor;
			taOff = adInfo.taOff;
			refreshIntervalMs = adInfo.cycleTime * 1000L;
			
			try {
				if (currentBackgroundColor != backgroundColor) {
					// 背景色が変わったら変える
					this.setBackgroundColor(backgroundColor);
					currentBackgroundColor = backgroundColor;
					logger.logVerbose("LayoutBase", "背景色を変更した: " +
							currentBackgroundColor + " -> " + backgroundColor);
				}
			} catch (Exception e) {
				logger.logVerbose("LayoutBase", "背景色を変更できない？: " +
						currentBackgroundColor + " -> " + backgroundColor);
				logger.logVerbose(LogConstants.TAG, "set background color: " + e.getMessage());
			}
		}

	}

	/**
	 * addAdViews clears the list, so afterwards adControllers holds only the new controllers.
	 */
	protected void resetAdViews() {
		removeAdViews(adControllers);
		addAdViews(adControllers);

		setupDebugTextView();
	}

	/**
	 * Hides only the first showing controller, without an animation.
	 */
	public void hideCurrentAd() {
		for (AdfurikunBannerView view : adControllers) {
			if (view.isShowing()) {
				view.hide(null);
				break;
			}
		}
	}

	/** この広告枠の広告が利用可能かを返します */
	public boolean isAdAvailable() {
		return AdAvailability.isAvailable(context, appKey);
	}

	/** 広告の切り替えを登録します */
	public synchronized void nextAd() {
		logger.logVerbose("LayoutBase", "call nextAd");
		if (changing) {
			logger.logVerbose("LayoutBase", "call nextAd 多重実行禁止！");
			return;
		}
		if (TextUtils.isEmpty(appKey)) {
			logger.logVerbose("LayoutBase", "call nextAd 広告枠IDがない");
			return;
		}

		changing = true;
		changeRetryCount = 0;

		// 念の為重複防止のためクリア
		mainHandler.removeCallbacks(changeAdTask);

		logger.logVerbose("LayoutBase", "call nextAd 交換を実行登録");

		mainHandler.post(changeAdTask);
	}

	/** アクティビティのライフサイクルに従って、広告やタイマーを再開します */
	public void onResume() {
		logger.logVerbose("LayoutBase", "call onResume");
		paused = false;
		// onPause destroyed the ad views, so they are built again.
		if (adControllers.isEmpty()) {
			resetAdViews();
		}

		backgroundHandler.post(fetchInfoTask);
		mainHandler.post(new Runnable() {
			public void run() {
			}
		});
	}

	/** アクティビティのライフサイクルに従って、広告やタイマーを停止します */
	public void onPause() {
		paused = true;
		mainHandler.removeCallbacks(changeAdTask);
		changing = false;

		// 広告Viewを破棄
		clearAdViews();
	}

	/** アクティビティのライフサイクルに従って、リソースを開放します */
	public void onDestroy() {
		logger.logVerbose("LayoutBase", "call onDestroy");
		// Reuses onPause to cancel the swap and destroy the views, then stops the fetch loop and
		// quits the looper, after which backgroundHandler can run nothing.
		onPause();
		backgroundHandler.removeCallbacks(fetchInfoTask);
		backgroundHandler.getLooper().quit();
	}

	/** 表示する広告IDをセットします。
	 *  既に同じIDが設定されている場合、何も起こりません。
	 *  @param appKey セットする広告枠ID */
	public synchronized void setAdfurikunAppKey(final String appKey) {
		// Passing the current key again is a no-op; a new key rebuilds the controllers with that
		// key before its settings are fetched.
		if (!this.appKey.equals(appKey)) {

			this.appKey = appKey;

			resetAdViews();

			// 広告情報の取得タスクを実行
			mainHandler.post(new Runnable() {
				public void run() {
					backgroundHandler.post(fetchInfoTask);
				}
			});

			showDebugText("default", Color.YELLOW, 0xFFFFCC00);
		}
	}

	/**
	 * Does nothing when the view has no ad detail; the text colour depends on whether that ad is
	 * ready.
	 */
	protected void setDebugTxtOnDisplayedView(AdfurikunBannerView view) {
		final AdInfoDetail detail = view.adView.getAdInfoDetail();
		if (detail != null) {
			logger.logVerbose("LayoutBase", "adnetworkKey is " + detail.adNetworkKey);

			logger.logVerbose("LayoutBase", "debugTxt変更");
			if (view.adView.isAdReady()) {
				showDebugText(detail.adNetworkKey, Color.YELLOW, 0xFFFFCC00);
			} else {
				showDebugText(detail.adNetworkKey, Color.YELLOW, Color.BLACK);
			}
		}
	}

	protected void setInAnimation(Animation inAnimation) {
		this.inAnimation = inAnimation;
	}

	/**
	 * Through listenerProxy this listener gets only load success and failure.
	 */
	protected void setOnActionListener(AdWebView.AdObjectListener listener) {
		actionListener = listener;
	}

	/** バナーの広告が切り替わるときのアニメーションを設定します */

	protected void setOutAnimation(Animation outAnimation) {
		this.outAnimation = outAnimation;
	}
}
