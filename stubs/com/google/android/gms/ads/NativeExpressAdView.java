package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' NativeExpressAdView: its placeholder is a purple box with the word "Ad".
 */
public final class NativeExpressAdView extends BaseAdView {
	public NativeExpressAdView(Context context) {
		super(context, 0xFF884499);
	}
}
