// Stand-in for the support library's android.support.v7.util.SortedList: a list kept in the order of
// its Callback's compare, telling the callback of each insert, change and removal.
package android.support.v7.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SortedList<T> {
    private final List<T> items = new ArrayList<>();
    private final Callback<T> callback;

    public SortedList(Class<T> klass, Callback<T> callback) {
        this.callback = callback;
    }

    public int size() {
        return items.size();
    }

    public T get(int index) {
        return items.get(index);
    }

    /**
     * Adds and reports each item on its own. The support library's addAll sorts the batch and
     * reports inserts in runs.
     */
    public void addAll(Collection<T> newItems) {
        for (T item : newItems) add(item);
    }

    /** Inserts in order; an item that areItemsTheSame as a held one replaces it instead. */
    public int add(T item) {
        int index = find(item);
        if (index >= 0) {
            T old = items.set(index, item);
            if (!callback.areContentsTheSame(old, item)) callback.onChanged(index, 1);
            return index;
        }
        index = -index - 1;
        items.add(index, item);
        callback.onInserted(index, 1);
        return index;
    }

    public boolean remove(T item) {
        int index = find(item);
        if (index < 0) return false;
        items.remove(index);
        callback.onRemoved(index, 1);
        return true;
    }

    // Index of the held item that areItemsTheSame as item among those comparing equal to it, else
    // -(insertion point) - 1, the insertion point being after the equal ones.
    private int find(T item) {
        int lo = 0, hi = items.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (callback.compare(items.get(mid), item) < 0) lo = mid + 1; else hi = mid;
        }
        for (; lo < items.size() && callback.compare(items.get(lo), item) == 0; lo++) {
            if (callback.areItemsTheSame(items.get(lo), item)) return lo;
        }
        return -lo - 1;
    }

    public abstract static class Callback<T2> {
        public abstract int compare(T2 o1, T2 o2);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);

        public abstract void onMoved(int fromPosition, int toPosition);

        public abstract void onChanged(int position, int count);

        public abstract boolean areContentsTheSame(T2 oldItem, T2 newItem);

        public abstract boolean areItemsTheSame(T2 item1, T2 item2);
    }
}
