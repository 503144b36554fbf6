// Stand-in for ru.noties ScrollableLayout (not served): scrolls its content up until the draggable view reaches the top, then leaves scrolling to the inner content.
package ru.noties.scrollable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * The most it scrolls (maxY) is the draggable view's top, so the content above that view
 * collapses; children as tall as this layout are made that much taller, so that they still fill
 * it when scrolled. A drag starting on the draggable view always moves the layout; elsewhere the
 * layout scrolls up first, and scrolls back down only when the delegate says the inner content
 * cannot scroll further up.
 */
public class ScrollableLayout extends FrameLayout {
    private final List<OnScrollChangedListener> scrollChangedListeners = new ArrayList<>();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private CanScrollVerticallyDelegate canScrollVerticallyDelegate;
    private OnFlingOverListener onFlingOverListener;
    private View draggableView;
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private int maxScrollY;
    private float downY;
    private float lastY;
    private boolean downOnDraggable;
    private boolean dragging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        canScrollVerticallyDelegate = delegate;
    }

    public void setDraggableView(View view) {
        draggableView = view;
        requestLayout();
    }

    public void addOnScrollChangedListener(OnScrollChangedListener listener) {
        scrollChangedListeners.add(listener);
    }

    public void setOnFlingOverListener(OnFlingOverListener listener) {
        onFlingOverListener = listener;
    }

    /** The animator (the same one each call, not started) that scrolls from here to y. */
    public ValueAnimator animateScroll(int y) {
        if (animator == null) {
            animator = new ValueAnimator();
            animator.addUpdateListener(animation -> scrollTo(0, (Integer) animation.getAnimatedValue()));
            // The scroll settles where the animation stopped, also when it is cancelled.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    scrollTo(0, (Integer) animator.getAnimatedValue());
                }
            });
        }
        animator.cancel();
        animator.setIntValues(getScrollY(), y);
        return animator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxScrollY > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getLayoutParams().height == LayoutParams.MATCH_PARENT) {
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(getMeasuredHeight() + maxScrollY, MeasureSpec.EXACTLY));
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int max = draggableView == null || draggableView.getParent() == null ? 0 : contentRect(draggableView).top;
        if (max != maxScrollY) {
            maxScrollY = max;
            post(this::requestLayout);
        }
        scrollTo(0, getScrollY());
    }

    private Rect contentRect(View descendant) {
        Rect rect = new Rect(0, 0, descendant.getWidth(), descendant.getHeight());
        offsetDescendantRectToMyCoords(descendant, rect);
        return rect;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, maxScrollY)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollChangedListener listener : scrollChangedListeners) {
            listener.onScrollChanged(t, oldt, maxScrollY);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(0, scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                downOnDraggable = draggableView != null
                        && contentRect(draggableView).contains((int) event.getX(), (int) event.getY() + getScrollY());
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float y = event.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    boolean up = y < downY;
                    boolean innerAtTop = canScrollVerticallyDelegate == null || !canScrollVerticallyDelegate.canScrollVertically(-1);
                    dragging = downOnDraggable
                            || (up && getScrollY() < maxScrollY)
                            || (!up && getScrollY() > 0 && innerAtTop);
                    lastY = y;
                }
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                scrollTo(0, getScrollY() + Math.round(lastY - event.getY()));
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                int velocity = -Math.round(velocityTracker.getYVelocity());
                if (Math.abs(velocity) > minFlingVelocity) {
                    fling(velocity);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }

    /** Flings within 0..maxY; the distance a fling would go past maxY goes to the fling-over listener. */
    private void fling(int velocity) {
        scroller.fling(0, getScrollY(), 0, velocity, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        int over = scroller.getFinalY() - maxScrollY;
        long duration = scroller.getDuration();
        scroller.forceFinished(true);
        scroller.fling(0, getScrollY(), 0, velocity, 0, 0, 0, maxScrollY);
        postInvalidateOnAnimation();
        if (over > 0 && onFlingOverListener != null) {
            onFlingOverListener.onFlingOver(over, duration);
        }
    }
}
