// Stand-in for PhotoDraweeView (not served): a Fresco drawee that zooms with pinch and double tap and pans when zoomed.
package me.relex.photodraweeview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private static final float MAX_SCALE = 3f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float scale = 1f;
    private float translateX;
    private float translateY;

    public PhotoDraweeView(Context context) {
        this(context, null);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                translateX -= distanceX;
                translateY -= distanceY;
                clampTranslation();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // This stub jumps between 1 and 2 at once; the library's double tap animates
                // through its medium scale, 1.75 by default, then its maximum, 3, before going
                // back to 1.
                zoomTo(scale > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }
        });
    }

    /** Shows the image at uri (null shows none), unzoomed. */
    public void setPhotoUri(Uri uri) {
        scale = 1f;
        translateX = 0f;
        translateY = 0f;
        setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setOldController(getController())
                .build());
    }

    /** Scales by the focus point, between 1 and MAX_SCALE. */
    private void zoomTo(float newScale, float focusX, float focusY) {
        float clamped = Math.max(1f, Math.min(MAX_SCALE, newScale));
        translateX = focusX - (focusX - translateX) * clamped / scale;
        translateY = focusY - (focusY - translateY) * clamped / scale;
        scale = clamped;
        clampTranslation();
    }

    /** Keeps the zoomed image covering the view. */
    private void clampTranslation() {
        translateX = Math.max(getWidth() * (1f - scale), Math.min(0f, translateX));
        translateY = Math.max(getHeight() * (1f - scale), Math.min(0f, translateY));
        invalidate();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (scale > 1f) {
            // Once zoomed, this stub never lets the parent take the drag; the library by default
            // hands it back once the image is panned to an edge.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saved = canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        super.onDraw(canvas);
        canvas.restoreToCount(saved);
    }
}
