/*
 * Fast-scrolling list of game entries that owns its GameListAdapter and layout manager: it starts
 * empty, builds a new adapter on each setEntries call and picks a linear or grid layout from the
 * same view-type preference the adapter reads. Its measured width sets the grid column count, and
 * reload and removal calls are passed on to the adapter.
 */
package com.valranex.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.jaredrummler.fastscrollrecyclerview.FastScrollRecyclerView;

import java.util.LinkedList;
import java.util.List;

public class MainRecyclerView extends FastScrollRecyclerView {
    private Context context;
    private int columnCount;

    public MainRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Starts at 1 until onMeasure replaces it with the count derived from the width.
        columnCount=1;

        List<GameEntry> items = new LinkedList<GameEntry>();
        initAdapter(context, items);

    }

    private void initAdapter(Context context, List<GameEntry> items){
        // A new adapter on each call re-reads the view-type and box-art preferences and resets the
        // selected row.
        GameListAdapter adapter = new GameListAdapter(context,items);
        setAdapter(adapter);
        setLayoutManager(columnCount);
    }

    private String getViewType(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("key_settings_display_view_type", "simple_list");
    }

    private void setLayoutManager(int spanCount){
        // List mode ignores spanCount; setHasFixedSize tells RecyclerView that item changes do not
        // resize this view.
        if(getViewType().equals("simple_list")) {
            setLayoutManager(new LinearLayoutManager(this.getContext()));
        }else{
            setLayoutManager(new GridLayoutManager(context, spanCount));
        }
        this.setHasFixedSize(true);
    }
    public void reloadBoxArt(){
        ((GameListAdapter)this.getAdapter()).reloadBoxArt();
    }
    public void removeItem(int position){
        ((GameListAdapter)this.getAdapter()).removeItem(position);
    }
    public void setEntries(Context context, List<GameEntry> items){
        this.initAdapter(context, items);
    }
    public void applyLayoutManager(){
        setLayoutManager(columnCount);
    }
    public int getScrollPosition(){
        int firstVisibleItem = 0;
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        // GridLayoutManager extends LinearLayoutManager, so this works in both modes; any other
        // manager gives 0.
        if(    layoutManager !=null
                && layoutManager instanceof LinearLayoutManager){
            firstVisibleItem=((LinearLayoutManager)layoutManager).findFirstVisibleItemPosition();
        }
        return firstVisibleItem;
    }
    public void setScrollPosition(int position){
        scrollToPosition(position);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        float density = getResources().getDisplayMetrics().density;
        // Columns are 88dp each, minus two, and at least 1: a width of 1080 at density 3 gives
        // 1080 / 264 = 4, so count = 2.
        int cols = (int)(getMeasuredWidth() / (88 * density));

        int count = Math.max(1, cols - 2);
        // Only a new column count installs a new layout manager, so a width change takes effect
        // and other measure passes keep the scroll position.
        if (count != columnCount) {
            columnCount = count;
            applyLayoutManager();
        }

    }

}
