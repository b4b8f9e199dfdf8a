package jp.tjkapp.adfurikunsdk;

import java.util.ArrayList;

/**
 * AdPageのリストを管理する。
 */
public class AdPageList {
	private ArrayList<AdPage> pages;

	/**
	 * リストの先頭のAd Pageを取得する。
	 */
	protected AdPage getFirst() {
		// Returns null for an empty list. The pages list itself is never created here, so it must
		// be set before use.
		return pages.size() > 0 ? pages.get(0) : null;
	}

    public static class AdPage {
        public ProgressOverlayView view;
        public String url = "";
        public int index = 0;
    }
}
