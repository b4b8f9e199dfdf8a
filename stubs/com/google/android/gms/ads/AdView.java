package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads' banner AdView: its placeholder is a green box with the word "Ad".
 */
public final class AdView extends BaseAdView {
	public AdView(Context context) {
		super(context, 0xFF339966);
	}
}
