// Stand-in for TourGuide (not served): shows an overlay with a hole, a tooltip and a pointer over the target view.
package tourguide.tourguide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class TourGuide {
    public enum Technique {
        CLICK
    }

    protected final Activity activity;
    /**
     * In this stub, show never reads the technique, whereas in TourGuide it chooses how the
     * pointer is animated.
     */
    Technique technique = Technique.CLICK;
    ToolTip toolTip;
    Overlay overlay;
    Pointer pointer;
    View highlightedView;
    private final List<View> shownViews = new ArrayList<>();
    private ViewTreeObserver.OnGlobalLayoutListener pendingLayout;

    public TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    public TourGuide with(Technique technique) {
        this.technique = technique;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide setPointer(Pointer pointer) {
        this.pointer = pointer;
        return this;
    }

    /** Shows the guide over the view, once the view is laid out. */
    public TourGuide playOn(View view) {
        highlightedView = view;
        show(overlay, overlay != null ? overlay.onClickListener : null, pointer);
        return this;
    }

    /** Removes what the guide shows. */
    public void cleanUp() {
        if (pendingLayout != null && highlightedView != null) {
            highlightedView.getViewTreeObserver().removeOnGlobalLayoutListener(pendingLayout);
        }
        pendingLayout = null;
        for (View view : shownViews) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        shownViews.clear();
    }

    void show(final Overlay overlay, final View.OnClickListener overlayListener, final Pointer pointer) {
        cleanUp();
        final View target = highlightedView;
        if (target == null) {
            return;
        }
        if (target.getWidth() == 0 && target.getHeight() == 0) {
            pendingLayout = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (target.getWidth() > 0 || target.getHeight() > 0) {
                        target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        pendingLayout = null;
                        show(overlay, overlayListener, pointer);
                    }
                }
            };
            target.getViewTreeObserver().addOnGlobalLayoutListener(pendingLayout);
            return;
        }
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        int[] rootPos = new int[2];
        int[] targetPos = new int[2];
        root.getLocationInWindow(rootPos);
        target.getLocationInWindow(targetPos);
        int left = targetPos[0] - rootPos[0];
        int top = targetPos[1] - rootPos[1];
        Rect hole = new Rect(left, top, left + target.getWidth(), top + target.getHeight());
        if (overlay != null) {
            add(root, new OverlayView(activity, overlay, overlayListener, hole), 0, 0, true);
        }
        if (toolTip != null) {
            View tip = toolTip.createView(activity);
            tip.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = tip.getMeasuredWidth();
            int h = tip.getMeasuredHeight();
            int horizontal = toolTip.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int x = horizontal == Gravity.LEFT ? hole.centerX() - w : horizontal == Gravity.RIGHT ? hole.centerX() : hole.centerX() - w / 2;
            int y = (toolTip.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? hole.top - h : hole.bottom;
            add(root, tip, clamp(x, root.getWidth() - w), clamp(y, root.getHeight() - h), false);
        }
        if (pointer != null) {
            View dot = pointer.createView(activity);
            int size = dot.getLayoutParams().width;
            int horizontal = pointer.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
            int vertical = pointer.gravity & Gravity.VERTICAL_GRAVITY_MASK;
            int x = horizontal == Gravity.LEFT ? hole.left : horizontal == Gravity.RIGHT ? hole.right : hole.centerX();
            int y = vertical == Gravity.TOP ? hole.top : vertical == Gravity.BOTTOM ? hole.bottom : hole.centerY();
            add(root, dot, x - size / 2, y - size / 2, false);
        }
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, Math.max(0, max)));
    }

    private void add(ViewGroup root, View view, int x, int y, boolean fill) {
        ViewGroup.LayoutParams given = view.getLayoutParams();
        FrameLayout.LayoutParams params = fill
                ? new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                : new FrameLayout.LayoutParams(given != null ? given.width : ViewGroup.LayoutParams.WRAP_CONTENT,
                        given != null ? given.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        root.addView(view, params);
        shownViews.add(view);
    }

    /** Dims the screen but for a hole over the target; clicks follow the overlay's settings. */
    @SuppressLint("ViewConstructor")
    static final class OverlayView extends View {
        private final Overlay overlay;
        private final View.OnClickListener listener;
        private final Rect hole;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        OverlayView(Context context, Overlay overlay, View.OnClickListener listener, Rect hole) {
            super(context);
            this.overlay = overlay;
            this.listener = listener;
            this.hole = hole;
            paint.setColor(overlay.backgroundColor);
        }

        private float radius() {
            return Math.max(hole.width(), hole.height()) / 2f;
        }

        boolean inHole(float x, float y) {
            if (overlay.style == Overlay.Style.RECTANGLE) {
                return hole.contains((int) x, (int) y);
            }
            float dx = x - hole.exactCenterX();
            float dy = y - hole.exactCenterY();
            return dx * dx + dy * dy <= radius() * radius();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            path.reset();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (overlay.style == Overlay.Style.RECTANGLE) {
                path.addRect(hole.left, hole.top, hole.right, hole.bottom, Path.Direction.CCW);
            } else {
                path.addCircle(hole.exactCenterX(), hole.exactCenterY(), radius(), Path.Direction.CCW);
            }
            canvas.drawPath(path, paint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (inHole(event.getX(), event.getY())) {
                // false lets the touch reach the highlighted view beneath
                return overlay.disableClickThroughHole;
            }
            if (listener == null && !overlay.disableClick) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP && listener != null) {
                listener.onClick(this);
            }
            return true;
        }
    }
}
