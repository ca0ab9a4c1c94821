/*
 * Small working replacement for the pull-to-refresh list widget (com.markupartist.android.widget): a
 * ListView that starts its refresh listener when pulled down past the top (or when setRefreshing is
 * called) and ends the refresh on onRefreshComplete. Written from the project's callers only.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** How far (in pixels) a pull from the top must travel to start a refresh. */
    private static final int PULL_DISTANCE = 80;

    private OnRefreshListener mOnRefreshListener;
    private boolean mRefreshing = false;
    private float mPullStartY = -1;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mOnRefreshListener = listener;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Starts a refresh as a pull would; does nothing while one runs. */
    public void setRefreshing() {
        if (!mRefreshing) {
            mRefreshing = true;
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onRefresh();
            }
        }
    }

    public void onRefreshComplete() {
        // Only clears the flag; unlike the widget, no pull header is reset or hidden here.
        mRefreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPullStartY = isAtTop() ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if (mPullStartY >= 0 && isAtTop() && event.getY() - mPullStartY > PULL_DISTANCE) {
                    setRefreshing();
                }
                mPullStartY = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                mPullStartY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }
}
