// Stand-in for the support library's android.support.v7.widget.RecyclerView: a ViewGroup that binds
// every row of its adapter as a child view, stacks the rows in one column or in a grid of the layout
// manager's span count, and scrolls vertically (drag, scrollToPosition).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private Adapter adapter;
    private LayoutManager layoutManager;
    // One holder per adapter position: holders.get(i).itemView is child i.
    private final List<ViewHolder> holders = new ArrayList<>();
    private boolean dirty, binding, dragging;
    private int laidSpan = -1, laidWidth = -1, contentHeight, pendingPosition = -1;
    private float lastY;
    private final int touchSlop;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.observers.remove(this);
        removeAllViews();
        holders.clear();
        this.adapter = adapter;
        if (adapter != null) adapter.observers.add(this);
        dataChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) layoutManager.recyclerView = null;
        layoutManager = layout;
        if (layout != null) layout.recyclerView = this;
        // Only a new span count needs new row positions; a like-for-like manager requests nothing.
        if (span() != laidSpan) requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // Every change relays the rows out here anyway.
    }

    public void scrollToPosition(int position) {
        if (!dirty && !isLayoutRequested() && position >= 0 && position < holders.size()) {
            scrollToY(rowTop(position));
        } else {
            pendingPosition = position;
            requestLayout();
        }
    }

    void dataChanged() {
        if (binding) return; // every row is being bound right now
        dirty = true;
        requestLayout();
    }

    private int span() {
        // With no layout manager this stub still lays the rows out in one column, whereas
        // RecyclerView skips layout and shows no rows until a layout manager is set.
        return layoutManager == null ? 1 : Math.max(1, layoutManager.spanCount());
    }

    private int rowTop(int position) {
        View child = holders.get(position).itemView;
        return child.getTop() - ((MarginLayoutParams) child.getLayoutParams()).topMargin - getPaddingTop();
    }

    private void scrollToY(int y) {
        int max = Math.max(0, contentHeight + getPaddingTop() + getPaddingBottom() - getHeight());
        scrollTo(0, Math.max(0, Math.min(y, max)));
    }

    int findFirstVisible() {
        int top = getScrollY() + getPaddingTop(), bottom = getScrollY() + getHeight() - getPaddingBottom();
        for (int i = 0; i < holders.size(); i++) {
            View child = holders.get(i).itemView;
            if (child.getBottom() > top && child.getTop() < bottom) return i;
        }
        return -1;
    }

    /**
     * In this stub every adapter row gets its own bound child view, with no recycling.
     * RecyclerView creates and binds only enough holders to fill the screen and reuses them as
     * rows scroll out.
     */
    private void bindRows() {
        dirty = false;
        binding = true;
        try {
            int count = adapter == null ? 0 : adapter.getItemCount();
            for (int i = 0; i < count; i++) {
                int type = adapter.getItemViewType(i);
                ViewHolder holder = i < holders.size() ? holders.get(i) : null;
                if (holder == null || holder.viewType != type) {
                    if (holder != null) removeViewInLayout(holder.itemView);
                    holder = adapter.onCreateViewHolder(this, type);
                    holder.viewType = type;
                    LayoutParams lp = holder.itemView.getLayoutParams();
                    lp = lp == null ? generateDefaultLayoutParams() : checkLayoutParams(lp) ? lp : generateLayoutParams(lp);
                    addViewInLayout(holder.itemView, i, lp, true);
                    if (i < holders.size()) holders.set(i, holder); else holders.add(holder);
                }
                adapter.onBindViewHolder(holder, i);
            }
            while (holders.size() > count) removeViewInLayout(holders.remove(holders.size() - 1).itemView);
        } finally {
            binding = false;
        }
    }

    private void measureRows(int width) {
        int span = span(), colWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / span);
        int colSpec = MeasureSpec.makeMeasureSpec(colWidth, MeasureSpec.EXACTLY);
        int freeSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentHeight = 0;
        for (int row = 0; row < holders.size(); row += span) {
            int rowHeight = 0;
            for (int i = row; i < Math.min(row + span, holders.size()); i++) {
                View child = holders.get(i).itemView;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                child.measure(getChildMeasureSpec(colSpec, lp.leftMargin + lp.rightMargin, lp.width),
                        getChildMeasureSpec(freeSpec, lp.topMargin + lp.bottomMargin, lp.height));
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
            contentHeight += rowHeight;
        }
        laidSpan = span;
        laidWidth = width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dirty) bindRows();
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        measureRows(width);
        setMeasuredDimension(width, resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean rebound = dirty;
        if (rebound) bindRows();
        // A layout manager installed after this pass's measure (or a new width) re-measures the rows here.
        if (rebound || laidSpan != span() || laidWidth != r - l) measureRows(r - l);
        int span = laidSpan, colWidth = Math.max(0, (r - l - getPaddingLeft() - getPaddingRight()) / span);
        int y = getPaddingTop();
        for (int row = 0; row < holders.size(); row += span) {
            int rowHeight = 0;
            for (int i = row; i < Math.min(row + span, holders.size()); i++) {
                View child = holders.get(i).itemView;
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                int x = getPaddingLeft() + (i - row) * colWidth + lp.leftMargin;
                child.layout(x, y + lp.topMargin, x + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
                rowHeight = Math.max(rowHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }
            y += rowHeight;
        }
        if (pendingPosition >= 0 && pendingPosition < holders.size()) scrollToY(rowTop(pendingPosition));
        else scrollToY(getScrollY());
        pendingPosition = -1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = e.getY();
            dragging = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(e.getY() - lastY) > touchSlop) {
            dragging = true;
            lastY = e.getY();
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only dragging scrolls here. RecyclerView also flings with the speed of the finger when
        // it lifts, which this stub never does.
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) scrollToY(getScrollY() + (int) (lastY - e.getY()));
        lastY = e.getY();
        return true;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return contentHeight;
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> observers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        // Each notification rebinds and relays out every row of the attached lists.
        private void changed() {
            for (RecyclerView view : new ArrayList<>(observers)) view.dataChanged();
        }

        public final void notifyDataSetChanged() { changed(); }

        public final void notifyItemChanged(int position) { changed(); }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) { changed(); }

        /**
         * None of these notifications animate rows in this stub, whereas RecyclerView's default
         * item animator animates inserted, removed and moved items.
         */
        public final void notifyItemRangeInserted(int positionStart, int itemCount) { changed(); }

        public final void notifyItemMoved(int fromPosition, int toPosition) { changed(); }

        public final void notifyItemRangeRemoved(int positionStart, int itemCount) { changed(); }

        public final void notifyItemRemoved(int position) { changed(); }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        int spanCount() {
            return 1;
        }
    }
}
