/*
 * Stand-in for the SpringView library (com.liaoinstan.springview), written from this app's calls:
 * a pull-to-refresh container around one scrolling child (child 0: the header and footer are added
 * after it). Pulling down when the child is at its top shows the header, pulling up when it is at its
 * bottom shows the footer; a pull released past the header's (footer's) height calls onRefresh
 * (onLoadmore) and keeps it open until onFinishFreshAndLoad().
 */
package com.liaoinstan.springview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SpringView extends ViewGroup {

    public interface DragHander {
        View getView(LayoutInflater inflater, ViewGroup viewGroup);

        void onLimitDes(View rootView, boolean upORdown);

        void onStartAnim();

        void onFinishAnim();
    }

    public enum Type { OVERLAP, FOLLOW }

    public interface OnFreshListener {
        void onRefresh();

        void onLoadmore();
    }

    private final int touchSlop;
    private DragHander header, footer;
    private View headerView, footerView;
    private OnFreshListener listener;

    private float downY, lastY;
    private boolean dragging;
    private boolean pullDown;
    private boolean pastLimit;
    // The header or footer that is refreshing or loading, until onFinishFreshAndLoad().
    private DragHander active;

    public SpringView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeader(DragHander header) {
        removeView(headerView);
        this.header = header;
        headerView = header.getView(LayoutInflater.from(getContext()), this);
        addView(headerView);
    }

    public void setFooter(DragHander footer) {
        removeView(footerView);
        this.footer = footer;
        footerView = footer.getView(LayoutInflater.from(getContext()), this);
        addView(footerView);
    }

    /**
     * Both types move the content together with the header or footer here.
     */
    public void setType(Type type) {
    }

    public void setListener(OnFreshListener listener) {
        this.listener = listener;
    }

    public void onFinishFreshAndLoad() {
        if (active != null) {
            active.onFinishAnim();
            active = null;
            scrollTo(0, 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        View contentView = getChildAt(0);
        setMeasuredDimension(resolveSize(contentView.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(contentView.getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View contentView = getChildAt(0);
        contentView.layout(0, 0, contentView.getMeasuredWidth(), contentView.getMeasuredHeight());
        if (headerView != null) {
            headerView.layout(0, -headerView.getMeasuredHeight(), width, 0);
        }
        if (footerView != null) {
            footerView.layout(0, height, width, height + footerView.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return startDrag(ev.getY());
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging || startDrag(ev.getY())) {
                    follow(ev.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    follow(ev.getY());
                    release();
                }
                break;
        }
        return true;
    }

    /**
     * A pull starts once the finger has moved past the touch slop towards an edge that the child
     * has reached, while no refresh or load is open.
     */
    private boolean startDrag(float y) {
        float dy = y - downY;
        if (active == null && Math.abs(dy) > touchSlop) {
            boolean down = dy > 0;
            boolean canPull = down ? header != null && !getChildAt(0).canScrollVertically(-1)
                    : footer != null && !getChildAt(0).canScrollVertically(1);
            if (canPull) {
                dragging = true;
                pullDown = down;
                lastY = downY;
            }
        }
        return dragging;
    }

    private void follow(float y) {
        int scroll = getScrollY() - (int) ((y - lastY) / 2);
        lastY = y;
        scroll = pullDown ? Math.min(scroll, 0) : Math.max(scroll, 0);
        scrollTo(0, scroll);
        View view = pullDown ? headerView : footerView;
        boolean past = Math.abs(scroll) > view.getHeight();
        if (past != pastLimit) {
            pastLimit = past;
            (pullDown ? header : footer).onLimitDes(view, past);
        }
    }

    private void release() {
        dragging = false;
        if (pastLimit) {
            pastLimit = false;
            active = pullDown ? header : footer;
            View view = pullDown ? headerView : footerView;
            scrollTo(0, pullDown ? -view.getHeight() : view.getHeight());
            active.onStartAnim();
            if (listener != null) {
                if (pullDown) {
                    listener.onRefresh();
                } else {
                    listener.onLoadmore();
                }
            }
        } else {
            scrollTo(0, 0);
        }
    }
}
