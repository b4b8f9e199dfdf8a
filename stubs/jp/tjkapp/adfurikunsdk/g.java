package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.view.ViewGroup;

/**
 * Stand-in for the Adfurikun SDK's banner layout (its obfuscated name kept): an AdLayout whose ad
 * views fill it and take turns every refresh interval. d() starts the rotation, b() is onPause, h()
 * is onResume.
 */
public class g extends AdLayout {

	private final Runnable rotation = new Runnable() {
		public void run() {
			nextAd();
			mainHandler.postDelayed(this, refreshIntervalMs);
		}
	};

	public g(Context context) {
		super(context, false);
	}

	@Override
	protected LayoutParams getAdLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void d() {
		mainHandler.removeCallbacks(rotation);
		mainHandler.post(rotation);
	}

	public void b() {
		mainHandler.removeCallbacks(rotation);
		onPause();
	}

	public void h() {
		onResume();
		d();
	}
}
