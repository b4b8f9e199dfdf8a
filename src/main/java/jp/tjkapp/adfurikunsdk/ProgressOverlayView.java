/*
 * Shows ad slots full size, with a horizontal page-load progress bar along the top and a centered
 * loading spinner, and lets a back action step back in the active slot's web view. resetAdViews
 * rebuilds both indicators after the parent has rebuilt its views. It then registers one shared
 * listener on each slot's web view, so progress from any slot moves the same bar.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.drawable.ClipDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressOverlayView extends AdLayout {
    private int progressBarId;
    private ProgressBar horizontalProgress;
    private ProgressBar loadingSpinner;
    /**
     * One listener instance serves all slots and writes to whichever bar the latest resetAdViews
     * created.
     */
    private AdWebView.ProgressListener progressListener = new AdWebView.ProgressListener() {
        @Override
        public void onProgress(AdWebView view, int progress) {
            horizontalProgress.setProgress(progress);
        }
    };

    protected ProgressOverlayView() {
        super(null, false);
    }

    /**
     * Only the first active slot is used. Returns true only when that slot's web view had history
     * and went back.
     */
    protected boolean goBackInActiveSlot() {
        AdSlot activeSlot = null;
        for (AdSlot slot : adSlots) {
            if (slot != null && slot.isActive()) {
                activeSlot = slot;
                break;
            }
        }
        if (activeSlot != null && (activeSlot.webView != null)) {
            AdWebView webview = activeSlot.webView;
            if (webview.canGoBack()) {
                webview.goBack();
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected void resetAdViews() {
        // The parent reset runs first, so the bar and spinner are added after its views.
        super.resetAdViews();
        Context context = getContext();
        horizontalProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        horizontalProgress.setId(progressBarId);
        horizontalProgress.setBackgroundDrawable(ViewUtils.createGradient(0xFFC7C7C7, 0xFFB0B0B0));
        // A gray gradient track with an orange-yellow fill clipped from the left, so the visible
        // fill width follows the bar's progress level.
        ClipDrawable progress = new ClipDrawable(ViewUtils.createGradient(0xFFFFD554, 0xFFE99D00),
                Gravity.LEFT, ClipDrawable.HORIZONTAL);
        horizontalProgress.setProgressDrawable(progress);
        int height = ViewUtils.dpToPx(context, 8.0f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        this.addView(horizontalProgress, params);
        loadingSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        this.addView(loadingSpinner, params);

        // Hook progress on existing pages.
        for (AdSlot slot : adSlots) {
            // Unlike goBackInActiveSlot, this loop has no null check, so a null slot or web view
            // throws here.
            slot.webView.setOnProgressListener(progressListener);
        }
    }

    @Override
    protected FrameLayout.LayoutParams getAdLayoutParams() {
        // Ad content fills the whole view in both directions.
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
