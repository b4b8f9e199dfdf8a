package jp.tjkapp.adfurikunsdk;

import java.util.ArrayList;

/**
 * AdPageのリストを管理する。
 */
public class AdPageList {
	private ArrayList<AdPage> pages = new ArrayList<AdPage>();

	/**
	 * リストの先頭のAd Pageを取得する。
	 */
	protected AdPage getFirst() {
		// Returns null for an empty list.
		return pages.size() > 0 ? pages.get(0) : null;
	}

    public static class AdPage {
        public ProgressOverlayView view;
        public String url = "";
        public int index = 0;
    }
}
