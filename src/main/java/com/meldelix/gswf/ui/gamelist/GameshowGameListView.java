/*
 * Game list view that exposes its pull-to-refresh list and tracks whether the current pull has
 * been completed. refreshStarted clears mInitialized. The next setEnablePullToRefresh call sets it
 * and calls onRefreshComplete, and further calls do nothing until the next pull; the flag starts
 * false, so the first call also completes.
 */
package com.meldelix.gswf.ui.gamelist;

import android.content.Context;
import android.util.AttributeSet;

import com.markupartist.android.widget.PullToRefreshListView;
import com.meldelix.gswf.R;
import com.meldelix.wfframework.ui.gamelist.GameListView;

public class GameshowGameListView extends GameListView {

    public PullToRefreshListView getPullToRefreshListView() {
        return this.mPullToRefreshListView;
    }

    protected PullToRefreshListView mPullToRefreshListView;
    protected boolean mInitialized;

    public GameshowGameListView(Context context) {
        super(context);
    }

    public GameshowGameListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize() {
        super.initialize();

        // The list widget is looked up once and cached; later initialize calls keep the same
        // reference.
        if (mPullToRefreshListView == null) {
            mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.game_list);
        }
    }

    public GameshowGameListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void buildList() {
        super.buildList();
    }

    @Override
    public void showRefreshAnimation() {
        super.showRefreshAnimation();
    }

    @Override
    public void hideRefreshAnimation() {
        super.hideRefreshAnimation();
    }

    public void setEnablePullToRefresh(boolean pullToRefresh) {
        if (!this.mInitialized) {
            this.mInitialized = true;
            this.mPullToRefreshListView.onRefreshComplete();
        }
    }

    public void refreshStarted() {
        this.mInitialized = false;
    }

}
