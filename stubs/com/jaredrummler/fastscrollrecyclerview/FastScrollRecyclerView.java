// Stand-in for com.jaredrummler.fastscrollrecyclerview.FastScrollRecyclerView: a RecyclerView with a
// thumb on its right edge; dragging the thumb scrolls to the matching row and shows the adapter's
// section name in a bubble beside it.
package com.jaredrummler.fastscrollrecyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FastScrollRecyclerView extends RecyclerView {
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean fastScrolling;
    private float touchY;
    private String section;

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextSize(28 * density);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private int trackHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private float thumbHeight() {
        return Math.min(48 * density, trackHeight());
    }

    // Top of the thumb in view coordinates (not scrolled).
    private float thumbTop() {
        int scrollable = computeVerticalScrollRange() - computeVerticalScrollExtent();
        return getPaddingTop() + (trackHeight() - thumbHeight()) * computeVerticalScrollOffset() / (float) Math.max(1, scrollable);
    }

    private boolean onThumb(MotionEvent e) {
        return computeVerticalScrollRange() > computeVerticalScrollExtent() && e.getX() >= getWidth() - 16 * density
                && e.getY() >= thumbTop() - 8 * density && e.getY() <= thumbTop() + thumbHeight() + 8 * density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) fastScrolling = onThumb(e);
        return fastScrolling || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!fastScrolling) return super.onTouchEvent(e);
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            fastScrolling = false;
            section = null;
        } else {
            Adapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getItemCount();
            touchY = Math.max(getPaddingTop(), Math.min(e.getY(), getHeight() - getPaddingBottom()));
            int position = Math.min(count - 1, (int) ((touchY - getPaddingTop()) * count / Math.max(1, trackHeight())));
            if (position >= 0) {
                scrollToPosition(position);
                section = adapter instanceof SectionedAdapter ? ((SectionedAdapter) adapter).getSectionName(position) : null;
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (computeVerticalScrollRange() <= computeVerticalScrollExtent()) return;
        // The canvas is in scrolled (content) coordinates here.
        float top = getScrollY() + thumbTop(), right = getWidth();
        // The thumb and bubble colours and sizes are fixed in this stub, unlike the library, which
        // takes them from XML attributes.
        paint.setColor(fastScrolling ? 0xFF3F51B5 : 0x88000000);
        canvas.drawRect(right - 6 * density, top, right, top + thumbHeight(), paint);
        if (fastScrolling && section != null && !section.isEmpty()) {
            float radius = 32 * density, cx = right - 16 * density - radius;
            float cy = Math.max(radius, Math.min(touchY, getHeight() - radius)) + getScrollY();
            paint.setColor(0xFF3F51B5);
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setColor(0xFFFFFFFF);
            canvas.drawText(section, cx, cy - (paint.ascent() + paint.descent()) / 2, paint);
        }
    }
}
