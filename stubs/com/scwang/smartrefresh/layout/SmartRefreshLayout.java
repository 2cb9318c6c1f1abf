/*
 * Stand-in for SmartRefreshLayout (no registry serves it), written from this app's calls. A vertical
 * layout around a header and its content: a vertical drag with the content at its top calls the
 * refresh listener, at its bottom the load-more listener; finishRefresh(ms) and finishLoadmore(ms)
 * end that state after the delay. The header (first child) shows while a state lasts.
 */
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends LinearLayout implements RefreshLayout {
    /**
     * Off until enabled, unlike SmartRefreshLayout, where refresh starts on.
     */
    private boolean refreshEnabled;
    private boolean loadMoreEnabled;
    private boolean busy;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadMoreListener;
    private float downY;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Turns pull-down refresh on or off. */
    public void setEnableRefresh(boolean enabled) {
        refreshEnabled = enabled;
    }

    /** Turns pull-up load-more on or off. */
    public void setEnableLoadmore(boolean enabled) {
        loadMoreEnabled = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !busy) {
            float dy = event.getY() - downY;
            View content = getChildAt(getChildCount() - 1);
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (dy > slop && refreshEnabled && refreshListener != null && !content.canScrollVertically(-1)) {
                setBusy(true);
                refreshListener.onRefresh(this);
            } else if (dy < -slop && loadMoreEnabled && loadMoreListener != null && !content.canScrollVertically(1)) {
                setBusy(true);
                loadMoreListener.onLoadmore(this);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /** Ends the refresh after the delay. */
    @Override
    public void finishRefresh(int delayed) {
        postDelayed(() -> setBusy(false), delayed);
    }

    /** Ends the load-more after the delay. */
    @Override
    public void finishLoadmore(int delayed) {
        postDelayed(() -> setBusy(false), delayed);
    }

    private void setBusy(boolean busy) {
        this.busy = busy;
        // The header shows from the start until a state ends; SmartRefreshLayout hides it until
        // pulled.
        getChildAt(0).setVisibility(busy ? VISIBLE : GONE);
    }
}
