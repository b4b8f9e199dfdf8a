package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for Google Mobile Ads' BaseAdView, the part AdView and NativeExpressAdView share. No ad
 * service is reached: a loaded ad is a plain placeholder, a coloured box with the word "Ad", of the
 * ad size; a tap on it opens the ad (onAdOpened).
 */
class BaseAdView extends View {
	private final int color;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdSize adSize;
	private AdListener adListener;
	private boolean loaded;

	BaseAdView(Context context, int color) {
		super(context);
		this.color = color;
		setClickable(true);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		this.adSize = adSize;
		requestLayout();
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/** The ad arrives on the main thread, as the service's answer would. */
	public void loadAd(AdRequest request) {
		// This always loads, even with no ad unit id or size set, where Google Mobile Ads throws
		// IllegalStateException; onAdFailedToLoad is never called.
		mainHandler.post(new Runnable() {
			public void run() {
				loaded = true;
				invalidate();
				if (adListener != null) {
					adListener.onAdLoaded();
				}
			}
		});
	}

	@Override
	public boolean performClick() {
		if (loaded && adListener != null) {
			adListener.onAdOpened();
		}
		return super.performClick();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		float density = getResources().getDisplayMetrics().density;
		int w = adSize == null ? 0 : (int) (adSize.getWidth() * density + 0.5f);
		int h = adSize == null ? 0 : (int) (adSize.getHeight() * density + 0.5f);
		setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (loaded) {
			canvas.drawColor(color);
			paint.setTextSize(getHeight() * 0.5f);
			canvas.drawText("Ad", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		}
	}
}
