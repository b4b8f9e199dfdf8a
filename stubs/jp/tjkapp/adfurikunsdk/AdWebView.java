package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Stand-in for the Adfurikun SDK's ad web view: shows an AdResult's HTML and tells its listener whether
 * the load worked and when the shown ad is tapped; the result's report data is read through it.
 */
public class AdWebView extends WebView {

	public interface AdObjectListener {
		void onLoadSuccess(AdWebView view);

		void onAdEvent(AdWebView view);

		void onAdClick(AdWebView view);

		void onLoadFailed(AdWebView view);
	}

	public interface ProgressListener {
		void onProgress(AdWebView view, int progress);
	}

	private final AdObjectListener listener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AdResult adResult;
	private String appKey;
	private ProgressListener progressListener;

	public AdWebView(Context context, AdObjectListener listener) {
		super(context);
		this.listener = listener;
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (progressListener != null) {
					progressListener.onProgress(AdWebView.this, progress);
				}
			}
		});
	}

	/** Loads the ad's HTML (local, so it is there at once) and then reports it, on the main thread. */
	public void loadAd(AdResult result) {
		adResult = result;
		final boolean empty = TextUtils.isEmpty(result.html);
		if (!empty) {
			loadDataWithBaseURL(null, result.html, "text/html", "utf-8", null);
		}
		mainHandler.post(new Runnable() {
			public void run() {
				if (empty) {
					listener.onLoadFailed(AdWebView.this);
				} else {
					listener.onLoadSuccess(AdWebView.this);
				}
			}
		});
	}

	/** A tap (the touch lifted) on a loaded ad is an ad click. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && isAdReady()) {
			listener.onAdClick(this);
		}
		return super.onTouchEvent(event);
	}

	public AdResult getAdResult() {
		return adResult;
	}

	/** Drops the ad; the view is hidden whenever this is called, and the next loadAd replaces the page. */
	public void clearAd() {
		adResult = null;
	}

	public void setAdfurikunAppKey(String appKey) {
		this.appKey = appKey;
	}

	public AdInfoDetail getAdInfoDetail() {
		return adResult == null ? null : adResult.adInfo;
	}

	public boolean isAdReady() {
		return adResult != null;
	}

	public String getImpUrl() {
		return adResult.impUrl;
	}

	public String getImpPrice() {
		return adResult.impPrice;
	}

	public String getRecImpParam() {
		return adResult.recImpParam;
	}

	public String getRecClickParam() {
		return adResult.recClickParam;
	}

	public String getClickUrl() {
		return adResult.clickUrl;
	}

	public void setOnProgressListener(ProgressListener listener) {
		progressListener = listener;
	}
}
