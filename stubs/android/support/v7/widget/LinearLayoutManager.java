// Stand-in for the support library's android.support.v7.widget.LinearLayoutManager: RecyclerView
// shows its rows in one column and this reports the first visible one.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The adapter position of the first row on screen, or -1 when none is (or the manager is not in use). */
    public int findFirstVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.findFirstVisible();
    }
}
