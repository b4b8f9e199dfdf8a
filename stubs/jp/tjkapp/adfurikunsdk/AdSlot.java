package jp.tjkapp.adfurikunsdk;

/**
 * Stand-in for the Adfurikun SDK's ad slot: a web view, active while it shows.
 */
class AdSlot {
	AdWebView webView;

	boolean isActive() {
		return webView != null && webView.isShown();
	}
}
