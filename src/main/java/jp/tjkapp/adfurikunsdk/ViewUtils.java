/*
 * Small view helpers that generate view ids, convert dp to pixels and build a vertical two-color
 * gradient.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * View系のヘルパ
 */
public class ViewUtils {
    private static final AtomicInteger idSeed = new AtomicInteger(1);

    /**
     * generateViewIdの代替（API 17未満の場合に使用）
     *
     * @return 生成したIDを返す。
     */
    public static int generateId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (; ; ) {
                final int val = idSeed.get();
                int next = val + 1;
                // Ids stay within 1 to 0xFFFFFF and wrap back to 1. If another thread moves the
                // seed between the read and compareAndSet, the loop retries.
                if (next > 0xFFFFFF) {
                    next = 1;
                }
                if (idSeed.compareAndSet(val, next)) {
                    return val;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    /**
     * dpをpxに変換する。
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel for positive values: 3dp at density 1.5 gives 4.5
        // + 0.5 = 5, not 4.
        return (int)(dp * scale + 0.5f);
    }

    public static GradientDrawable createGradient(int colorTop, int colorBottom) {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ colorTop, colorBottom });
    }
}
