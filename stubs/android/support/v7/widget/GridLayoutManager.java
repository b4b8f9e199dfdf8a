// Stand-in for the support library's android.support.v7.widget.GridLayoutManager: RecyclerView
// shows its rows in a grid of spanCount equal columns.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // A spanCount under 1 is kept and laid out as one column, where the support library
        // throws.
        this.spanCount = spanCount;
    }

    @Override
    int spanCount() {
        return spanCount;
    }
}
